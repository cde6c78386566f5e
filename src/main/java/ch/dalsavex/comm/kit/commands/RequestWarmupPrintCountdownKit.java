/*
 * Builds a code-only request for the warmup and print countdown and expects a
 * WarmupPrintCountdownKit reply.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.WarmupPrintCountdownKit;

import java.nio.ByteBuffer;

public class RequestWarmupPrintCountdownKit extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		// Two bytes, holding only the packet code with no payload after it.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);

		bufferOut.put(KitPacketCode.COM_REQUEST_PRINTWarmupCountdown.tob());
		return bufferOut;
	}

	@Override
	public WarmupPrintCountdownKit expectedSignal() {
		return new WarmupPrintCountdownKit();
	}

	@Override
	public int getExpectedSignalLength() {
		// Fixed reply length in bytes for WarmupPrintCountdownKit.
		return 7;
	}

	@Override
	public String getName() {
		return RequestWarmupPrintCountdownKit.class.getSimpleName();
	}

}
