/*
 * Decodes a 15-byte print status signal: the SIG_PRINTSTATUS code, one printing flag byte, then
 * current layer, elapsed time and percentage complete as four-byte integers in that order. The
 * stored values back the PrintStatus getters. When the code does not match, false is returned
 * before any field is touched, so the previous parse's values remain.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.signals.PrintStatus;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PrintStatusKit extends SignalBin implements PrintStatus {

    public static final int LENGTH = 15;

    private boolean printing = false;

    private int currentLayer = 0;

    private int elapsedTime = 0;

    private int percentageComplete = 0;

    public boolean fromBytes(ByteBuffer toParse) {

        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_PRINTSTATUS.tob()))
                return false;

            byte printingByte = toParse.get();
            // Printing is true only for a byte of exactly 1; any other value, including 2, reads
            // as not printing.
            printing = 1 == printingByte;

            byte[] currentLayerByte = new byte[4];
            toParse.get(currentLayerByte);
            currentLayer = int32LittleEndianToInt(currentLayerByte);

            byte[] elapsedTimeByte = new byte[4];
            toParse.get(elapsedTimeByte);
            elapsedTime = int32LittleEndianToInt(elapsedTimeByte);

            byte[] percentageByte = new byte[4];
            toParse.get(percentageByte);
            // The percentage is stored as the raw integer with no scaling or range check, so a
            // value such as 150 passes through unchanged.
            percentageComplete = int32LittleEndianToInt(percentageByte);

            return true;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }

    public boolean isPrinting() {
        return printing;
    }

    public int getCurrentLayer() {
        return currentLayer;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public int getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getName() {
        return PrintStatusKit.class.getSimpleName();
    }
}
