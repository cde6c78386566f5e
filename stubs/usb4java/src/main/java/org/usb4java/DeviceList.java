// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The devices found by {@link LibUsb#getDeviceList(Context, DeviceList)}.
 */
public final class DeviceList implements Iterable<Device> {

    final List<Device> devices = new ArrayList<>();

    @Override
    public Iterator<Device> iterator() {
        return devices.iterator();
    }
}
