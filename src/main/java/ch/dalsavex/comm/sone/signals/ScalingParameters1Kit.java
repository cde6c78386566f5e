/*
 * Decodes the first scaling-parameters signal. After the SIG_SCALINGPARAMETERS1 code come three
 * four-byte values for x, y and z, each divided by 10000, giving a LENGTH of 14. The values stay
 * zero until fromBytes succeeds.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ScalingParameters1Kit extends SignalBin {

    public static final int LENGTH = 14;
    
    private double x = 0;

    private double y = 0;

    private double z = 0;

    public ScalingParameters1Kit() {
    }

    public boolean fromBytes(ByteBuffer toParse) {
        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_SCALINGPARAMETERS1.tob()))
                return false;

            byte[] chamberW = new byte[4];
            toParse.get(chamberW);
            // The 10000 divisor gives four decimal places, so a raw 10025 becomes 1.0025. The
            // local array names carry no meaning; read order alone assigns x, then y, then z.
            x = int32LittleEndianToDouble(chamberW) / 10000;

            byte[] surfaceW = new byte[4];
            toParse.get(surfaceW);
            y = int32LittleEndianToDouble(surfaceW) / 10000;

            byte[] chamberP= new byte[4];
            toParse.get(chamberP);
            z = int32LittleEndianToDouble(chamberP) / 10000;
            return true;
        } catch (BufferUnderflowException e) {
            // TODO logging
            return false;
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String getName() {
    	return ScalingParameters1Kit.class.getSimpleName();
    }
    
}
