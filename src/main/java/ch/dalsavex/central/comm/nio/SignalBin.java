/*
 * Base for binary signals that are parsed from incoming bytes and remember the command that
 * requested them, with static helpers that decode 4-byte little-endian integers.
 */
package ch.dalsavex.central.comm.nio;

import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.signals.Signal;

import java.nio.ByteBuffer;

public abstract class SignalBin implements Signal
{
    /**
     * Stays null until setCommandThatRequestedThisSignal pairs the signal with its request.
     */
    private Command answerTo;

    @Override
    public Command getCommandThatRequestedThisSignal()
    {
        return answerTo;
    }

    public void setCommandThatRequestedThisSignal(Command c)
    {
        this.answerTo = c;
    }

    /**
     * construct a signal class from incoming bytes
     * @param b the incoming bytes
     * @return true if the construction was successful
     */
    public abstract boolean fromBytes(ByteBuffer b);
        
    public static double int32LittleEndianToDouble(byte[] b)
    {
        return (double)int32LittleEndianToLong(b);
    }

    public static long int32LittleEndianToLong(byte[] b)
    {
        if(b.length != 4)
        {
            throw new IllegalArgumentException("Expected array length 4, got array with length " + b.length);
        }

        // The bytes are combined in int arithmetic before widening to long, so a top byte of 0x80
        // or more gives a negative result: 00 00 00 80 yields -2147483648, not 2147483648.
        return  (b[0] & 0xFF) |
                ((b[1] << 8) & 0xFF00) |
                ((b[2] << 16) & 0xFF0000) |
                ((b[3] << 24) & 0xFF000000);
    }

    public static int int32LittleEndianToInt(byte[] b)
    {
        return (int)int32LittleEndianToLong(b);
    }
}
