/*
 * Shared pieces for USB file transfers: a lookup from a protocol code byte to an outbound transfer
 * implementation, a holder pairing a file with its type, a mapping from file type to a wire byte,
 * two-byte message codes, and the interface that outbound protocols implement. provideOutProtocol
 * builds a USBV_FTPJ16Out and returns it only when that object's code equals the requested byte.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.comm.ConnectedPrinter.TransferControl.TransferResult;
import ch.dalsavex.comm.FileType;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * USBV_FTP contains definitions for messages
 * that go over the wire.
 */
public final  class USBV_FTP { //File Transfer Mechanism support for usb hosts
    
    /**
     * Throwing here stops instantiation even through reflection, so the class is used only through
     * its static members.
     */
    private USBV_FTP() {
        throw new AssertionError();
    }
    
    /**
     * Returns the out protocol matching the given code, or null if none matches.
     */
    public static FTP_FileOut provideOutProtocol (byte protocolCode) {
        // A new instance is built on each call, so no state is shared between transfers; code 1
        // selects it and any other byte yields null.
        USBV_FTPJ16Out ftpJ16Out = new USBV_FTPJ16Out();
        if (ftpJ16Out.getProtocolCode() == protocolCode) {
            return ftpJ16Out;
        }
        return null;
    }
    
    public static final class IOFile {
        private final    File                    file;
        private final    FileType                type;
        private          TransferResult          result = TransferResult.FAILURE;

        
        public IOFile (File file, FileType type) {
            this.file = file;
            this.type = type;
        }
        
        public File getFile() {
            return file;
        }
        
        public FileType getType() {
            return type;
        }
    }

    /**
     * PRINT_FILE maps to 1, CALIBRATION_FILE to 2 and every other type to 0; the byte travels in
     * the transfer init command, and a null argument throws NullPointerException from the enum
     * switch.
     */
    public static byte mapFileType(FileType fileType) {
        switch (fileType) {
            case PRINT_FILE:
                return (byte) 1;
            case CALIBRATION_FILE:
                return (byte) 2;
            default:
                return (byte) 0;
        }
    }
    
    public enum FTP_GLOBAL_CODE {
        FTP_COM_REQUEST_FILE_TRANSFER           (3000),
        FTP_SIG_REQUEST_FILE_TRANSFER_ANSWER    (3001)
        ;
        
        private final byte[] b = new byte[2];
        
        // two byte code, little endian
        private FTP_GLOBAL_CODE (int i) {
            // Lowest byte first, for example 3000 is 0x0BB8 and is stored as {0xB8, 0x0B}.
            b[0] = (byte)(0xFF & i);
            b[1] = (byte)(0xFF & (i >> 8));
        }

        /**
         * The internal array itself is returned, so callers must not write into it or every later
         * use of the code would change.
         */
        public byte[] tob () {
            return b;
        }
        
        /**
         * Consumes two bytes from the buffer's current position, advancing it, and compares them
         * with this code; fewer than two remaining bytes throws BufferUnderflowException.
         */
        public boolean unpackAndCheck (ByteBuffer bb) {
            byte[] d = new byte[2];
            bb.get(d);
            return Arrays.equals(d, b);
        }
        
    }
    
    public static interface FTP_FileOut {
        public TransferResult transferOut (ConnectedPrinterUSBV cp, IOFile out, USBV_TransferControl transferControl, long timeout) throws USBV_Exception;
        public byte getProtocolCode ();
    }
    
}
