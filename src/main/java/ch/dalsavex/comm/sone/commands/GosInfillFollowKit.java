/*
 * Builds a command that consists only of its packet code. It pairs that command with a fresh
 * OperationSuccessfulKit as the expected reply, and takes the reply length from
 * OperationSuccessfulKit.LENGTH so the reader knows how many bytes to wait for.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.GosInfillFollow;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class GosInfillFollowKit extends CommandBin implements GosInfillFollow {

	@Override
	public ByteBuffer toBytes() {
		return S1PacketCode.COM_GOS_INFILL_FOLLOW.createCodeOnlyByteBuffer();
	}

	/**
	 * Each call returns a new instance, so no reply state carries over from one send to the next.
	 */
	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public String getName() {
		return GosInfillFollowKit.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

}
