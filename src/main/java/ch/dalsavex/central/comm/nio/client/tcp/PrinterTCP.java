/*
 * Printer that exposes the SocketChannel the TCP write operations use.
 */
package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.comm.Printer;

import java.nio.channels.SocketChannel;

public interface PrinterTCP extends Printer {
    
    public SocketChannel getSocketChannel();
    
}
