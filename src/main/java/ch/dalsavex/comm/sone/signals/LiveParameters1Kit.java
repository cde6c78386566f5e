/*
 * Decodes the first live-parameters signal. After the SIG_LIVEPARAMETERS1 code, five four-byte
 * values are read in a fixed order: chamber warmup, surface warmup, chamber print, surface print
 * and laser speed, each divided by 1000. LENGTH of 22 is the 2 code bytes plus 5 times 4 value
 * bytes. The getters return the stored values, which stay zero until a parse succeeds.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LiveParameters1Kit extends SignalBin {

    public static final int LENGTH = 22;
    
    private double chamberWarmup = 0;

    private double surfaceWarmup = 0;

    private double chamberPrint = 0;

    private double surfacePrint = 0;

    private double laserSpeed= 0;

    public LiveParameters1Kit() {
    }

    public boolean fromBytes(ByteBuffer toParse) {
        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_LIVEPARAMETERS1.tob()))
                return false;

            byte[] chamberW = new byte[4];
            toParse.get(chamberW);
            // The 1000 divisor turns a raw 185500 into 185.5, and every field here uses the same
            // scale.
            chamberWarmup = int32LittleEndianToDouble(chamberW) / 1000;

            byte[] surfaceW = new byte[4];
            toParse.get(surfaceW);
            surfaceWarmup = int32LittleEndianToDouble(surfaceW) / 1000;

            byte[] chamberP= new byte[4];
            toParse.get(chamberP);
            chamberPrint = int32LittleEndianToDouble(chamberP) / 1000;

            byte[] surfaceP= new byte[4];
            toParse.get(surfaceP);
            surfacePrint = int32LittleEndianToDouble(surfaceP) / 1000;

            // Laser speed is the last field, so a buffer with only 18 bytes remaining fails here
            // after the four target values have already been replaced.
            byte[] laserspeedB = new byte[4];
            toParse.get(laserspeedB);
            laserSpeed = int32LittleEndianToDouble(laserspeedB) / 1000;

            return true;
        } catch (BufferUnderflowException e) {
            // TODO logging
            return false;
        }
    }

    public double getChamberWarmupTarget() {
        return chamberWarmup;
    }

    public double getSurfaceWarmupTarget() {
        return surfaceWarmup;
    }

    public double getChamberPrintTarget() {
        return chamberPrint;
    }

    public double getSurfacePrintTarget() {
        return surfacePrint;
    }

    public double getLaserspeed() {
        return laserSpeed;
    }

    @Override
    public String getName() {
        return LiveParameters1Kit.class.getSimpleName();
    }

}
