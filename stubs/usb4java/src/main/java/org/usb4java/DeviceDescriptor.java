// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

/**
 * The identification of a device.
 */
public final class DeviceDescriptor {

    short idVendor;
    short idProduct;

    public short idVendor() {
        return idVendor;
    }

    public short idProduct() {
        return idProduct;
    }
}
