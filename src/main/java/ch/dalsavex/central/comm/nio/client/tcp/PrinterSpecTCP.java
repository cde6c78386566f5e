package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.comm.PrinterSpec;

/**
 * Printer spec for printers reachable over TCP, discovered via mDNS
 */
public interface PrinterSpecTCP extends PrinterSpec {
    
    /**
     * Service type passed to JmDNS.list when searching for printers of this spec.
     */
    public String mdnsServicetype();
    
    public int getNioBufferSize();
}
