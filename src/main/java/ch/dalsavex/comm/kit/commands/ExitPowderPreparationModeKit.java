/*
 * Command with no payload: its packet is just the code, and the reply is expected to be an
 * operation-successful signal.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ExitPowderPreparationModeKit extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		// Every call yields the same code-only packet, because the class has no fields.
		return KitPacketCode.COM_EXIT_POWDERPREPARATION.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return ExitPowderPreparationModeKit.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
}
