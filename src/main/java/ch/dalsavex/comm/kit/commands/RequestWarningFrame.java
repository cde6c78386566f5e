/*
 * Requests the warning frame with a code-only packet from KitPacketCode and reads the reply as a
 * WarningFrame.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.WarningFrame;

import java.nio.ByteBuffer;

public class RequestWarningFrame extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		return KitPacketCode.COM_REQUEST_WARNINGFRAME.createCodeOnlyByteBuffer();
	}

	@Override
	public WarningFrame expectedSignal() {
		return new WarningFrame();
	}

	@Override
	public String getName() {
		return RequestWarningFrame.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		// Fixed 512-byte reply size, matching the error-frame request.
		return 512;
	}

}
