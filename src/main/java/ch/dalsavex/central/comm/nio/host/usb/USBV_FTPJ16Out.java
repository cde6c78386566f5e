/*
 * Sends a file to a USB printer in frames through a request and answer state machine. transferOut
 * first sends an init command carrying the file type and length, then after every command or frame
 * reads a three-byte main response whose argument byte chooses the next step: send the next frame,
 * abort, answer an abort question, wait and ask again, or finish. The file channel's position
 * tracks which frame comes next, and progress and cancellation pass through the
 * USBV_TransferControl argument. Failures end the transfer with a USBV_Exception carrying a
 * numeric code.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.comm.ConnectedPrinter.TransferControl.TransferResult;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.LibUsb;

public class USBV_FTPJ16Out implements USBV_FTP.FTP_FileOut {
    
    private final static Logger log = LoggerFactory.getLogger(USBV_FTPJ16Out.class);
    /**
     * provideOutProtocol compares its argument with this byte to select this implementation.
     */
    private final static byte PROTOCOL_CODE = 1;
    
    @Override
    public byte getProtocolCode () {
        return PROTOCOL_CODE;
    }
    
    /**
     * Every state that sends something moves to PARSE_MAIN_RESPONSE, so each host message is
     * answered by the device before the next step.
     */
    private static enum FT_States {
        INIT_FT,
        SEND_FRAME,
        RESEND,
        PARSE_MAIN_RESPONSE,
        STALLING,
        FINISH,
        HOST_ABORT_QUESTION,
        ABORT
    }
    
    @Override
    public TransferResult transferOut (ConnectedPrinterUSBV cp, USBV_FTP.IOFile out, USBV_TransferControl transferControl, long timeout) throws USBV_Exception {
        // Preconditions: a readable file and non-null printer and control objects, otherwise error
        // code 23 before anything is sent.
        if (null == out || !out.getFile().canRead() || null == cp || null == transferControl) {
            throw new USBV_Exception(23, "transfer out function argument error");
        }
        TransferResult result = TransferResult.FAILURE;
        boolean ftRunning = true;
        FT_States ftstate;
        
        log.info("FTPJ16Out started");
        
        PrinterSpecUSBV spec = cp.getSpec();
        // One direct buffer of this size is reused for all frames, so a frame holds at most one
        // bulk buffer of file data.
        int chunkSize  = spec.getBulkBufferSize();
        ByteBuffer bb;
        int nrFramesSent = 0, totalFrames = 0, currentProgress = 0;
        int bytesToSend;
        long trueTotBytes;
        
        int libusbResult;
        byte mainResponseArgument;
        int errorCode;
        String errorMsg;
        // Set only when the device asks whether to abort; ABORT reads it to tell a host-requested
        // abort from one started by the device.
        boolean abortHostSide = false;

        // Both resources close on every exit, including a thrown USBV_Exception.
        try (RandomAccessFile aFile = new RandomAccessFile(out.getFile(),"r")) {
            try (FileChannel inChannel = aFile.getChannel()) {
                ftstate = FT_States.INIT_FT;
                bb = ByteBuffer.allocateDirect(chunkSize);
                totalFrames = 0; 
                errorCode = 0;
                while (ftRunning) {
                    switch (ftstate) {
                        case INIT_FT: {
                            //check that the file size is not over int limit
                            trueTotBytes = out.getFile().length();
                            // The length travels as a 32-bit field, so a larger file ends with
                            // FILE_TO_BIG without contacting the device; continue re-tests
                            // ftRunning and leaves the loop.
                            if (trueTotBytes > Integer.MAX_VALUE) {
                                result = TransferResult.FILE_TO_BIG;
                                ftRunning = false;
                                continue;
                            }
                                
                            bytesToSend = (int) (out.getFile().length() & 0xFFFFFFFFL);
                            // Ceiling division: with a 4096-byte bulk buffer, 10000 bytes give 2 +
                            // 1 = 3 frames and 8192 bytes give exactly 2.
                            totalFrames = (bytesToSend / cp.getSpec().getBulkBufferSize()) + ((bytesToSend % cp.getSpec().getBulkBufferSize() == 0) ? 0 : 1);
                            log.info("bytes to send {}, frames to send {}", bytesToSend, totalFrames);
                            // Seven bytes: code 3100 in two bytes, the file type byte, then the
                            // length lowest byte first, for example 5000 (0x1388) becomes {0x88,
                            // 0x13, 0x00, 0x00}.
                            ByteBuffer init = ByteBuffer.allocateDirect(7)
                                  .put(Code.FTPJ16_COM_INIT.tob())
                                  .put(USBV_FTP.mapFileType(out.getType()))
                                  .put(intToint32LittleEndian(bytesToSend));

                            // The transferred-byte count is written into a throwaway IntBuffer;
                            // only a non-zero libusb result is treated as failure, with code 13.
                            if (0 != (libusbResult=LibUsb.bulkTransfer(
                                cp.getDeviceHandle(),
                                spec.getCommandBulkOutEndPoint(),//the out endpoint of the main interface
                                init,
                                IntBuffer.allocate(1),
                                timeout))
                            ) {
                                errorCode = 13;
                                errorMsg = "Could not send FTPJ16Out init file transfer command";
                                log.error("Error Code {}, {}, libusb res {}", errorCode, errorMsg, libusbResult);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            // The device answers the init command with the same main response used
                            // for frames, which then decides whether the first frame goes out.
                            ftstate = FT_States.PARSE_MAIN_RESPONSE;
                            break;
                        }
                        case SEND_FRAME: {
                            // Clearing before the read lets it fill up to chunkSize bytes from the
                            // channel's current position, so consecutive SEND_FRAME steps send
                            // consecutive parts of the file; a read of 0 or -1 means the device
                            // asked for more data after the end, code 14.
                            bb.clear();
                            try {
                                if (inChannel.read(bb) <= 0) {
                                    errorCode = 14;
                                    errorMsg = "File has been transmitted completely but no success has been received from devices in last FTPJ16Out Frame Ack";
                                    throw new USBV_Exception(errorCode, errorMsg);
                                }
                            } catch (IOException ex) {
                                // Read failures become code 10 without keeping the IOException as
                                // cause.
                                throw new USBV_Exception(10, "Could not read file while transfering");
                            }
                            // Flipping limits the buffer to the bytes just read, so the last frame
                            // may be shorter than chunkSize.
                            bb.flip();
                            if (0 != (libusbResult=LibUsb.bulkTransfer(
                                    cp.getDeviceHandle(),
                                    spec.getCommandBulkOutEndPoint(),//the out endpoint of the main interface
                                    bb,
                                    IntBuffer.allocate(1),
                                    timeout))
                            ) {
                                errorCode = 15;
                                errorMsg = "Bulk transfer error while trying to send file data frame";
                                log.error("Error Code {}, {}, libusb res {}", errorCode, errorMsg, libusbResult);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            nrFramesSent++; 
                            // Integer percent of frames sent, for example 1, 2 and 3 of 3 frames
                            // give 33, 66 and 100, reported as 0.33, 0.66 and 1.0; only changed
                            // values reach the control and only multiples of 25 are logged.
                            int newProgress = (100*nrFramesSent)/totalFrames;
                            if (currentProgress != newProgress) {
                                currentProgress =  newProgress;
                                transferControl.setProgress((double)newProgress*0.01);
                                if (newProgress %25 == 0) {
                                    log.info("Transfer progress {}%", newProgress);
                                }
                                
                            }
                            ftstate = FT_States.PARSE_MAIN_RESPONSE;
                            break;
                        }
                        case PARSE_MAIN_RESPONSE: {
                            // Expected reply: the two-byte signal 3103 followed by one argument
                            // byte.
                            ByteBuffer transferResponse = ByteBuffer.allocateDirect(3);//allocate only what we need
                            //read the two byte signal followed by the argument byte
                            if (0 != (libusbResult=LibUsb.bulkTransfer(
                                cp.getDeviceHandle(),
                                spec.getSignalBulkInEndPoint(),//the in endpoint of the main interface
                                transferResponse,
                                IntBuffer.allocate(1),
                                timeout)
                            )) {
                                errorCode = 16;
                                errorMsg = "Bulk error, could not receive file FTPJ16Out Main Response answer";
                                log.error("Error Code {}, {}, libusb res {}", errorCode, errorMsg, libusbResult);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            // A reply that does not start with signal 3103 ends the transfer with
                            // code 17; on a match the check has consumed the signal so the next
                            // get reads the argument byte.
                            if (!Code.FTPJ16_SIG_MAIN_RESPONSE.unpackAndCheck(transferResponse)){
                                errorCode = 17;
                                errorMsg = "Got wrong signal to file transfer frame (expected FTPJ16Out Main Response)";
                                log.error("Error Code {}, {}", errorCode, errorMsg);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            mainResponseArgument = transferResponse.get();
                            // Arguments: 1 send next frame, 2 abort, 3 ask the host whether to
                            // abort, 4 device busy, 5 transfer complete; anything else is code 19.
                            if (1 == mainResponseArgument) {
                                ftstate = FT_States.SEND_FRAME;
                            } else if (2 == mainResponseArgument) {
                                ftstate = FT_States.ABORT;
                            } else if (3 == mainResponseArgument) {
                                ftstate = FT_States.HOST_ABORT_QUESTION;
                            } else if (4 == mainResponseArgument) {
                                ftstate = FT_States.STALLING;
                            } else if (5 == mainResponseArgument) {
                                // Completion is accepted only if the file is exhausted: if one
                                // more read still yields bytes the device stopped early, code 18;
                                // an IOException from this read goes to the outer catch as code
                                // 11.
                                bb.clear();
                                if (inChannel.read(bb) > 0) {
                                    errorCode = 18;
                                    errorMsg = "Device signals transfer complete, but there are still bytes to be sent.";
                                    log.error("Error Code {}, {}", errorCode, errorMsg);
                                    throw new USBV_Exception(errorCode, errorMsg);
                                }
                                ftstate = FT_States.FINISH;
                            } else {            
                                errorCode = 19;
                                errorMsg = "Received unkown argument in FTPJ16Out Main Response";
                                log.error("Error Code {}, {} (argument received '{}')", errorCode, errorMsg, mainResponseArgument);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            break;
                        }
                        //cases from argument
                        case HOST_ABORT_QUESTION: {
                            
                            // Thread.interrupted() clears the interrupt flag as it reads it, so a
                            // thread interrupt or a cancel request both count as an abort request
                            // here.
                            abortHostSide = Thread.interrupted() | transferControl.isCanceled();
                            
                            // Three bytes: code 3105 then 1 to abort or 0 to continue; the
                            // device's decision arrives in the next main response.
                            ByteBuffer hostabort = ByteBuffer.allocateDirect(3)
                            .put(Code.FTPJ16_COM_HOST_ABORT_ANSWER.tob())
                            .put((byte)(abortHostSide?1:0));
                            
                            if (0 != (libusbResult=LibUsb.bulkTransfer(
                                cp.getDeviceHandle(),
                                spec.getCommandBulkOutEndPoint(),//the out endpoint of the main interface
                                hostabort,
                                IntBuffer.allocate(1),
                                timeout)
                            )) {
                                errorCode = 20;
                                errorMsg = "Bulk error, could not send FTPJ16Out Host Abort command";
                                log.error("Error Code {}, {}, libusb res {}", errorCode, errorMsg, libusbResult);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            ftstate = FT_States.PARSE_MAIN_RESPONSE;
                            break;
                            
                        }
                        // Device busy: the host waits 400 ms and then asks the device to repeat
                        // its main response, which may be busy again, so this can loop.
                        case STALLING: {
                            log.debug("stalling");
                            try {
                                // An interrupt during this sleep is kept so that a later abort
                                // question still sees it.
                                Thread.sleep(400);
                            } catch (InterruptedException ex) {
                                //interrupt flag is restored, the transfer continues until asked
                                Thread.currentThread().interrupt();
                            }
                            
                            //send REQUEST FRAME ACK
                            ByteBuffer requestFrameAck = ByteBuffer.allocateDirect(2).put(Code.FTPJ16_COM_REQUEST_FRAME_ACK.tob());
                            
                            // The two-byte command 3104 carries no argument and only requests a
                            // fresh main response.
                            if (0 != (libusbResult=LibUsb.bulkTransfer(
                                cp.getDeviceHandle(),
                                spec.getCommandBulkOutEndPoint(),//the out endpoint of the main interface
                                requestFrameAck,
                                IntBuffer.allocate(1),
                                timeout)
                            )) {
                                errorCode = 21;
                                errorMsg = "Bulk error, could not send FTPJ16Out Request Main Response command after stalling";
                                log.error("Error Code {}, {}, libusb res {}", errorCode, errorMsg, libusbResult);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            ftstate = FT_States.PARSE_MAIN_RESPONSE;
                            break;
                        }    
                        // Sends the buffer as left by the last frame again without reading the
                        // file, so the channel position does not move.
                        case RESEND: {
                            if (0 != (libusbResult=LibUsb.bulkTransfer(
                                    cp.getDeviceHandle(),
                                    spec.getCommandBulkOutEndPoint(),//the out endpoint of the main interface
                                    bb,
                                    IntBuffer.allocate(1),
                                    timeout))
                            ) {
                                errorCode = 22;
                                errorMsg = "bulk transfer error while trying to resend file frame frame";
                                log.error("Error Code {}, {}, libusb res {}", errorCode, errorMsg, libusbResult);
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            ftstate = FT_States.PARSE_MAIN_RESPONSE;
                            break; 
                        }
                        case FINISH:
                            // Reached only through argument 5 after the end-of-file check
                            // succeeded.
                            result = TransferResult.SUCCESS;
                            log.info("File transfer success");
                            ftRunning = false;
                            break;
                        case ABORT:
                            // abortHostSide holds the host's last answer to an abort question, so
                            // an abort after a host answer of 1 returns HOST_ABORTED while any
                            // other abort throws code 79.
                            if (abortHostSide) {
                                ftRunning = false;
                                result = TransferResult.HOST_ABORTED;
                                log.warn("Host side file transfer abort. Frames sent sofar: {}/{}", nrFramesSent, totalFrames);
                            } else {
                                log.error("Device side file transfer abort. Frames sent sofar: {}/{}", nrFramesSent, totalFrames);
                                errorCode = 79;
                                errorMsg = "Device side file transfer abort";
                                throw new USBV_Exception(errorCode, errorMsg);
                            }
                            break;
                    }
                }
            }
        } catch (IOException ex) {
            // Opening or closing the file, and the end-of-file read on completion, map to code 11
            // with the cause kept.
            throw new USBV_Exception(11, "File access error", ex);
        }
        return result;
    }

    /**
     * Protocol-specific codes, packed two bytes lowest first in the same way as FTP_GLOBAL_CODE.
     */
    private static enum Code {
        /**
         * FTPJ16_COM_HOST_ABORT_ANSWER is sent as an answer by the host
         * after the device asked if the file transfer should abort.
         */
        FTPJ16_COM_HOST_ABORT_ANSWER                     (3105),
        /**
         * FTPJ16_COM_INIT instructs the device to be ready to receive
         * file with len bytes.
         */
        FTPJ16_COM_INIT                                  (3100),
        /**
         * FTPJ16_COM_REQUEST_FRAME_ACK is sent by the host
         * after the device has signaled a stalling, following a short waiting time.
         */
        FTPJ16_COM_REQUEST_FRAME_ACK                     (3104),
        /**
         * FTPJ16_SIG_MAIN_RESPONSE is received from the device as a main answer
         * to FTP frame data.
         */
        FTPJ16_SIG_MAIN_RESPONSE                         (3103),
        FTPJ16_SIG_OPERATION_SUCCESSFUL                  (3101),
        ;
        
        private final byte[] b = new byte[2];
        
        // two byte code, little endian
        private Code (int i) {
            // For example 3100 is 0x0C1C and is stored as {0x1C, 0x0C}.
            b[0] = (byte)(0xFF & i);
            b[1] = (byte)(0xFF & (i >> 8));
        }

        public byte[] tob () {
            return b;
        }
        
        public boolean unpackAndCheck (ByteBuffer bb) {
            byte[] d = new byte[2];
            bb.get(d);
            return Arrays.equals(d, b);
        }
    }
    
    /**
     * Lowest byte first, for example 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; negative values
     * keep their two's-complement bytes.
     */
    private byte [] intToint32LittleEndian (int i) {
        byte [] r = new byte[4];
        r[3] = (byte) (0xFF & (i >> 24));
        r[2] = (byte) (0xFF & (i >> 16));
        r[1] = (byte) (0xFF & (i >> 8));
        r[0] = (byte) (0xFF & i);
        return r;
    }
}
