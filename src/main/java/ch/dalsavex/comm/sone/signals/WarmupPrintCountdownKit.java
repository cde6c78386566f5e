/*
 * Decodes a seven-byte countdown signal: the SIG_WARMUPPrintCountdown code, an enable byte and a
 * four-byte seconds count. From the last parse, getCountdownValid reports the flag and
 * getTotalseconds reports the count.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class WarmupPrintCountdownKit extends SignalBin {

    public static final int LENGTH = 7;

    private boolean enabled = false;
    
    private int secs = 0;
    
    public boolean fromBytes(ByteBuffer toParse) {

        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_WARMUPPrintCountdown.tob()))
                return false;

            // Only a byte of exactly 1 enables the countdown; any other value leaves it marked
            // invalid.
            enabled = 1 == toParse.get();

            byte[] secondsB = new byte[4];
            toParse.get(secondsB);
            secs = int32LittleEndianToInt(secondsB);
            
        } catch (BufferUnderflowException e) {
            return false;
        }
        // True is returned only after both the flag and the seconds were read.
        return true;
    }

    public int getTotalseconds() {
        return secs;
    }

    public boolean getCountdownValid() {
        return enabled;
    }

    @Override
    public String getName() {
        return WarmupPrintCountdownKit.class.getSimpleName();
    }
}
