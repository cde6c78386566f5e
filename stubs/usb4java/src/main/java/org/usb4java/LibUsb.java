// Stand-in for the usb4java library (org.usb4java): only the members the program calls, in front
// of the simulated printer of standin.printer, since no USB device exists where this runs.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import standin.printer.SimulatedPrinter;

/**
 * The libusb functions the program calls. Bulk transfers go to and come from the simulated
 * printer: OUT hands it the bytes of the buffer up to its limit, IN copies its queued answer to
 * the start of the buffer, as libusb does, without moving the buffer's position.
 */
public final class LibUsb {

    public static final int SUCCESS = 0;
    public static final int ERROR_INVALID_PARAM = -2;
    public static final int ERROR_NO_DEVICE = -4;
    public static final int ERROR_NOT_FOUND = -5;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_TIMEOUT = -7;
    public static final int ERROR_NOT_SUPPORTED = -12;
    public static final int CAP_HAS_HOTPLUG = 0x0001;

    private static final Context DEFAULT_CONTEXT = new Context();

    private LibUsb() {
    }

    private static Context context(Context context) {
        Context c = context == null ? DEFAULT_CONTEXT : context;
        if (!c.initialized) {
            throw new IllegalStateException(context == null ? "Default context is not initialized" : "Context is not initialized");
        }
        return c;
    }

    public static int init(Context context) {
        (context == null ? DEFAULT_CONTEXT : context).initialized = true;
        return SUCCESS;
    }

    public static void exit(Context context) {
        context(context).initialized = false;
    }

    /**
     * Always false, so hotplug is never offered, while libusb reports the hotplug capability on
     * platforms such as Linux and macOS.
     */
    public static boolean hasCapability(int capability) {
        return false;
    }

    public static int getDeviceList(Context context, DeviceList list) {
        context(context);
        list.devices.clear();
        SimulatedPrinter printer = SimulatedPrinter.pluggedIn();
        if (printer != null) {
            list.devices.add(new Device(printer));
        }
        return list.devices.size();
    }

    public static void freeDeviceList(DeviceList list, boolean unrefDevices) {
        list.devices.clear();
    }

    /**
     * Fills only idVendor and idProduct, with the same values for any device, where libusb copies
     * the whole descriptor read from the device.
     */
    public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
        descriptor.idVendor = SimulatedPrinter.VENDOR_ID;
        descriptor.idProduct = SimulatedPrinter.PRODUCT_ID;
        return SUCCESS;
    }

    public static int open(Device device, DeviceHandle handle) {
        if (!device.printer.isPluggedIn()) {
            return ERROR_NO_DEVICE;
        }
        handle.device = device;
        return SUCCESS;
    }

    public static void close(DeviceHandle handle) {
        handle.claimed = false;
        handle.device = null;
    }

    public static int kernelDriverActive(DeviceHandle handle, int interfaceNumber) {
        return handle.device == null ? ERROR_NO_DEVICE : 0;
    }

    public static int detachKernelDriver(DeviceHandle handle, int interfaceNumber) {
        return handle.device == null ? ERROR_NO_DEVICE : ERROR_NOT_FOUND;
    }

    public static int attachKernelDriver(DeviceHandle handle, int interfaceNumber) {
        return handle.device == null ? ERROR_NO_DEVICE : SUCCESS;
    }

    public static int claimInterface(DeviceHandle handle, int interfaceNumber) {
        if (handle.device == null || !handle.device.printer.isPluggedIn()) {
            return ERROR_NO_DEVICE;
        }
        if (!handle.device.printer.claim()) {
            return ERROR_BUSY;
        }
        handle.claimed = true;
        return SUCCESS;
    }

    public static int releaseInterface(DeviceHandle handle, int interfaceNumber) {
        if (handle.device == null || !handle.claimed) {
            return ERROR_NOT_FOUND;
        }
        handle.device.printer.release();
        handle.claimed = false;
        return SUCCESS;
    }

    public static int setInterfaceAltSetting(DeviceHandle handle, int interfaceNumber, int alternateSetting) {
        return handle.device == null ? ERROR_NO_DEVICE : SUCCESS;
    }

    /**
     * The timeout is ignored: an IN transfer with no queued answer fails with ERROR_TIMEOUT at
     * once, where libusb waits up to the timeout. Only the direction bit of the endpoint is looked
     * at, and its number is not checked.
     */
    public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred, long timeout) {
        if (!data.isDirect()) {
            throw new IllegalArgumentException("data must be a direct buffer");
        }
        if (handle == null || handle.device == null || !handle.claimed) {
            return ERROR_INVALID_PARAM;
        }
        SimulatedPrinter printer = handle.device.printer;
        if (!printer.isPluggedIn()) {
            return ERROR_NO_DEVICE;
        }
        if ((endpoint & 0x80) == 0) {
            byte[] out = new byte[data.limit()];
            for (int i = 0; i < out.length; i++) {
                out[i] = data.get(i);
            }
            printer.receive(out);
            transferred.put(0, out.length);
            return SUCCESS;
        }
        byte[] in = printer.answer();
        if (in == null) {
            return ERROR_TIMEOUT;
        }
        int n = Math.min(in.length, data.capacity());
        for (int i = 0; i < n; i++) {
            data.put(i, in[i]);
        }
        transferred.put(0, n);
        return SUCCESS;
    }
}
