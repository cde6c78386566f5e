package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.comm.PrinterSpec;

import org.usb4java.DeviceHandle;

public interface PrinterSpecUSBV extends PrinterSpec {
    /**
     * Defaults that a spec may override through the matching getters.
     */
    public static final int DEFAULT_INTERFACE_NR = 0;
    public static final int DEFAULT_ACTIVE_ALTERNATE_INTERFACE_NR = 1;
    public static final byte DEFAULT_BULK_OUT_ENDPOINT = 0x06;
    /**
     * Under USB endpoint addressing, bit 0x80 marks an IN endpoint. The cast is needed because
     * 0x85 exceeds the byte range.
     */
    public static final byte DEFAULT_BULK_IN_ENDPOINT = (byte) 0x85;
    
    /**
     * Get the vendor id. This id is used by the USB stack to find your
     * printer spec device.
     * @return the vendor id
     * @see #getProductID()
     */
    public short getVendorID();
    
    /**
     * Get the product id. This id is used by the USB stack to find your
     * printer spec device.
     * @return the product id
     * @see #getVendorID()
     */
    public short getProductID();
    
    default int getInterfaceNr() {
        return DEFAULT_INTERFACE_NR;
    }

    default int getActiveAlternateInterfaceNr() {
        return DEFAULT_ACTIVE_ALTERNATE_INTERFACE_NR;
    }

    default byte getCommandBulkOutEndPoint() {
        return DEFAULT_BULK_OUT_ENDPOINT;
    }

    default byte getSignalBulkInEndPoint() {
        return DEFAULT_BULK_IN_ENDPOINT;
    }
    
    public int getBulkBufferSize();
    
    public ConnectedPrinterUSBV createPrinterInstance(byte[] chipID, DeviceHandle handle, boolean kernelDriverWasAttached);
}
