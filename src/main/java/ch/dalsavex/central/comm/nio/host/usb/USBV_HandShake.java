/*
 * Finds USB devices whose product and vendor IDs are in the spec factory's list, opens them, and
 * runs each one through a hand-shake state machine. The machine identifies the printer and decides
 * whether to connect it, flash firmware or skip it, collecting every outcome into a result set.
 * run is the entry point: it checks the thread name, calls the static, class-synchronized
 * findAndInitDevices, hands the set to the callback and then runs the conclusion hook. Inside the
 * machine, the current handle, kernel-driver flag, printer spec and printer instance are local
 * variables that the states share. Three static sets of chip IDs outlive each run, so an unknown
 * chip, an unsupported model or an unsupported protocol gets a full result only the first time it
 * is seen. HandShakePacketCode supplies the two-byte command and signal headers exchanged over
 * bulk transfers.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import javafx.util.Pair;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * A Runnable meant to run on a thread whose name starts with USBV; each instance carries one
 * callback, one conclusion hook, one spec factory and one set of options into a single hand-shake
 * run.
 */
public final class USBV_HandShake implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(USBV_HandShake.class);
    /**
     * Classpath resource that is copied to a temporary file and flashed when a printer's firmware
     * is older than its spec supports, or when the options force recovery flashing.
     */
    private static final String RECOVERY_FIRMWARE_RESOURCE = "/recovery_boot_loader_4.bin";
    /**
     * Hex chip IDs already reported with an unknown-model result; being static, the set lasts for
     * the life of the class across runs, so later sightings are only traced. It is only touched
     * inside the synchronized findAndInitDevices.
     */
    private static final Set<String> unsupportedModelPrinterIds = new HashSet<>();
    /**
     * Hex chip IDs already reported as speaking a newer comm protocol than their spec supports;
     * later sightings of the same ID are only traced.
     */
    private static final Set<String> unsupportedCommPrinterIds = new HashSet<>();
    /**
     * Hex chip IDs for which the model lookup returned -1; the code 112 warning is produced once
     * per ID for as long as the class is loaded.
     */
    private static final Set<String> unknownChipPrinterIds = new HashSet<>();

    /**
     * Receives the whole result set once per run; when it is null the device search is not started
     * at all, and only a warning is logged.
     */
    private final Consumer<Set<USBV_Controller.HandShakeResult>> resultCallback;
    /**
     * Runs after the callback on every path through run, including the wrong-thread path; it may
     * be null.
     */
    private final Runnable onConclusion;
    private final PrinterSpecFactoryUSBV specFactory;
    private final USBV_Controller.HandShakeOptions handShakeOptions;

    /**
     * Stores the collaborators without checks; run tolerates a null callback or hook, while the
     * factory is used as soon as a device list has been read.
     */
    protected USBV_HandShake(Consumer<Set<USBV_Controller.HandShakeResult>> callback, Runnable onConclusion, PrinterSpecFactoryUSBV specFactory, USBV_Controller.HandShakeOptions handShakeOptions) {
        this.resultCallback = callback;
        this.onConclusion = onConclusion;
        this.specFactory = specFactory;
        this.handShakeOptions = handShakeOptions;
    }

    @Override
    /**
     * Runs the hand shake if called on a USBV thread, otherwise reports an
     * error. The results are handed over to the result callback, afterwards
     * the conclusion runnable is run.
     */
    public void run() {
        // Thread identity is judged only by the name prefix; on a mismatch a single ERROR result
        // is delivered and libusb is never touched.
        if (!Thread.currentThread().getName().startsWith("USBV")) {
            String msg = "Not in correct thread, aborting hand shake procedure";
            log.warn(msg);
            if (null != resultCallback) {
                Set<USBV_Controller.HandShakeResult> res = new HashSet<>();
                res.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, "Wrong thread for USBV hand shake"));
                resultCallback.accept(res);
            } else {
                log.warn("Result callback null");
            }
        } else if (null != resultCallback) {
            Set<USBV_Controller.HandShakeResult> res;
            try {
                res = findAndInitDevices(specFactory, handShakeOptions);
            } catch (RuntimeException e) {
                log.error("Hand shake failed", e);
                res = new HashSet<>();
                res.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, "Hand shake failed: " + e.getMessage()));
            }
            resultCallback.accept(res);
        } else {
            log.warn("Result callback null");
        }
        // The hook runs whatever happened above, so callers can treat it as the end signal of
        // every run.
        if (null != onConclusion) {
            onConclusion.run();
        }
    }

    /**
     * States of the per-device loop: NEXT_DEVICE prepares the next handle, IDENTIFYING chooses a
     * path, FIRMWAREUPDATE flashes, SEND_CONNECTION_SUCCESS_AND_NEXT completes a good printer,
     * CLOSE_AND_NEXT releases one device and moves on, and ABORT releases and closes everything
     * and stops.
     */
    private static enum HS_State {
        NEXT_DEVICE, IDENTIFYING, FIRMWAREUPDATE, NUKE_AND_FLASH, SEND_CONNECTION_SUCCESS_AND_NEXT, CLOSE_AND_NEXT, ABORT;
    }

    /**
     * Timeout in milliseconds for every bulk transfer in the hand shake; it is also passed to the
     * flasher.
     */
    private static final long TIMEOUT = 2000L;

    /**
     * Lists the devices, opens those matching the allowed product/vendor pairs, runs the state
     * machine over the opened handles and returns the results collected. Because the method is
     * static synchronized, runs from any instance are serialized on the class lock, which also
     * guards the static chip-ID sets. The returned set is never empty.
     */
    private static synchronized Set<USBV_Controller.HandShakeResult> findAndInitDevices(PrinterSpecFactoryUSBV specFactory, USBV_Controller.HandShakeOptions hsOptions) {
        final DeviceList list = new DeviceList();
        final ArrayList<DeviceHandle> handles = new ArrayList<>();

        // The devices are listed in the controller's libusb context. A negative result is an error code.
        // It is thrown before the try block, so there is no list to free.
        int res = LibUsb.getDeviceList(USBV_Controller.libUSBContext, list);
        if (res < 0) {
            throw new LibUsbException("Unable to get devices list", res);
        }
        try {
            // Each pair is (product, vendor) in that order, which matches how the lookup key is
            // built below; building the key the other way round would match nothing.
            Set<Pair<Short, Short>> allowedVendorIds = specFactory.loadProductVendorIds();
            for (Device device : list) {

                // read device description
                final DeviceDescriptor descriptor = new DeviceDescriptor();
                res = LibUsb.getDeviceDescriptor(device, descriptor);
                if (res < 0) {
                    log.warn("Unable to read devices descriptor, result {}", res);
                }
                // check if figures in list of models
                if (allowedVendorIds.contains(new Pair<>(descriptor.idProduct(), descriptor.idVendor()))) {
                    // open matching device
                    DeviceHandle handle = new DeviceHandle();
                    // Only devices that open successfully are collected; an open failure skips
                    // that one device and leaves the others unaffected.
                    res = LibUsb.open(device, handle);
                    if (res != LibUsb.SUCCESS) {
                        log.warn("Unable to open USB devices, result {}", res);
                        continue;
                    }
                    log.info("Encountered matching devices, PID{} VID{}", descriptor.idProduct(), descriptor.idVendor());
                    // Each collected handle owns an open device. It is later closed by
                    // CLOSE_AND_NEXT, ABORT or closeRemaining, or it stays open inside a printer
                    // that connected successfully.
                    handles.add(handle);
                }
            }
        } finally {
            // Ensure the allocated device list is freed
            LibUsb.freeDeviceList(list, true);
        }
        // search completed
        HashSet<USBV_Controller.HandShakeResult> results = new HashSet<>();

        // When nothing matched, or nothing could be opened, the state machine is skipped and a
        // single NO_PRINTERS_FOUND result is returned.
        if (handles.isEmpty()) {
            results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.NO_PRINTERS_FOUND, "No printers found"));
            return results;
        }
        Iterator<DeviceHandle> handlesIterator = handles.iterator();

        // state machine variables
        HS_State state = HS_State.NEXT_DEVICE;
        String abortMsg = "";
        DeviceHandle currentHandle = null;
        boolean kernelDriverAttached = false;
        // The loop runs until NEXT_DEVICE runs out of handles, or until a state that stops the
        // whole search clears this flag.
        boolean handshakeRunning = true;
        ConnectedPrinterUSBV newPrinter = null;
        PrinterSpecUSBV printerSpec = null;
        int abortCode = 0; // 0 - no validation exception represented
        USBV_Controller.HandShakeResult result = null;
        // Set to true only on the connect path, when the device's firmware is newer than the
        // spec's; it selects the success-with-info result.
        boolean softwareOutdated = false;
        // These stay -1 until IDENTIFYING decodes the device's reply; the log lines of later
        // states print them.
        int reportedVersionComm = -1;
        int reportedModelNumber = -1;
        int reportedFirmwareNumber = -1;
        // The file to flash: the spec's supported firmware on the recovery-bootloader path, or a
        // temporary copy of the recovery resource on the outdated path; FIRMWAREUPDATE checks it
        // for null.
        File firmware = null;
        // state machine loop
        while (handshakeRunning) {
            // Each pass runs one state. A failing state usually records a result and moves to
            // ABORT, which ends the search for every remaining device, not just the current one.
            switch (state) {

                case NEXT_DEVICE: {
                    // check if reached end of iteration
                    if (!handlesIterator.hasNext()) {
                        // With all handles processed the loop stops; by then each handle has been
                        // closed or handed into a connected printer.
                        handshakeRunning = false;
                        break;
                    }
                    // start at beginning
                    currentHandle = handlesIterator.next(); // cannot be null, checked before call of loop
                    // kernelDriverActive returns 1 when a kernel driver is bound to interface 0;
                    // the flag decides whether that driver is reattached when the device is
                    // released.
                    kernelDriverAttached = ((1) == LibUsb.kernelDriverActive(currentHandle, 0));
                    // detaching kernel driver
                    int detach = LibUsb.detachKernelDriver(currentHandle, 0);
                    // ERROR_NOT_SUPPORTED (platforms without detach support) and ERROR_NOT_FOUND
                    // (no driver bound) are tolerated, so only a real detach failure aborts, with
                    // code 28.
                    if (detach != LibUsb.SUCCESS && detach != LibUsb.ERROR_NOT_SUPPORTED && detach != LibUsb.ERROR_NOT_FOUND) {
                        abortMsg = "Unable to detach kernel driver";
                        abortCode = 28;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, detach);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        LibUsb.close(currentHandle);
                        // The handles not yet reached have no claimed interface, so they are only
                        // closed.
                        closeRemaining(handlesIterator);
                        handshakeRunning = false;
                        break;
                    }
                    // claiming
                    int claim = LibUsb.claimInterface(currentHandle, 0);
                    // Interface 0 must be claimed before bulk transfers. On failure the kernel
                    // driver is put back if one had been bound, the device is closed, and the
                    // search ends with code 27.
                    if (0 != claim) {
                        abortMsg = "Unable to claim interface";
                        abortCode = 27;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, claim);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        if (kernelDriverAttached && 0 != LibUsb.attachKernelDriver(currentHandle, 0)) {
                            log.warn("Could not reattach kernel driver (claim)");
                        }
                        LibUsb.close(currentHandle);
                        closeRemaining(handlesIterator);
                        handshakeRunning = false;
                        break;
                    }
                    // switching interface
                    LibUsb.setInterfaceAltSetting(currentHandle, 0, 1);
                    // printer is now ready for handshake
                    state = HS_State.IDENTIFYING;
                    break;
                }
                case IDENTIFYING: {
                    // ABORT is preset, so any break below that sets no other state ends the
                    // search.
                    state = HS_State.ABORT;
                    // send identify request for printer
                    ByteBuffer requestPrinterIDBuffer = ByteBuffer.allocateDirect(2).put(HandShakePacketCode.COM_IDENTIFY.tob());
                    // Endpoint 0x06 is OUT endpoint 6 and 0x85, with the direction bit set, is IN
                    // endpoint 5. They are fixed here because no printer spec is known yet; later
                    // states use the spec's endpoints.
                    res = LibUsb.bulkTransfer(currentHandle, (byte) 0x06, requestPrinterIDBuffer, IntBuffer.allocate(1), TIMEOUT);
                    if (0 != res) {
                        abortMsg = "Bulk error, could not send request for identification to printer";
                        abortCode = 29;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // receive answer from printer
                    ByteBuffer bufferIDIn = ByteBuffer.allocateDirect(30);//2+4+4+4+16=30
                    // The reply holds, in order: the signal header, the comm protocol version, the
                    // model number, the firmware number and the chip ID.
                    res = LibUsb.bulkTransfer(currentHandle, (byte) 0x85, bufferIDIn, IntBuffer.allocate(1), TIMEOUT);
                    if (0 != res) {
                        abortMsg = "Bulk error, could not receive identification info from printer";
                        abortCode = 30;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // unpackAndCheck consumes the two header bytes, so the reads below start at
                    // the first integer.
                    if (!HandShakePacketCode.SIG_IDENTIFY.unpackAndCheck(bufferIDIn)) {
                        abortMsg = "Protocol error, did receive wrong signal on identification command";
                        abortCode = 31;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // reading model id comm id and firm id ints (little endian, bytes taken unsigned)
                    reportedVersionComm = ((bufferIDIn.get() & 0xFF) | (bufferIDIn.get() & 0xFF) << 8 | (bufferIDIn.get() & 0xFF) << 16 | (bufferIDIn.get() & 0xFF) << 24);
                    reportedModelNumber = ((bufferIDIn.get() & 0xFF) | (bufferIDIn.get() & 0xFF) << 8 | (bufferIDIn.get() & 0xFF) << 16 | (bufferIDIn.get() & 0xFF) << 24);
                    reportedFirmwareNumber = ((bufferIDIn.get() & 0xFF) | (bufferIDIn.get() & 0xFF) << 8 | (bufferIDIn.get() & 0xFF) << 16 | (bufferIDIn.get() & 0xFF) << 24);
                    // reading chip id
                    byte[] chipIDLittleEndian = new byte[16];
                    // Fills all 16 bytes from the current position, which is right after the three
                    // integers.
                    bufferIDIn.get(chipIDLittleEndian);
                    byte[] chipIDBigEndian = new byte[16];
                    // The chip ID arrives as four little-endian 32-bit words. Reversing the bytes
                    // inside each word, not across the whole array, gives the big-endian form, so
                    // 01 02 03 04 05 06 07 08 becomes 04 03 02 01 08 07 06 05.
                    for (int j = 0; j < 4; j++) {
                        int h = j * 4;
                        chipIDBigEndian[h] = chipIDLittleEndian[h + 3];
                        chipIDBigEndian[h + 1] = chipIDLittleEndian[h + 2];
                        chipIDBigEndian[h + 2] = chipIDLittleEndian[h + 1];
                        chipIDBigEndian[h + 3] = chipIDLittleEndian[h];
                    }
                    // The resulting 32-character lowercase hex string is the key for the model
                    // lookup and for the static already-reported sets.
                    String id = Hex.encodeHexString(chipIDBigEndian);
                    // log iD info
                    log.info("reported printer model {}, comm {}, firm {}, id 0x{}", reportedModelNumber, reportedVersionComm, reportedFirmwareNumber, id);
                    // check if printer has recovery bootloader flashed on
                    if (reportedModelNumber == 0) {
                        // yes, recovery bootloader
                        log.info("Encountered recovery bootloader");
                        // check if options requires recovery bootloader
                        if (hsOptions.isFlashRecoveryBootloader()) {
                            // Recovery flashing was requested and the device already runs the
                            // recovery bootloader, so there is nothing to flash: an INFO result is
                            // added and the device is released.
                            log.info("Hand shake option requires recovery bootloader, therefore not doing anything");
                            result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.INFO, "Encountered a printer with recovery firmware already flashed");
                            results.add(result);
                            state = HS_State.CLOSE_AND_NEXT;
                            break;
                        } else {
                            // option does not require recovery bootloader
                            // therefore identify which model we are looking at physically
                            int realModelNumber = 0;
                            try {
                                // The bootloader reports model 0, so the chip ID is mapped to the
                                // model the hardware really is.
                                realModelNumber = specFactory.lookUpModelNumber(id);
                                // A lookup result of -1 means the chip ID is unknown. That gives a
                                // WARNING with code 112, once per device, and ends the hand shake.
                                if (realModelNumber == -1) {
                                    // chip ID not known
                                    if (unknownChipPrinterIds.contains(id)) {
                                        log.trace("Encountered printer with unknown chip ID, was already reported");
                                        // A chip that was already reported adds only
                                        // NO_PRINTERS_FOUND, and only while no result exists yet,
                                        // so such a run still names a specific reason.
                                        if (results.isEmpty()) {
                                            results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.NO_PRINTERS_FOUND, "Only unsupported printers found"));
                                        }
                                    } else {
                                        // The chip ID is recorded before the warning is built, so
                                        // code 112 is reported once per chip ID for the life of
                                        // the class, not once per run.
                                        unknownChipPrinterIds.add(id);
                                        log.warn("Warning {}, Did not recognize submitted Chip ID", 112);
                                        USBV_Exception e = new USBV_Exception(112, "Unfortunately your printer could not be identified correctly. Please contact support.");
                                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.WARNING, e.getMessage());
                                        result.setException(e);
                                        results.add(result);
                                    }
                                    // The unknown-model and unsupported-protocol paths go to
                                    // CLOSE_AND_NEXT, but this one goes to ABORT and so ends the
                                    // search for all remaining devices.
                                    state = HS_State.ABORT;
                                    break;
                                }
                            } catch (IOException e) {
                                abortCode = 0;
                                // The IOException message is carried into the result text; code 0
                                // marks the error as unnumbered.
                                abortMsg = "IOException while looking up model number: " + e.getMessage();
                                log.error("CODE {}, {}, model {}, comm {}, firm {}", abortCode, abortMsg, reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);
                                result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                                result.setException(new USBV_Exception(abortCode, abortMsg));
                                results.add(result);
                                state = HS_State.ABORT;
                                break;
                            } catch (IllegalArgumentException e) {
                            } // ignored since does not influence handling and should theoretically never occur
                            // create printer spec to look up supported firmware
                            try {
                                // On this path the flash image is the spec's own supported
                                // firmware, not the recovery resource, so the device leaves the
                                // bootloader with regular firmware.
                                printerSpec = specFactory.createPrinterSpec(realModelNumber);
                                firmware = printerSpec.getSupportedFirmware();
                            } catch (IllegalArgumentException e) {
                                // should theoretically never occur
                            } catch (IOException e) {
                                abortCode = 0;
                                abortMsg = "IOException firware write out";
                                log.error("CODE {}, {}, model {}, comm {}, firm {}", abortCode, abortMsg, reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);
                                result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                                result.setException(new USBV_Exception(abortCode, abortMsg));
                                results.add(result);
                                state = HS_State.ABORT;
                                break;
                            }
                        }// supported and chip flashed also supported, recovery proceed regular handling
                        // Reaching this point means the spec was built for the real model, and the
                        // printer instance is created from it before flashing.
                        state = HS_State.FIRMWAREUPDATE;
                        // The printer instance gets the big-endian chip ID, the open handle and
                        // the kernel-driver flag; the flasher later works through this instance.
                        newPrinter = printerSpec.createPrinterInstance(chipIDBigEndian, currentHandle, kernelDriverAttached);
                    } else {
                        // not recovery bootloader, so choose appropriate printer spec
                        try {
                            // createPrinterSpec signals an unsupported model by throwing
                            // IllegalArgumentException, and the catch below turns that into
                            // skipping this device.
                            printerSpec = specFactory.createPrinterSpec(reportedModelNumber);
                        } catch (IllegalArgumentException e) {
                            // dont know  this printer model
                            if (unsupportedModelPrinterIds.contains(id)) {
                                log.trace("Encountered printer with unsupported model, was already reported");
                                // For a repeat sighting, NO_PRINTERS_FOUND is added only when this
                                // is the last handle and nothing has been reported, so the caller
                                // gets a specific reason rather than the generic failure.
                                if (!handlesIterator.hasNext() && results.isEmpty()) {
                                    results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.NO_PRINTERS_FOUND, "Only unsupported printers found"));
                                }
                            } else {
                                unsupportedModelPrinterIds.add(id);
                                log.info("Encountered unknown printer model {}", reportedModelNumber);
                                // On a first sighting the model number is reported and the chip ID
                                // remembered; the device is then released and the search
                                // continues.
                                results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ENCOUNTERED_DIFFERENT_MODEL, String.format("Encountered unknown printer model %d", reportedModelNumber)));
                            }
                            state = HS_State.CLOSE_AND_NEXT;
                            break;
                        }
                        // create printer instance
                        newPrinter = printerSpec.createPrinterInstance(chipIDBigEndian, currentHandle, kernelDriverAttached);
                        // compare supported versions with flashed versions
                        if ((newPrinter.getSpec().getSupportedFirmwareVersion() > reportedFirmwareNumber)
                                || hsOptions.isFlashRecoveryBootloader() /*options require flashing, recover firm*/) {
                            // flashed firmware not supported in any case
                            if (hsOptions.isFlashRecoveryBootloader()) {
                                log.info("Forcing recovery firmware flashing due to set option");
                            }
                            // possibly outdated
                            // use recovery bootloader to get a defined state and reboot into new firmware for firmware setup
                            // write recovery firmware from resources out to temp file
                            log.info("Initiating Firmware update, supported firmware {}, reported firmware {}, sending recovery firmware", newPrinter.getSpec().getSupportedFirmwareVersion(), reportedFirmwareNumber);
                            try {
                                // The resource is copied into a temporary file marked for deletion
                                // at JVM exit, because the flasher is handed a File.
                                firmware = File.createTempFile("rec_firm", "bin");
                                firmware.deleteOnExit();
                                FileUtils.copyURLToFile(USBV_HandShake.class.getResource(RECOVERY_FIRMWARE_RESOURCE), firmware);
                            } catch (IOException ex) {
                                abortCode = 0;
                                abortMsg = "IOException during recovery bootloader write out";
                                log.error("CODE {}, {}, model {}, comm {}, firm {}", abortCode, abortMsg, reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);
                                result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                                result.setException(new USBV_Exception(abortCode, abortMsg));
                                results.add(result);
                                state = HS_State.ABORT;
                                break;
                            }
                            // now proceed with flashing to recovery bootloader file
                            state = HS_State.FIRMWAREUPDATE;
                            break;
                        } else {
                            // Here the firmware is current or newer. Connecting still requires the
                            // spec's comm protocol version to be at least the reported one; for
                            // example, supported 3 and reported 4 skips the device with a
                            // software-update result.
                            if (newPrinter.getSpec().getSupportedCommProtocolVersion() < reportedVersionComm) {
                                // not supporting comm protocol
                                if (unsupportedCommPrinterIds.contains(id)) {
                                    log.trace("Encountered printer with unsupported comm version, was already reported");
                                    if (!handlesIterator.hasNext() && results.isEmpty()) {
                                        results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.NO_PRINTERS_FOUND, "Only unsupported printers found"));
                                    }
                                } else {
                                    unsupportedCommPrinterIds.add(id);
                                    log.info("Encountered unsupported protocol, supported {}, reported {}", newPrinter.getSpec().getSupportedCommProtocolVersion(), reportedVersionComm);
                                    results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.SOFTWARE_UPDATE_NEEDED_TO_SUPPORT_FIRMWARE, String.format("Encountered unsupported protocol version, supported %d, reported %d", newPrinter.getSpec().getSupportedCommProtocolVersion(),reportedVersionComm)));
                                }
                                // A device with an unsupported protocol is released, and the
                                // search moves on.
                                state = HS_State.CLOSE_AND_NEXT;
                                break;
                            } else {
                                // supports flashed comm protocol
                                softwareOutdated = false;
                                // Firmware newer than the spec (for example, supported 10 and
                                // reported 12) still connects because the protocol matched, but
                                // the success result asks for a software update.
                                if (newPrinter.getSpec().getSupportedFirmwareVersion() < reportedFirmwareNumber) {
                                    // possible firmware ahead
                                    softwareOutdated = true;
                                    log.info("Software outdated (but comm protocol supported), firmware supported {}, firmware reported {}", newPrinter.getSpec().getSupportedFirmwareVersion(), reportedFirmwareNumber);
                                }
                                // proceed with handshake
                                unsupportedModelPrinterIds.remove(newPrinter.getUniqueID());
                                unsupportedCommPrinterIds.remove(newPrinter.getUniqueID());
                                state = HS_State.SEND_CONNECTION_SUCCESS_AND_NEXT;
                                break;
                            }
                        }
                    }
                }
                // Ends the IDENTIFYING case; each inner branch has already chosen the next state.
                break;
                case FIRMWAREUPDATE: {
                    // Both printerSpec and newPrinter were set in IDENTIFYING on every path that
                    // leads into this state.
                    log.info("start flashing firm {} (model {}, comm {}) to model {}, comm {}, firm {}, id 0x{}", printerSpec.getSupportedFirmwareVersion(), printerSpec.getModelNumber(), printerSpec.getSupportedCommProtocolVersion(), reportedModelNumber, reportedVersionComm, reportedFirmwareNumber, newPrinter.getUniqueID());
                    // Preset so that the failures with codes 35 to 38, and the USBV_Exception
                    // catch, all end in ABORT through a plain break.
                    state = HS_State.ABORT;
                    if (null == firmware) {
                        abortCode = 0;
                        abortMsg = "firmware update file null";
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // now sending firmware flashing command
                    ByteBuffer requestFlashing = ByteBuffer.allocateDirect(2).put(HandShakePacketCode.COM_FIRMWARE_FLASHING_REQUEST.tob());
                    // From here on, the spec's endpoints and buffer size replace the fixed
                    // endpoints used for identification.
                    res = LibUsb.bulkTransfer(currentHandle, printerSpec.getCommandBulkOutEndPoint(), requestFlashing, IntBuffer.allocate(1), TIMEOUT);
                    if (0 != res) {
                        abortMsg = "Bulk error, could not send request for flashing printer";
                        abortCode = 35;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        break;
                    }
                    // receiving response
                    ByteBuffer firmwareFlashingResponse = ByteBuffer.allocateDirect(printerSpec.getBulkBufferSize());
                    res = LibUsb.bulkTransfer(currentHandle, printerSpec.getSignalBulkInEndPoint(), firmwareFlashingResponse, IntBuffer.allocate(1), TIMEOUT);
                    if (0 != res) {
                        abortMsg = "Bulk error, could not receive firmware flashing response from printer";
                        abortCode = 36;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        break;
                    }
                    // The header check consumes two bytes, so the next get reads the status byte.
                    if (!HandShakePacketCode.SIG_FIRMWARE_FLASHING_RESPONSE.unpackAndCheck(firmwareFlashingResponse)) {
                        abortMsg = "Protocol error, did receive wrong signal on request flashing command";
                        abortCode = 37;
                        log.error("CODE {}, {}", abortCode, abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        break;
                    }
                    // The byte after the header is 1 when the device accepts flashing; any other
                    // value skips this device with PRINTER_NOT_READY_TO_FLASH instead of aborting.
                    if (1 != firmwareFlashingResponse.get()) {
                        // rejected to flash
                        abortMsg = "";
                        log.info("Device not ready to flash, continueing devices search");
                        results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.PRINTER_NOT_READY_TO_FLASH, "Printer not ready to flash"));
                        state = HS_State.CLOSE_AND_NEXT;
                        break;
                    }
                    // The next byte selects the flashing protocol; provideFlasher returns null for
                    // a protocol it has no flasher for, which aborts with code 38.
                    byte flashingPotocoll = firmwareFlashingResponse.get();
                    // get flasher for protocol
                    USBV_FP.Flasher flasher = USBV_FP.provideFlasher(flashingPotocoll);
                    if (null == flasher) {
                        abortMsg = "Not supporting printer flashing protocoll";
                        abortCode = 38;
                        log.error("CODE {}, {}", abortCode, abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        break;
                    }

                    try {
                        USBV_FP.FlashingResult flashingResult = flasher.flash(newPrinter, firmware, TIMEOUT);
                        // Inside this inner switch, continue jumps to the next pass of the state
                        // loop with the state just set; a break would only leave the switch and
                        // reach the fallback below.
                        switch (flashingResult) {
                            // Transfer, device-validation and host-validation failures (codes 56,
                            // 57 and 58) all report FLASHING_FAILURE and abort the whole search.
                            case DEVICE_REPORTED_TRANSFER_FAILURE: {
                                abortMsg = "Device reported flashing transfer failure";
                                abortCode = 56;
                                log.error("CODE {}, {}", abortCode, abortMsg);
                                result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.FLASHING_FAILURE, abortMsg);
                                result.setException(new USBV_Exception(abortCode, abortMsg));
                                results.add(result);
                                state = HS_State.ABORT;
                                continue;
                            }
                            case DEVICE_SIDE_VALIDATION_FAILURE: {
                                abortMsg = "Device reported flashing validation failure";
                                abortCode = 57;
                                log.error("CODE {}, {}", abortCode, abortMsg);
                                result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.FLASHING_FAILURE, abortMsg);
                                result.setException(new USBV_Exception(abortCode, abortMsg));
                                results.add(result);
                                state = HS_State.ABORT;
                                continue;
                            }
                            case HOST_SIDE_VALIDATION_FAILURE: {
                                abortMsg = "Host reports flashing validation failure";
                                abortCode = 58;
                                result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.FLASHING_FAILURE, abortMsg);
                                log.error("CODE {}, {}", abortCode, abortMsg);
                                result.setException(new USBV_Exception(abortCode, abortMsg));
                                results.add(result);
                                state = HS_State.ABORT;
                                continue;
                            }
                            // A failed flashing-protocol start only skips this device, just like a
                            // refused flash request.
                            case INIT_FAILURE: {
                                log.warn("Device not ready to invoke custom flashing protocol");
                                results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.PRINTER_NOT_READY_TO_FLASH, abortMsg));
                                state = HS_State.CLOSE_AND_NEXT;
                                continue;
                            }
                            // A failed reboot still counts as flashed: the user is told to restart
                            // manually, and the device is released.
                            case REBOOT_FAILURE: {
                                log.warn("Device reports reboot failure after flashing");
                                results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.INFO, "Printer could not be restarted, please restart printer manually to complete firmware update"));
                                state = HS_State.CLOSE_AND_NEXT;
                                continue;
                            }
                            case UNEXPECTED_ERROR: {
                                log.error("Flasher reports unexpected error");
                                results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, "Unexpected error while flashing"));
                                state = HS_State.ABORT;
                                continue;
                            }
                            // After a successful flash the device is released rather than
                            // connected; it is not identified again within this run.
                            case SUCCESS: {
                                log.info("Flashed new firmware successfully, skipping devices");
                                results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.FLASHING_SUCCESS, "Printer flashed successfully"));
                                state = HS_State.CLOSE_AND_NEXT;
                                continue;
                            }
                            default:
                                break;
                        }
                    } catch (USBV_Exception ex) {
                        abortMsg = "USB exception during flashing";
                        log.error(abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.FLASHING_FAILURE, abortMsg);
                        result.setException(ex);
                        results.add(result);
                        break;
                    }
                    // Reached only when the flasher returns a value that no case above handles;
                    // the search is then aborted.
                    log.error("Unexpected statement reached");
                    state = HS_State.ABORT;
                }
                break;

                case NUKE_AND_FLASH: {
                    // This state only passes on to CLOSE_AND_NEXT.
                    state = HS_State.CLOSE_AND_NEXT;
                }
                break;

                case SEND_CONNECTION_SUCCESS_AND_NEXT: {
                    state = HS_State.ABORT; // precondition: newPrinter is flashed and ready to connect
                    // tell printer connection established and wait for response
                    ByteBuffer outEstablishedBuffer = ByteBuffer.allocateDirect(2).put(HandShakePacketCode.COM_CONNECTION_ESTABLISHED.tob());
                    // COM_CONNECTION_ESTABLISHED goes to the spec's command endpoint; any failure
                    // from here to the status check aborts, with codes 59 to 62.
                    res = LibUsb.bulkTransfer(currentHandle, printerSpec.getCommandBulkOutEndPoint(), outEstablishedBuffer, IntBuffer.allocate(1), TIMEOUT);
                    if (0 != res) {
                        abortMsg = "Bulk error, could not send request for id to printer";
                        abortCode = 59;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // receive answer from printer
                    ByteBuffer bufferEstablishedIn = ByteBuffer.allocateDirect(printerSpec.getBulkBufferSize());
                    res = LibUsb.bulkTransfer(currentHandle, printerSpec.getSignalBulkInEndPoint(), bufferEstablishedIn, IntBuffer.allocate(1), TIMEOUT);
                    if (0 != res) {
                        abortMsg = "Bulk error, could not receive operation successfull response to connection established command";
                        abortCode = 60;
                        log.error("CODE {}, {}, libusb res {}", abortCode, abortMsg, res);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    if (!HandShakePacketCode.SIG_OPERATION_SUCCESSFUL.unpackAndCheck(bufferEstablishedIn)) {
                        abortMsg = "Protocol error, did receive wrong signal on established connection command";
                        abortCode = 61;
                        log.error("CODE {}, {}", abortCode, abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, abortMsg);
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // The status byte after the header is 1 when the device accepts the
                    // connection; otherwise a WARNING with code 62 is reported and the search
                    // aborts.
                    if (1 != bufferEstablishedIn.get()) {
                        abortMsg = "Device responded unsuccessful on connection establishing";
                        abortCode = 62;
                        log.warn("CODE {}, {}", abortCode, abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.WARNING, "Dalsavex Kit doesn't allow connecting to, try restarting your Kit");
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        state = HS_State.ABORT;
                        break;
                    }
                    // successful handshake and connection
                    if (softwareOutdated) {
                        // The printer instance is attached to the success result; this is the only
                        // path that hands an open handle out of the method.
                        results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.CONNECTION_SUCESS_WITH_INFO, "Please update Dalsavex Central to use all features of your printer", newPrinter));
                    } else {
                        results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.CONNECTION_SUCESS, "Success", newPrinter));
                    }
                    // The handle is neither released nor closed here, because the connected
                    // printer keeps using it; the loop goes straight to the next device.
                    state = HS_State.NEXT_DEVICE;
                }
                break;

                case CLOSE_AND_NEXT: {
                    // try releasing interface
                    int release = LibUsb.releaseInterface(currentHandle, 0);
                    if (release != 0) {
                        abortMsg = "Unable to close interface";
                        abortCode = 32;
                        log.error("CODE {}, {}", abortCode, abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, "Unable to close interface");
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        LibUsb.close(currentHandle);
                        closeRemaining(handlesIterator);
                        handshakeRunning = false;
                        break;
                    }
                    //Re-attach kernel driver if needed
                    if (kernelDriverAttached && 0 != LibUsb.attachKernelDriver(currentHandle, 0)) {
                        log.warn("Could not reattach kernel driver (close and next)");
                    }
                    // close
                    LibUsb.close(currentHandle);
                    state = HS_State.NEXT_DEVICE;
                }
                break;

                case ABORT: {
                    // try releasing interface
                    int releaseAbort = LibUsb.releaseInterface(currentHandle, 0);
                    if (releaseAbort != 0) {
                        abortMsg = "Unable to close interface";
                        abortCode = 32;
                        log.error("CODE {}, {}", abortCode, abortMsg);
                        result = new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, "Unable to close interface");
                        result.setException(new USBV_Exception(abortCode, abortMsg));
                        results.add(result);
                        LibUsb.close(currentHandle);
                        closeRemaining(handlesIterator);
                        handshakeRunning = false;
                        break;
                    }
                    //Re-attach kernel driver if needed
                    if (kernelDriverAttached && 0 != LibUsb.attachKernelDriver(currentHandle, 0)) {
                        log.warn("Could not reattach kernel driver (abort)");
                    }
                    // close
                    LibUsb.close(currentHandle);
                    closeRemaining(handlesIterator);
                    handshakeRunning = false;
                }
                // ABORT falls through to here, which only leaves the switch.
                default:
                    break;
            }
        }
        // Any run that ended without adding a result still reports one ERROR, so the callback
        // never receives an empty set.
        if (results.isEmpty()) {
            results.add(new USBV_Controller.HandShakeResult(USBV_Controller.HandShakeResult.Type.ERROR, "Hand shake state machine failed"));
        }
        return results;
    }


    /**
     * Closes every handle the iterator has not yet returned.
     */
    private static void closeRemaining(Iterator<DeviceHandle> handlesIterator) {
        // Closing without a release is enough, because only the current handle ever has a claimed
        // interface, never one the iterator has not reached.
        while (handlesIterator.hasNext()) {
            LibUsb.close(handlesIterator.next());
        }
    }

    /**
     * Defines Commands to be send as 2 byte packets over USB to/from the
     * Dalsavex Printer.
     */
    public enum HandShakePacketCode {

        // Command to establish connection with printer, request response stating that printer is ready
        COM_CONNECTION_ESTABLISHED(5001), COM_IDENTIFY(5003), COM_LOAD_BOOTLOADER(5004), COM_FIRMWARE_FLASHING_REQUEST(5006),
        // Signals from device as an answer to a command
        SIG_COMMAND_NOT_RECOGNISED(5000), SIG_IDENTIFY(5002), SIG_OPERATION_SUCCESSFUL(5005), SIG_FIRMWARE_FLASHING_RESPONSE(5007);

        /**
         * The code number and its packet bytes (little endian).
         */
        private final int number;
        /**
         * Built once per constant in the constructor; for example, 5001 is 0x1389, which gives
         * {0x89, 0x13}.
         */
        private final byte[] packetBytes = new byte[2];

        /**
         * Creates a packet code from the given integer number.
         *
         * @param number the integer number
         */
        HandShakePacketCode(int number) {
            this.number = number;
            // Only the low 16 bits are kept; each defined code lies between 5000 and 5007, so it
            // fits in two bytes.
            packetBytes[0] = (byte) (0xFF & number);
            packetBytes[1] = (byte) (0xFF & (number >> 8));
        }

        /**
         * Returns the packet bytes.
         *
         * @return the packet bytes
         */
        public byte[] tob() {
            // Returns the constant's own array, not a copy; the hand shake only reads it when
            // putting it into an outgoing buffer.
            return packetBytes;
        }

        public int getNumber() {
            return number;
        }

        /**
         * equals implementation. Compares with bytes
         *
         * @param other
         * @return true if this equals other
         */
        public boolean equals(byte[] other) {
            // An overload taking a byte array, not an override of Object.equals, so the usual
            // identity comparison of enum constants is unaffected.
            return Arrays.equals(packetBytes, other);
        }

        /**
         * Converts bytes to enum.
         *
         * @param data
         * @return HandShakePacketCode or null if not representing a defined
         * command
         */
        public static HandShakePacketCode parseBytes(byte[] data) {
            // Input of any other length is rejected with IllegalArgumentException. Two bytes that
            // match no constant give null, while {0x89, 0x13} gives COM_CONNECTION_ESTABLISHED.
            if (data.length == 2) {
                for (HandShakePacketCode code : HandShakePacketCode.values()) {
                    if (Arrays.equals(code.tob(), data)) {
                        return code;
                    }
                }
                // not expected bytes present
                return null;
            } else {
                throw new IllegalArgumentException("Expected 2 bytes, received " + data.length + " bytes.");
            }
        }

        /**
         * For Reading as well as throwing away command signals.
         * Checks the beginning of the packet, returns true if matching.
         *
         * @param target buffer to be checked and read from
         * @return true if command signal equals code
         */
        public boolean unpackAndCheck(ByteBuffer target) {
            // read first 2 bytes
            byte[] header = new byte[2];
            // Advances the position by two whether or not the header matches, so a caller reading
            // the payload afterwards starts right after the header; a BufferUnderflowException is
            // thrown if fewer than two bytes remain.
            target.get(header);
            return Arrays.equals(header, packetBytes);
        }

        /**
         * Checks byte buffer for command not recognized signal.
         *
         * @param target
         * @return true if error signal contained in buffer
         */
        public static boolean checkForCommandNotRecognized(ByteBuffer target) {
            // read first 2 bytes
            byte[] header = new byte[2];
            target.get(header);
            // Rewinding resets the position to zero, so the caller can read the buffer again from
            // its start, header included.
            target.rewind();
            return Arrays.equals(header, HandShakePacketCode.SIG_COMMAND_NOT_RECOGNISED.packetBytes);
        }

    }
}
