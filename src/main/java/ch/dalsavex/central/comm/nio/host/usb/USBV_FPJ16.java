/*
 * Flashes a firmware file to a connected USB printer with a fixed sequence of bulk transfers, run
 * as a loop over the FPJ16_states enum. flash() announces the file size, streams the file in
 * frames and checks each one against an acknowledgement. It then reads every frame back for a
 * byte-by-byte comparison, reports the verdict and asks the device to reboot with a bank switch.
 * Commands go out on the command OUT endpoint and three-byte replies come back on the signal IN
 * endpoint. Transport and protocol errors end in ABORT and throw USBV_Exception, while refusals
 * the device reports are returned as a FlashingResult.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import static ch.dalsavex.central.comm.nio.host.usb.USBV_FP.FlashingResult.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.LibUsb;

import ch.dalsavex.central.comm.nio.host.usb.USBV_FP.FlashingResult;

/**
 * FPJ16 Flashing protocol implementation
 */
public final class USBV_FPJ16 implements USBV_FP.Flasher {

    private static final Logger log = LoggerFactory.getLogger(USBV_FPJ16.class);
    /**
     * Value returned by getFlashingProtocolCode() to identify this protocol.
     */
    private final static byte PROTOCOL_CODE = (byte) 1; // FPJ16

    /**
     * Two-byte command and signal codes, each stored as a 16-bit little-endian value.
     */
    private static enum PacketCode {
        COM_FPJ16_FLASHING_INIT (6000),
        COM_FPJ16_REQUEST_VALIDATION_FRAME (6002),
        COM_FPJ16_FLASHING_SUCCESS (6003),
        COM_FPJ16_REBOT_BANKSWITCH (6004),
        SIG_FPJ16_OPERATION_SUCCESSFUL (6001);

        /**
         * Filled once by the constructor; tob() hands out this same array, so callers must not
         * modify it.
         */
        private byte[] b = new byte[2];

        /**
         * Low byte first: 6000 is 0x1770, so b becomes {0x70, 0x17}.
         */
        private PacketCode(int number) {
            b[0] = (byte) (0xFF & number);
            b[1] = (byte) (0xFF & (number >> 8));
        }

        public byte[] tob() {
            return b;
        }

        /**
         * Consumes exactly two bytes from the buffer's current position and compares them with
         * this code. It advances the position so the caller can read the status byte next, and
         * throws BufferUnderflowException if fewer than two bytes remain.
         */
        public boolean unpackAndCheck(ByteBuffer input) {
            byte[] code = new byte[2];
            input.get(code);
            return Arrays.equals(code, b);
        }

    }

    /**
     * Splits the int into four bytes, least significant first: 70000 (0x00011170) becomes {0x70,
     * 0x11, 0x01, 0x00}.
     */
    private byte[] intToint32LittleEndian(int input) {
        byte[] result = new byte[4];
        result[3] = (byte) (0xFF & (input >> 24));
        result[2] = (byte) (0xFF & (input >> 16));
        result[1] = (byte) (0xFF & (input >> 8));
        result[0] = (byte) (0xFF & (input));
        return result;
    }

    /**
     * Runs the state machine until STOP_STATE_MACHINE or a result that ends the loop, and returns
     * fr. A null printer or an unreadable file returns UNEXPECTED_ERROR before any USB traffic.
     * Each transfer gets the full timeoutMS on its own, so the whole run can take far longer than
     * timeoutMS.
     */
    @Override
    public FlashingResult flash(ConnectedPrinterUSBV printer, File fwFile, long timeoutMS) throws USBV_Exception {

        log.info("Launched");

        // Tests
        if (null == printer) {
            log.error("Provided printer is null");
            return UNEXPECTED_ERROR;
        }
        PrinterSpecUSBV printerSpec = printer.getSpec();
        // A null or unreadable file is rejected here, so the RandomAccessFile opens later only
        // fail on I/O problems after this check.
        if (null == fwFile || !fwFile.canRead()) {
            log.error("Can't accsess supported firmware file");
            return UNEXPECTED_ERROR;
        }

        // General flow
        boolean running = true;
        // Every run starts at INIT_FPJ16; the switch below decides all later transitions.
        FPJ16_states state = FPJ16_states.INIT_FPJ16;

        // errorMsg and errorCode are set just before jumping to ABORT, which turns them into the
        // thrown exception.
        String errorMsg = "";
        int errorCode = 0;
        // Holds the outcome returned once the loop stops; each state resets it to UNEXPECTED_ERROR
        // until it knows better.
        FlashingResult fr = UNEXPECTED_ERROR;
        // Written by VALIDATE_FIRMWARE and read by REPORT_VALIDATION_SUCCESS_OR_FAILURE, which
        // sends it to the device as 1 or 0.
        boolean validationSuccess = false;

        int result;
        // Only the INIT state assigns it; later states use it in log and error text.
        int TOTAL_SIZE = 0;

        // Labelled so that code inside the frame-reading while loops can restart this outer loop;
        // a bare continue there would only move on to the next file frame.
        stateMachine:
        while (running) {
            switch (state) {
                case INIT_FPJ16: {
                    // Each state first sets ABORT, so any early continue lands in ABORT and
                    // throws, and only the success path below picks a real next state.
                    state = FPJ16_states.ABORT;

                    // Preparing frame and container
                    TOTAL_SIZE = (int) (fwFile.length() & 0xFFFFFFFF);
                    // Init frame is 6 bytes: the two-byte command followed by the low 32 bits of
                    // the file length, little-endian.
                    ByteBuffer initBuff = ByteBuffer.allocateDirect(6)
                            .put(PacketCode.COM_FPJ16_FLASHING_INIT.tob())
                            .put(intToint32LittleEndian(TOTAL_SIZE));

                    // Communication
                    result = LibUsb.bulkTransfer(
                            printer.getDeviceHandle(),      // deviceHandle
                            printerSpec.getCommandBulkOutEndPoint(),
                            initBuff,                       // data
                            IntBuffer.allocate(1),          // transferred
                            timeoutMS);                     // timeout

                    // continue targets the outer while loop (switch does not catch it), and state
                    // is already ABORT.
                    if (0 != result) {
                        errorMsg = "Bulk error, could not send flash initiate command, libusb res " + result;
                        errorCode = 42;
                        continue;
                    }

                    // Every device reply is three bytes: a two-byte signal code followed by one
                    // status byte.
                    int expectedSignalSize = 3;
                    ByteBuffer initAckBuff = ByteBuffer.allocateDirect(expectedSignalSize);
                    result = LibUsb.bulkTransfer(
                            printer.getDeviceHandle(),       // deviceHandle
                            printerSpec.getSignalBulkInEndPoint(),
                            initAckBuff,                    // data
                            IntBuffer.allocate(1),          // transferred
                            timeoutMS);                     // timeout

                    if (0 != result) {
                        errorMsg = "Bulk error, could not receive operation successful signal on initate flashing command, libusb res " + result;
                        errorCode = 43;
                        continue;
                    }

                    // unpacking
                    if (!PacketCode.SIG_FPJ16_OPERATION_SUCCESSFUL.unpackAndCheck(initAckBuff)) {
                        errorMsg = "Protocol error, got wrong signal to flashing init (expected operation successful)";
                        errorCode = 44;
                        continue;
                    }

                    // Third reply byte, read right after unpackAndCheck consumed the two code
                    // bytes.
                    byte got = initAckBuff.get();

                    // A status other than 1 is a device refusal, so it returns INIT_FAILURE
                    // without throwing.
                    if (got != (byte) 1) { // 1 = success
                        log.info("Device reports not ready for flashing");
                        fr = INIT_FAILURE;
                        state = FPJ16_states.STOP_STATE_MACHINE;
                        continue;
                    }
                    state = FPJ16_states.SEND_FIRMWARE;
                    break;
                }
                case SEND_FIRMWARE: {
                    // Clearing fr means an exception out of this state can never carry a result
                    // left from an earlier state.
                    state = FPJ16_states.ABORT;
                    fr = UNEXPECTED_ERROR;
                    log.info("Sending firmware");
                    // 1-based frame counter used only in messages.
                    int frame = 0;
                    // The file is reopened here and again in validation, so each pass reads from
                    // the start; try-with-resources also closes it when a labelled continue leaves
                    // the block.
                    try (RandomAccessFile aFile = new RandomAccessFile(fwFile, "r")) {
                        try (FileChannel inChannel = aFile.getChannel()) {
                            // Frames are as large as the printer's bulk buffer; only the last
                            // frame can be shorter.
                            ByteBuffer dataToSend = ByteBuffer.allocateDirect(printerSpec.getBulkBufferSize());
                            // Reading stops when read() returns -1 at end of file. An empty file
                            // sends no frames and goes straight on to validation.
                            while (inChannel.read(dataToSend) > 0) {
                                frame++;
                                // Communication
                                dataToSend.flip();
                                result = LibUsb.bulkTransfer(
                                        printer.getDeviceHandle(),      // deviceHandle
                                        printerSpec.getCommandBulkOutEndPoint(),
                                        dataToSend,                       // data
                                        IntBuffer.allocate(1),          // transferred
                                        timeoutMS);                     // timeout
                                if (0 != result) {
                                    errorMsg = "Bulk transfer error while trying to send firmware frame #" + frame + " (tot size " + TOTAL_SIZE + "B), libusb res " + result;
                                    errorCode = 45;
                                    // Labelled continue leaves the read loop and both file
                                    // resources, and ABORT throws with code 45.
                                    continue stateMachine;
                                }
                                // Clearing after the send lets the next read() fill the buffer
                                // from position 0.
                                dataToSend.clear();

                                // A fresh three-byte buffer per frame, so each acknowledgement is
                                // read from position 0.
                                ByteBuffer tAckBuff = ByteBuffer.allocateDirect(3);
                                result = LibUsb.bulkTransfer(
                                        printer.getDeviceHandle(),       // deviceHandle
                                        printerSpec.getSignalBulkInEndPoint(),
                                        tAckBuff,                    // data
                                        IntBuffer.allocate(1),          // transferred
                                        timeoutMS);                     // timeout
                                if (0 != result) {
                                    errorMsg = "Bulk error, could not receive operation successful signal on firmware frame "
                                            + " #" + frame + " transfer "
                                            + " (tot size " + TOTAL_SIZE + "B), libusb res " + result;
                                    errorCode = 46;
                                    continue stateMachine;
                                }

                                // unpacking
                                if (!PacketCode.SIG_FPJ16_OPERATION_SUCCESSFUL.unpackAndCheck(tAckBuff)) {
                                    errorMsg = "Protocol error, got wrong signal to firmware transfer frame "
                                            + " #" + frame + " (tot size " + TOTAL_SIZE + "B)";
                                    errorCode = 47;
                                    continue stateMachine;
                                }

                                // Status byte of this frame's acknowledgement.
                                byte got = tAckBuff.get();

                                if (got != (byte) 1) { // 1 = success
                                    log.error("Device reports transfer failure on firmware frame "
                                            + " #{} (tot size {})", frame, TOTAL_SIZE);
                                    fr = DEVICE_REPORTED_TRANSFER_FAILURE;
                                    state = FPJ16_states.STOP_STATE_MACHINE;
                                    // A device-reported frame failure stops the loop and returns
                                    // DEVICE_REPORTED_TRANSFER_FAILURE instead of throwing.
                                    continue stateMachine;
                                }
                            }
                        }
                    } catch (IOException ex) {
                        // File errors are not retried; they propagate as USBV_Exception code 39.
                        throw new USBV_Exception(39, "IOException during sending firmware", ex);
                    }
                    log.info("Firmware sent");
                    // Reached only after every frame was sent and acknowledged with status 1.
                    state = FPJ16_states.VALIDATE_FIRMWARE;
                    break;
                }
                case VALIDATE_FIRMWARE: {
                    log.info("Validating firmware");
                    state = FPJ16_states.ABORT;
                    fr = UNEXPECTED_ERROR;
                    // Validation walks the file again with the same frame size as the send pass,
                    // so frame N here matches frame N sent.
                    int frame = 0;
                    try (RandomAccessFile aFile = new RandomAccessFile(fwFile, "r")) {
                        try (FileChannel inChannel = aFile.getChannel()) {
                            // The two buffers have equal capacity, so a full frame compares over
                            // the whole buffer.
                            ByteBuffer originalData = ByteBuffer.allocateDirect(printerSpec.getBulkBufferSize());
                            ByteBuffer receivedData = ByteBuffer.allocateDirect(printerSpec.getBulkBufferSize());
                            // Two-byte request built once and reused for every frame; the device
                            // answers each request with the next stored frame.
                            ByteBuffer payloadModeFrame = ByteBuffer.allocateDirect(2)
                                    .put(PacketCode.COM_FPJ16_REQUEST_VALIDATION_FRAME.tob()); // request for next frame

                            // For each file frame: request a frame, receive it into receivedData,
                            // and compare it with the file bytes.
                            while (inChannel.read(originalData) > 0) {
                                // Send request of next data frame
                                frame++;
                                result = LibUsb.bulkTransfer(
                                        printer.getDeviceHandle(),      // deviceHandle
                                        printerSpec.getCommandBulkOutEndPoint(),
                                        payloadModeFrame,               // data
                                        IntBuffer.allocate(1),          // transferred
                                        timeoutMS);                     // timeout
                                if (0 != result) {
                                    errorMsg = "Bulk transfer error while requesting validation data frame at frame " + frame + " (tot size " + TOTAL_SIZE + "B), libusb res " + result;
                                    errorCode = 48;
                                    continue stateMachine;
                                }

                                // Acquire frame
                                result = LibUsb.bulkTransfer(
                                        printer.getDeviceHandle(),      // deviceHandle
                                        printerSpec.getSignalBulkInEndPoint(),
                                        receivedData,                   // data
                                        IntBuffer.allocate(1),          // transferred
                                        timeoutMS);                     // timeout
                                if (0 != result) {
                                    errorMsg = "Bulk error, could not receive firmware validation data frame #" + frame + " (tot size " + TOTAL_SIZE + "B), libusb res " + result;
                                    errorCode = 49;
                                    continue stateMachine;
                                }

                                // compare with what was sent
                                originalData.flip();
                                // With a 512-byte buffer and a last read of 100 bytes, the first
                                // equals sees 100 against 512 remaining bytes and fails. Shrinking
                                // receivedData to 100 lets the second check compare just the
                                // meaningful bytes, while a real mismatch fails both.
                                if (!originalData.equals(receivedData)) {
                                    // a shorter last frame: compare only as many bytes as were read from the file
                                    receivedData.limit(originalData.limit());
                                    if (!originalData.equals(receivedData)) {

                                        // mark as failed and proceed with reporting the validation result
                                        validationSuccess = false;
                                        log.error("Host side validation failure of frame #{} (tot size {}B)", frame, TOTAL_SIZE);
                                        // A host-side mismatch does not throw; the verdict is
                                        // still reported to the device before flashing ends.
                                        state = FPJ16_states.REPORT_VALIDATION_SUCCESS_OR_FAILURE;
                                        continue stateMachine;
                                    }
                                }
                                // Both buffers are reset so the next read and receive start at
                                // position 0 with full capacity.
                                originalData.clear();
                                receivedData.clear();
                            }
                        }
                    } catch (IOException ex) {
                        throw new USBV_Exception(40, "IOException during firmware validation", ex);
                    }
                    // Set only when every frame matched, which includes an empty file with no
                    // frames.
                    validationSuccess = true;
                    state = FPJ16_states.REPORT_VALIDATION_SUCCESS_OR_FAILURE;
                    log.info("Firmware validated");
                    break;
                }
                case REPORT_VALIDATION_SUCCESS_OR_FAILURE: {
                    state = FPJ16_states.ABORT;
                    fr = UNEXPECTED_ERROR;
                    // Three-byte report: the two-byte command and then 1 for a host-side match or
                    // 0 for a mismatch.
                    ByteBuffer validationFeedback = ByteBuffer.allocateDirect(3)
                            .put(PacketCode.COM_FPJ16_FLASHING_SUCCESS.tob())
                            .put(validationSuccess ? (byte) 1 : (byte) 0);

                    // Communication
                    result = LibUsb.bulkTransfer(
                            printer.getDeviceHandle(),      // deviceHandle
                            printerSpec.getCommandBulkOutEndPoint(),
                            validationFeedback,             // data
                            IntBuffer.allocate(1),          // transferred
                            timeoutMS);                     // timeout
                    // Transport and protocol errors here still go to ABORT, even when validation
                    // already failed.
                    if (0 != result) {
                        errorMsg = "Bulk error, could not send flashing success command, libusb res " + result;
                        errorCode = 50;
                        continue;
                    }

                    int expectedSignalSize = 3;
                    ByteBuffer successAckBuff = ByteBuffer.allocateDirect(expectedSignalSize);
                    result = LibUsb.bulkTransfer(
                            printer.getDeviceHandle(),      // deviceHandle
                            printerSpec.getSignalBulkInEndPoint(),
                            successAckBuff,                 // data
                            IntBuffer.allocate(1),          // transferred
                            timeoutMS);                     // timeout

                    if (0 != result) {
                        errorMsg = "Bulk error, could not receive operation successful signal on flashing success command, libusb res " + result;
                        errorCode = 51;
                        continue;
                    }

                    // unpacking
                    if (!PacketCode.SIG_FPJ16_OPERATION_SUCCESSFUL.unpackAndCheck(successAckBuff)) {
                        errorMsg = "Protocol error, got wrong signal to flashing sucess command (expected operation successful)";
                        errorCode = 52;
                        continue;
                    }

                    // With host-side failure the status byte is never read;
                    // HOST_SIDE_VALIDATION_FAILURE is returned after the device has been told.
                    if (validationSuccess == false) {
                        fr = HOST_SIDE_VALIDATION_FAILURE;
                        // Clearing running ends the loop at once, so the ABORT state set above
                        // never runs and fr is returned.
                        running = false;
                    } else if (successAckBuff.get() != (byte) 1) { // 1 = success
                        log.error("Device reports validation failure");
                        fr = DEVICE_SIDE_VALIDATION_FAILURE;
                        running = false;
                    } else {
                        // Reboot is requested only when both host and device accept the firmware.
                        state = FPJ16_states.REBOOT_BANKSWITCH;
                    }
                    break;
                }
                case REBOOT_BANKSWITCH: {
                    state = FPJ16_states.ABORT;
                    fr = UNEXPECTED_ERROR;

                    // Bare two-byte command with no payload.
                    ByteBuffer rebootBuff = ByteBuffer.allocateDirect(2).put(PacketCode.COM_FPJ16_REBOT_BANKSWITCH.tob());

                    // Communication
                    result = LibUsb.bulkTransfer(
                            printer.getDeviceHandle(),      // deviceHandle
                            printerSpec.getCommandBulkOutEndPoint(),
                            rebootBuff,                     // data
                            IntBuffer.allocate(1),          // transferred
                            timeoutMS);                     // timeout
                    if (0 != result) {
                        errorMsg = "Bulk error, could not send reboot with bank switch command, libusb res " + result;
                        errorCode = 53;
                        continue;
                    }

                    int expectedSignalSize = 3;
                    ByteBuffer rebootAckBuff = ByteBuffer.allocateDirect(expectedSignalSize);
                    result = LibUsb.bulkTransfer(
                            printer.getDeviceHandle(),      // deviceHandle
                            printerSpec.getSignalBulkInEndPoint(),
                            rebootAckBuff,                  // data
                            IntBuffer.allocate(1),          // transferred
                            timeoutMS);                     // timeout
                    if (0 != result) {
                        errorMsg = "Bulk error, could not receive operation successful on reboot with switch command, libusb res " + result;
                        errorCode = 54;
                        continue;
                    }

                    // unpacking
                    if (!PacketCode.SIG_FPJ16_OPERATION_SUCCESSFUL.unpackAndCheck(rebootAckBuff)) {
                        errorMsg = "Protocol error, got wrong signal to reboot with switch command (expected operation successful)";
                        errorCode = 55;
                        continue;
                    }

                    byte got = rebootAckBuff.get();

                    // A device-reported reboot failure returns REBOOT_FAILURE without throwing.
                    if (got != (byte) 1) { // 1 = success
                        log.error("Device indicated reboot failure");
                        fr = REBOOT_FAILURE;
                        state = FPJ16_states.STOP_STATE_MACHINE;
                        continue;
                    }
                    // The only place that sets SUCCESS, after every earlier step and this reboot
                    // acknowledgement passed.
                    fr = SUCCESS;
                    state = FPJ16_states.STOP_STATE_MACHINE;
                    break;
                }
                // Reached through any early continue, since each state defaults to ABORT; it
                // carries the last errorCode and errorMsg.
                case ABORT: {
                    log.error("Flashing failure, Code {} ({})", errorCode, errorMsg);
                    // Throws instead of returning, so fr is never returned for these errors.
                    throw new USBV_Exception(errorCode, errorMsg);
                }
                // Ends the loop on the next check; fr keeps the value set by the state that chose
                // this stop.
                case STOP_STATE_MACHINE: {
                    running = false;
                    break;
                }
            }
        }
        // Reached only by clearing running, from STOP_STATE_MACHINE or from the validation-failure
        // branches.
        return fr;
    }

    /**
     * Always returns the constant 1 for this protocol.
     */
    @Override
    public byte getFlashingProtocolCode() {
        return PROTOCOL_CODE;
    }

    /**
     * States of flash(); the order of the constants has no effect, since the switch in flash()
     * sets every transition.
     */
    private enum FPJ16_states {
        INIT_FPJ16,
        SEND_FIRMWARE,
        ABORT,
        VALIDATE_FIRMWARE,
        REPORT_VALIDATION_SUCCESS_OR_FAILURE,
        REBOOT_BANKSWITCH,
        STOP_STATE_MACHINE
    }
}
