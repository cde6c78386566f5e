/*
 * Sends a code-only request for the first scaling-parameter set and expects a
 * ScalingParameters1Kit reply.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.ScalingParameters1Kit;

import java.nio.ByteBuffer;

public class RequestScalingParameters1Kit extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		return KitPacketCode.COM_REQUEST_SCALINGPARAMETERS1.createCodeOnlyByteBuffer();
	}

	@Override
	public ScalingParameters1Kit expectedSignal() {
		return new ScalingParameters1Kit();
	}

	@Override
	public String getName() {
		return RequestScalingParameters1Kit.class.getSimpleName();
	};

	@Override
	public int getExpectedSignalLength() {
		// Fixed reply size in bytes, equal to the size of the 14-byte packet that
		// SetScalingParameters1Kit builds for the same parameter set.
		return 14;
	}

}
