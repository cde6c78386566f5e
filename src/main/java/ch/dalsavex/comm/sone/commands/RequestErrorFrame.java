/*
 * Requests the error frame with a code-only packet from createCodeOnlyByteBuffer and expects an
 * ErrorFrame reply.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.ErrorFrame;

import java.nio.ByteBuffer;

public class RequestErrorFrame extends CommandBin{
	
	@Override
	public ByteBuffer toBytes() {
		
		return S1PacketCode.COM_REQUEST_ERRORFRAME.createCodeOnlyByteBuffer();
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
		// The reply length is fixed at 512 bytes, the same as for the warning-frame request.
		return 512;
	}

}
