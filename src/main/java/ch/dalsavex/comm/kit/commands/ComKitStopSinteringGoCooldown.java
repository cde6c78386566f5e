/*
 * Payload-free command: the packet holds only its code, and the reply is expected to be an
 * operation-successful signal of OperationSuccessfulKit.LENGTH bytes.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ComKitStopSinteringGoCooldown extends CommandBin {

	public ComKitStopSinteringGoCooldown() {

	}

	@Override
	public ByteBuffer toBytes() {
		// Comes straight from the packet-code helper; there are no fields to set first.
		return KitPacketCode.COM_STOPSINTERING_GOCOOLDOWN.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return ComKitStopSinteringGoCooldown.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
}
