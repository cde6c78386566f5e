/*
 * Lamp power command with its own literal two-byte packet code and a percentage payload, answered
 * by an operation-successful signal.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class BinSetRightLampPowerKit extends CommandBin {

	private static final byte[] PACKET_CODE = new byte[] { 0x20, 0x0 };

	private double percentage = 0;

	public BinSetRightLampPowerKit() {

	}

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bb_out = ByteBuffer.allocateDirect(6);
		bb_out.put(PACKET_CODE);
		// The percentage is scaled by 10 before conversion, so setPowerFactor(42.5) sends 425; it
		// is 0 until the setter runs. The buffer is returned unflipped.
		bb_out.put(doubleToInt32LittleEndian(percentage * 10));
		return bb_out;
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	public void setPowerFactor(double percentage) {
		this.percentage = percentage;
	}

	@Override
	public String getName() {
		return BinSetRightLampPowerKit.class.getSimpleName();
	}
}
