/*
 * Code-only command whose reply is expected to be an operation-successful signal of
 * OperationSuccessfulKit.LENGTH bytes.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ForceStartSinteringKit extends CommandBin {

	public ForceStartSinteringKit() {
		super();
	}

	@Override
	public ByteBuffer toBytes() {
		// The packet holds nothing beyond the code, so there are no setters to call before
		// sending.
		return KitPacketCode.COM_FORCESTART_SINTERING.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return ForceStartSinteringKit.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
}
