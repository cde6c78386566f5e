/*
 * Requests the first scaling-parameter set with a code-only packet and expects a 14-byte reply,
 * read by a new ScalingParameters1Kit.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.ScalingParameters1Kit;

import java.nio.ByteBuffer;

public class RequestScalingParameters1Kit extends CommandBin {
	

	@Override
	public ByteBuffer toBytes() {
		
		// createCodeOnlyByteBuffer on the enum constant supplies the full payload; no field feeds
		// into it.
		return S1PacketCode.COM_REQUEST_SCALINGPARAMETERS1.createCodeOnlyByteBuffer();
	}

	@Override
	public ScalingParameters1Kit expectedSignal() {
		return new ScalingParameters1Kit();
	}

	@Override
	public String getName() {
		return RequestScalingParameters1Kit.class.getSimpleName();
	}
	
	@Override
	public int getExpectedSignalLength() {
		return 14;
	}

}
