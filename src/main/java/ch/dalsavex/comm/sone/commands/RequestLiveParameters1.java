/*
 * Requests the first live-parameter set with a code-only packet; a new LiveParameters1Kit reads
 * the 22-byte answer.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.LiveParameters1Kit;

import java.nio.ByteBuffer;

public class RequestLiveParameters1  extends CommandBin  {
	

	@Override
	public ByteBuffer toBytes() {
		return S1PacketCode.COM_REQUEST_LIVEPARAMETERS1.createCodeOnlyByteBuffer();
	}

	@Override
	public LiveParameters1Kit expectedSignal() {
		// A new object on every call, so each send gets its own reply holder.
		return new LiveParameters1Kit();
	}

	@Override
	public String getName() {
		return RequestLiveParameters1.class.getSimpleName();
	}
	
	@Override
	public int getExpectedSignalLength() {
		return 22;
	}

}
