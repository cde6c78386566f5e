// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

/**
 * An opened device.
 */
public final class DeviceHandle {

    volatile Device device;
    volatile boolean claimed;
}
