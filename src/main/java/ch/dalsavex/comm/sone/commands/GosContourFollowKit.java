/*
 * Builds the two-byte COM_GOS_CONTOUR_FOLLOW packet with no payload and names
 * OperationSuccessfulKit as the reply, along with that signal's fixed length.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.GosContourFollow;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class GosContourFollowKit extends CommandBin implements GosContourFollow {
    @Override
	public ByteBuffer toBytes() {
		// A fresh two-byte buffer per call, left with its position at the end.
		return S1PacketCode.COM_GOS_CONTOUR_FOLLOW.createCodeOnlyByteBuffer();
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}
	
	@Override
	public String getName() {
		return GosContourFollowKit.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

}
