// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

import standin.printer.SimulatedPrinter;

/**
 * A device found on the bus: here the simulated printer.
 */
public final class Device {

    final SimulatedPrinter printer;

    Device(SimulatedPrinter printer) {
        this.printer = printer;
    }
}
