/*
 * Decodes a three-byte operation result: the SIG_OPERATIONSUCCESSFUL code followed by one status
 * byte, which getSuccess exposes.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class OperationSuccessfulKit extends SignalBin implements OperationSuccessful {

    public static int LENGTH = 3;

    private boolean success = false;

    public boolean fromBytes(final ByteBuffer toParse) {

        try {
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_OPERATIONSUCCESSFUL.tob()))
                return false;

            // Only a byte of exactly 1 counts as success; 0, 2 or 0xFF all give false.
            success = 1 == toParse.get();

        } catch (BufferUnderflowException e) {
            return false;
        }
        // Reached only when the code matched and the status byte was read; a mismatch or underflow
        // returns false earlier.
        return true;
    }

    public boolean getSuccess() {
        return success;
    }

    @Override
    public String getName() {
        return OperationSuccessfulKit.class.getSimpleName();
    }
}
