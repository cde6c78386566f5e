/*
 * Asks for the warm-up print countdown with a packet that holds only its code, and expects a
 * seven-byte reply read by a new WarmupPrintCountdownKit.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.WarmupPrintCountdownKit;

import java.nio.ByteBuffer;

public class RequestWarmupPrintCountdownKit extends CommandBin {

	@Override
	public ByteBuffer toBytes() {

		// Two bytes for the code; the request carries no parameters.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1);

		bufferOut.put(S1PacketCode.COM_REQUEST_PRINTWarmupCountdown.tob());

		return bufferOut;
	}

	@Override
	public WarmupPrintCountdownKit expectedSignal() {
		return new WarmupPrintCountdownKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return 7;
	}
	
	@Override
	public String getName() {
		return RequestWarmupPrintCountdownKit.class.getSimpleName();
	}
}
