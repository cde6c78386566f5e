/*
 * Marker command with no payload; PrintJobKit writes it whenever the vector family switches to
 * INFILL, before those go and jump records.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.GosInfillFollow;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class GosInfillFollowKit extends CommandBin implements GosInfillFollow {

	@Override
	public ByteBuffer toBytes() {
		// Code only, so one buffer can be built once and resent for every infill switch.
		return KitPacketCode.COM_GOS_INFILL_FOLLOW.createCodeOnlyByteBuffer();
	}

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
