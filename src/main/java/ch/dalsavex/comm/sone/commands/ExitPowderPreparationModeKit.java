/*
 * Builds the two-byte COM_EXIT_POWDERPREPARATION packet with no payload. The expected reply is an
 * OperationSuccessfulKit of that signal's fixed length.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ExitPowderPreparationModeKit extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		// A fresh two-byte buffer per call, left with its position at the end for the reader to
		// flip.
		return S1PacketCode.COM_EXIT_POWDERPREPARATION.createCodeOnlyByteBuffer();
	}

	public OperationSuccessfulKit expectedOperationSuccessfulSignal() {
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

	@Override
	public Signal expectedSignal() {
		return expectedOperationSuccessfulSignal();
	}
}
