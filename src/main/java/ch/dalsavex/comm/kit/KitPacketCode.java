/*
 * Maps each Kit command and signal to its two-byte wire code and back. The constructor splits the
 * integer into the bytes stored on each constant. The methods tob, equals and
 * createCodeOnlyByteBuffer expose those bytes, and parseByte finds the constant whose bytes match.
 * Several constants share a code, for example 0x11 and 0x12, so parsing such bytes gives the one
 * declared first.
 */
package ch.dalsavex.comm.kit;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Arrays;

/* Each code is stored as two bytes, low byte first. */
public enum KitPacketCode {

    /* Binary Communication Commands */
    COM_GO(0x01),
    COM_JUMP(0x02),
    COM_REQUESTPROGRESS(0x07),
    COM_REQUESTTEMPERATURES(0x08),
    COM_REQUESTSINGLEPOWDERSURFACETEMP(0x10),
    COM_REQUESTSINGLECHAMBERTEMP(0x11),
    COM_REQUESTSINGLEIRTEMP(0x1A),

    COM_MOVEPOWDERRESERVOIRPLATFORM(0x18),
    COM_MOVEPOWDERPRINTPLATFORM(0x19),
    COM_MAKELAYER(0x1B),
    COM_WARMUPMODE(0x23),

    COM_GENERALLASERSPEED(0x17),
    COM_TARGET_POWDERSURFACE_WARMUP(0x2C),
    COM_TARGET_POWDERSURFACE_PRINT(0x2E),
    COM_TARGET_CHAMBER_WARMUP(0x2F),
    COM_TARGET_CHAMBER_PRINT(0x31),
    /**
     * Shares 0x11 with COM_REQUESTSINGLECHAMBERTEMP, declared earlier, so parseByte never returns
     * this constant; the same holds for the next line and 0x10.
     */
    COM_REQUESTCHAMBERTEMP(0x11),
    COM_REQUESTPOWDERSURFACETEMP(0x10),

    COM_ABORTPRINT(0x0F),
    COM_STARTPRINT(0x0E),
    COM_INITSYSTEM(0x1E),
    COM_REQUESTPRINTSTATUS(0x15),
    COM_REQUESTGENERALPRINTERSTATE(0x13),
    COM_TESTPATTERN(0x06),

    COM_REQUESTPRINTERID(0x05),

    COM_CONNECTIONESTABLISHED(0x34),
    
    COM_STOPSINTERING_GOCOOLDOWN(0x37),
    COM_FORCESTART_SURFACE_WARMUP(0x36),
    COM_FORCESTART_SINTERING(0x35),
    COM_EXITCALIBRATION(0x38),
    
    COM_REQUEST_LIVEPARAMETERS1(0x39),
    COM_REQUEST_SCALINGPARAMETERS1(0x3C),
    COM_SET_SCALINGPARAMETERS1(0x3D),
    COM_SET_TARGETTEMPERATURES1(0x3E),
    COM_REQUEST_PRINTWarmupCountdown(0x40),
    
    COM_GO_POWDERPREPARATION(0x41), 
    COM_EXIT_POWDERPREPARATION(0x42), 
    COM_REQUEST_ERRORFRAME(0x43), 
    COM_REQUEST_WARNINGFRAME(0x44), 
    
    COM_SETLASERSPEED_COUNTOUR(0x47), 
    COM_GOS_INFILL_FOLLOW(0x48), 
    COM_GOS_CONTOUR_FOLLOW(0x49), 
    COM_FREEZE_ALL_MOTOR_FUNCTIONS(0x4A), 
    
    /* Signals */
    SIG_PROGRESS(0x12),
    /**
     * 0x08 is also COM_REQUESTTEMPERATURES, which is declared first and so is the constant
     * parseByte returns.
     */
    SIG_OPERATIONSUCCESSFUL(0x08),

    SIG_UNKNOWN_COMMAND(0x0C),
    /* Common Signals */
    SIG_SINGLETEMPERATURE(0x12),
    SIG_PRINTSTATUS(0x16),
    
    SIG_LIVEPARAMETERS1(0x3A),
    SIG_SCALINGPARAMETERS1(0x3B),
    SIG_WARMUPPrintCountdown(0x3F),
    SIG_WARNINGFRAME(0x46),
    SIG_ERRORFRAME(0x45),
    SIG_GENERALPRINTERSTATE(0x14);

    private final int code;
    private final byte[] bytes = new byte[2];

    private KitPacketCode(int i) {
        code = i;
        // For example, 0x4A gives {0x4A, 0x00}; every code here is below 0x100, so the high byte
        // is 0.
        bytes[0] = (byte) (0xFF & i);
        bytes[1] = (byte) (0xFF & (i >> 8));
    }

    public byte[] tob() {
        return bytes;
    }

    /**
     * An overload taking raw bytes, not an override of Object.equals; a null argument gives false.
     */
    public boolean equals(byte[] _bytes) {
        return Arrays.equals(bytes, _bytes);
    }

    public static KitPacketCode parseByte(byte[] h) throws ParseException {
        if (h.length != 2) {
            throw new IllegalArgumentException("Expected 2 bytes, received " + h.length + " bytes.");
        }
        for (KitPacketCode u : KitPacketCode.values()) {
            if (Arrays.equals(u.tob(), h)) {
                return u;
            }
        }
        // The unmatched code, rebuilt low byte first, travels as the error offset: bytes {0x4B,
        // 0x00} report 75.
        throw new ParseException("Did not recognize byte", (h[0] & 0xFF) | ((h[1] & 0xFF) << 8));
    }

    public ByteBuffer createCodeOnlyByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(Short.BYTES); // TODO assuming 2 byte for enum
        // The put leaves the position at 2, so the buffer must be flipped or rewound before it is
        // read or written out.
        buffer.put(tob());
        return buffer;
    }
}
