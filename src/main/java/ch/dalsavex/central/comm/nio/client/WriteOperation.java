/*
 * Contract for sending bytes to one printer with no answer returned. Failures surface as
 * TransmitionException.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import java.nio.ByteBuffer;

public interface WriteOperation
{
    void sendNow(ByteBuffer toSend, Printer target) throws TransmitionException;
}
