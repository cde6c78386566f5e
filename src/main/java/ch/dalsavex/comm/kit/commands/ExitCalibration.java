/*
 * Payload-free command built from its packet code alone, expecting an operation-successful signal
 * of OperationSuccessfulKit.LENGTH bytes in reply.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ExitCalibration extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		// No state is involved, so every call yields the same code-only packet.
		return KitPacketCode.COM_EXITCALIBRATION.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return ExitCalibration.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
}
