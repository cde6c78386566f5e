/*
 * Sends a packet made of the code alone, built by createCodeOnlyByteBuffer, and expects an
 * OperationSuccessfulKit reply; with no fields, each instance produces the same bytes.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * Stops every motor of the printer; code only, no payload.
 */
public class StopPlatformMovementS1 extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		// Nothing needs to be set before calling, unlike the commands that carry a value.
		return S1PacketCode.COM_FREEZE_ALL_MOTOR_FUNCTIONS.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	@Override
	public String getName() {
		return StopPlatformMovementS1.class.getSimpleName();
	}
}
