/*
 * Decodes an error frame from a byte buffer. The frame is a two-byte code checked against
 * SIG_ERRORFRAME, then one unsigned count byte, then that many four-byte values passed to the
 * inherited int32LittleEndianToInt helper. A successful fromBytes call sets the errors array, its
 * comma-joined text and the hasErrors flag together.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorFrame extends SignalBin {

    private final static Logger log = LoggerFactory.getLogger(ErrorFrame.class);

    public static final int SIGNAL_LENGTH = 8 * 64;

    private int[] errors;
    private String errorsStr;

    private boolean hasErrors = false;

    public boolean fromBytes(ByteBuffer toParse) {
        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_ERRORFRAME.tob()))
                return false;

            byte nrErrorsB = toParse.get();
            // Masking with 0xFF reads the count as unsigned, so a byte of 0xFF gives 255 rather
            // than -1, and the zero branch below is taken only for a count of exactly 0.
            final int nrErrors = nrErrorsB & 0xFF;
            if (nrErrors <= 0) {
                hasErrors = false;
                errors = null;
                errorsStr = null;
            } else {
                hasErrors = true;
                errors = new int[nrErrors];
                StringBuilder sb = new StringBuilder(3 * 4 * nrErrors);
                for (int i=0; i<nrErrors; i++) {
                    byte[] warningB = new byte[4];
                    toParse.get(warningB);
                    errors[i] = int32LittleEndianToInt(warningB);
                    sb.append(errors[i]);
                    // Entries 5, 12, 7 yield "5, 12, 7"; no separator follows the last one.
                    if (i<nrErrors-1) sb.append(", ");
                }
                errorsStr = sb.toString();
            }
            return true;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return ErrorFrame.class.getSimpleName();
    }

    /**
     * Returns true if the error frame has at least one error.
     */
    public boolean hasErrors() {
        return hasErrors;
    }

    /**
     * The errors currently set or null if none has been parsed.
     */
    public int[] errors() {
        return errors;
    }

    public String errorsString() {
        return errorsStr;
    }
}
