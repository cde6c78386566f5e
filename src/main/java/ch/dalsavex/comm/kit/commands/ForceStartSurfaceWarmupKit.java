/*
 * Code-only command whose reply is expected to be an operation-successful signal of
 * OperationSuccessfulKit.LENGTH bytes.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ForceStartSurfaceWarmupKit extends CommandBin {

	public ForceStartSurfaceWarmupKit() {
		super();
	}

	@Override
	public ByteBuffer toBytes() {
		// No payload follows the code, so the command needs no setup before toBytes.
		return KitPacketCode.COM_FORCESTART_SURFACE_WARMUP.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return ForceStartSurfaceWarmupKit.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
}
