// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

/**
 * A libusb call failed with the given error code.
 */
public final class LibUsbException extends RuntimeException {

    private final int errorCode;

    public LibUsbException(String message, int errorCode) {
        super(message + " (libusb error " + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
