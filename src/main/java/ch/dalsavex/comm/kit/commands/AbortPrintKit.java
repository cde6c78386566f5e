/*
 * Abort command whose packet carries only its code and which expects an operation-successful
 * reply.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.AbortPrint;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class AbortPrintKit extends CommandBin implements AbortPrint {
	@Override
	public ByteBuffer toBytes() {
		// Returned without a flip and positioned after the code, so the sender must flip it before
		// writing.
		ByteBuffer bb_out = ByteBuffer.allocateDirect(2);
		bb_out.put(KitPacketCode.COM_ABORTPRINT.tob());
		return bb_out;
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
