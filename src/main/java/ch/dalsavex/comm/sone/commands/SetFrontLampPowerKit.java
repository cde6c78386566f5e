/*
 * Sets the front lamp power with a six-byte packet: a fixed two-byte code held in the class, then
 * the percentage multiplied by ten.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetFrontLampPowerKit extends CommandBin {

	private static final byte[] PACKET_CODE = { 0x21, 0x00 };

	private double percentage = 0.0;

	@Override
	public ByteBuffer toBytes() {
		
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4);
		
		bufferOut.put(PACKET_CODE);
		// The value is scaled by ten before conversion, so 42.5 becomes 425.0, and the default 0.0
		// stays 0.0.
		bufferOut.put(doubleToInt32LittleEndian(percentage*10.0));
		
		return bufferOut;
	}
	
	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	public void setPowerFactor(double percentage) {
		this.percentage = percentage;
	}

	@Override
	public String getName() {
		return SetFrontLampPowerKit.class.getSimpleName();
	}
}
