/*
 * Base for binary printer commands, each of which renders itself to a ByteBuffer and states the
 * answer length it expects, with static helpers that encode numbers as 4-byte little-endian
 * integers.
 */
package ch.dalsavex.central.comm.nio;

import ch.dalsavex.comm.commands.Command;

import java.nio.ByteBuffer;

public abstract class CommandBin implements Command
{
    public abstract ByteBuffer toBytes();
    public abstract int getExpectedSignalLength();

    /**
     * Converts millimetres to micrometres before rounding, so 1.5 mm becomes 1500 and is sent as
     * DC 05 00 00. mm must not be null because it is unboxed.
     */
    public static byte[] doubleMMToInt32LittleEndianUM(Double mm)
    {
        return doubleToInt32LittleEndian(mm * 1000);
    }

    public static byte[] doubleToInt32LittleEndian(double d)
    {
        byte[] r = new byte[4];
        
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. Only the low 32 bits of
        // the rounded value reach the array.
        d = Math.round(d);

        long l = (long)d;
        r[3] = (byte) ((l >> 24) & 0xFF);
        r[2] = (byte) ((l >> 16) & 0xFF);
        r[1] = (byte) ((l >> 8) & 0xFF);
        r[0] = (byte) (l & 0xFF);

        return r;
    }

    public static byte[] floatToInt32LittleEndian(float f)
    {
        byte[] r = new byte[4];

        f = Math.round(f);
        
        int l = (int)f;
        r[3] = (byte)( (l >> 24) & 0xFF);
        r[2] = (byte)( (l >> 16) & 0xFF);
        r[1] = (byte)( (l >> 8) & 0xFF);
        r[0] = (byte)( (l & 0xFF));

        return r;
    }

    public static byte[] floatMMToInt32LittleEndianUM(float mm)
    {
        return floatToInt32LittleEndian(mm * 1000);
    }

    public static byte[] intToint32LittleEndian(int i)
    {
        byte[] r = new byte[4];

        r[3] = (byte)( (i >> 24) & 0xFF);
        r[2] = (byte)( (i >> 16) & 0xFF);
        r[1] = (byte)( (i >> 8) & 0xFF);
        r[0] = (byte)( (i & 0xFF));

        return r;
    }
}
