/*
 * Requests the warning frame with a code-only packet and expects a WarningFrame reply of 512
 * bytes, the same length as the error-frame request.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.WarningFrame;

import java.nio.ByteBuffer;

public class RequestWarningFrame extends CommandBin{
	
	@Override
	public ByteBuffer toBytes() {
		
		// No field feeds the payload; the enum constant builds all of it.
		return S1PacketCode.COM_REQUEST_WARNINGFRAME.createCodeOnlyByteBuffer();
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
		return 512;
	}

}
