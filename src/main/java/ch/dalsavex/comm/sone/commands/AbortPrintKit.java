/*
 * Builds the abort-print packet, which is only the two COM_ABORTPRINT code bytes, and tells the
 * sender to expect an OperationSuccessfulKit reply of that signal's fixed length.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.AbortPrint;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class AbortPrintKit extends CommandBin implements AbortPrint {

	@Override
	public ByteBuffer toBytes() {
		// The buffer comes back with its position at the end, so a reader has to flip it first.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);
		bufferOut.put(S1PacketCode.COM_ABORTPRINT.tob());
		return bufferOut;
	}


	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return AbortPrintKit.class.getSimpleName();
	}


	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
}
