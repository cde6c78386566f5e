/*
 * Contract for sending bytes to a printer and receiving the answer into caller-supplied buffers,
 * which the handshaker then reads.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface WriteReadOperation
{
    void sendNow(ByteBuffer toSend, int expectedAnswerLength, Printer targetDevice, ByteBuffer dataIn, IntBuffer actualDataInLength) throws TransmitionException;
}
