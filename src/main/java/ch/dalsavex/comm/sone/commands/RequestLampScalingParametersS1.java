/*
 * Requests the lamp power factors with a code-only packet and expects an 18-byte reply, read by a
 * new LampPowerFactorsS1.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.LampPowerFactorsS1;

import java.nio.ByteBuffer;

public class RequestLampScalingParametersS1  extends CommandBin  {
	

	@Override
	public ByteBuffer toBytes() {
		
		// The enum constant builds the whole buffer, so nothing in this class adds to the payload.
		return S1PacketCode.COM_REQUEST_LAMPS_POWER_FACTOR.createCodeOnlyByteBuffer();
	}

	@Override
	public LampPowerFactorsS1 expectedSignal() {
		return new LampPowerFactorsS1();
	}

	@Override
	public String getName() {
		return RequestLampScalingParametersS1.class.getSimpleName();
	}
	
	@Override
	public int getExpectedSignalLength() {
		return 18;
	}

}
