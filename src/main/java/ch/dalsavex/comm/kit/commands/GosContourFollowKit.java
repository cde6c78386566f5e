/*
 * Marker command with no payload; PrintJobKit writes it whenever the vector family switches to a
 * boundary family, before those go and jump records.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.GosContourFollow;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class GosContourFollowKit extends CommandBin implements GosContourFollow {

	@Override
	public ByteBuffer toBytes() {
		// Code only, so PrintJobKit can build the buffer once and resend it.
		return KitPacketCode.COM_GOS_CONTOUR_FOLLOW.createCodeOnlyByteBuffer();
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
