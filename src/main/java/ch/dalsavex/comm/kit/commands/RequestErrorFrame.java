/*
 * Requests the error frame with a packet that holds only the code, built by KitPacketCode, and
 * reads the reply as an ErrorFrame.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.ErrorFrame;

import java.nio.ByteBuffer;

public class RequestErrorFrame extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		return KitPacketCode.COM_REQUEST_ERRORFRAME.createCodeOnlyByteBuffer();
	}

	@Override
	public ErrorFrame expectedSignal() {
		return new ErrorFrame();
	}

	@Override
	public String getName() {
		return RequestErrorFrame.class.getSimpleName();
	}

	@Override
	public int getExpectedSignalLength() {
		// Fixed 512-byte reply size, the same as the warning-frame request.
		return 512;
	}

}
