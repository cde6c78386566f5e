// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

/**
 * A libusb session; usable between {@link LibUsb#init(Context)} and {@link LibUsb#exit(Context)}.
 */
public final class Context {

    volatile boolean initialized;
}
