/*
 * Builds a code-only print-status request and pairs it with a PrintStatusKit reply whose length is
 * fixed at 15 bytes.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.RequestPrintStatus;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.PrintStatusKit;

import java.nio.ByteBuffer;

public class RequestPrintStatusKit extends CommandBin implements RequestPrintStatus {

	@Override
	public ByteBuffer toBytes() {
		// Sized for the packet code alone; no payload follows it.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);

		bufferOut.put(KitPacketCode.COM_REQUESTPRINTSTATUS.tob());
		return bufferOut;
	}

	@Override
	public PrintStatusKit expectedSignal() {
		return new PrintStatusKit();
	}

	@Override
	public int getExpectedSignalLength() {
		// Read size in bytes for the PrintStatusKit reply.
		return 15;
	}

	@Override
	public String getName() {
		return RequestPrintStatusKit.class.getSimpleName();
	}

}
