/*
 * Requests the print status with a packet that holds only its code, and expects a 15-byte reply
 * read by a new PrintStatusKit.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.RequestPrintStatus;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.PrintStatusKit;

import java.nio.ByteBuffer;

public class RequestPrintStatusKit extends CommandBin implements RequestPrintStatus {

	@Override
	public ByteBuffer toBytes() {
		
		// Sized for the code only; toBytes writes nothing after it.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1);
		
		bufferOut.put(S1PacketCode.COM_REQUESTPRINTSTATUS.tob());
		
		return bufferOut;
	}

	@Override
	public PrintStatusKit expectedSignal() {
		return new PrintStatusKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return 15;
	}

	@Override
	public String getName() {
		return RequestPrintStatusKit.class.getSimpleName();
	}
}
