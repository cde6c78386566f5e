/*
 * Decodes a warning frame: the SIG_WARNINGFRAME code, an unsigned count byte and that many
 * four-byte integers, kept both as an array and as one comma-separated string. A count of zero
 * sets the array and string to null and the flag to false, so callers must test hasWarnings or
 * check for null before reading. fromBytes sets all three fields, and the accessors only report
 * them.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarningFrame extends SignalBin {

    private final static Logger log = LoggerFactory.getLogger(WarningFrame.class);

    public static final int SIGNAL_LENGTH = 8 * 64;

    private int[] warnings;
    private String warningsStr;

    private boolean hasWarnings = false;

    public boolean fromBytes(ByteBuffer toParse) {
        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_WARNINGFRAME.tob()))
                return false;

            byte nrWarningsB = toParse.get();
            // The 0xFF mask reads the count as unsigned, so at most 255 warnings are read, and a
            // 0x80 byte means 128 rather than -128.
            final int nrWarnings = nrWarningsB & 0xFF;
            if (nrWarnings <= 0) {
                hasWarnings = false;
                warnings = null;
                warningsStr = null;
            } else {
                hasWarnings = true;
                warnings = new int[nrWarnings];
                StringBuilder sb = new StringBuilder(3*4*nrWarnings);
                for (int i=0; i<nrWarnings; i++) {
                    byte[] warningB = new byte[4];
                    toParse.get(warningB);
                    warnings[i] = int32LittleEndianToInt(warningB);
                    sb.append(warnings[i]);
                    // With values 3 and 9 the string becomes "3, 9": a separator follows every
                    // entry except the last.
                    if (i<nrWarnings-1) sb.append(", ");
                }
                warningsStr = sb.toString();
            }
            return true;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return WarningFrame.class.getSimpleName();
    }

    /**
     * Returns true if the warning frame has at least one warning.
     */
    public boolean hasWarnings() {
        return hasWarnings;
    }

    /**
     * The warnings currently set or null if none has been parsed.
     */
    public int[] warnings() {
        return warnings;
    }

    public String warningsString() {
        return warningsStr;
    }
}
