/*
 * Decodes a six-byte single temperature signal: the SIG_SINGLETEMPERATURE code followed by one
 * four-byte value, which is stored divided by 1000 and returned by getTemperature.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.signals.SingleTemperature;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SingleTemperatureKit extends SignalBin implements SingleTemperature {

    public static final int LENGTH = 6;
    
    private double temperature = 0;

    public SingleTemperatureKit() {
    }

    public boolean fromBytes(ByteBuffer toParse) {
        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_SINGLETEMPERATURE.tob()))
                return false;

            byte[] temp= new byte[4];
            toParse.get(temp);
            // A raw 215250 becomes 215.25. The previous reading is replaced only after all four
            // bytes were read, so an underflow leaves it untouched.
            temperature = int32LittleEndianToDouble(temp) / 1000;

            return true;
        } catch (BufferUnderflowException e) {
            // TODO logging
            return false;
        }
    }

    public double getTemperature() {
		return temperature;
	}

    @Override
    public String getName() {
        return SingleTemperatureKit.class.getSimpleName();
    }
    
}
