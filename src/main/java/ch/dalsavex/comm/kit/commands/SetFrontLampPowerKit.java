/*
 * Builds the front-lamp power packet from a percentage given to setPowerFactor and expects an
 * OperationSuccessfulKit reply. A fresh instance sends 0.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetFrontLampPowerKit extends CommandBin {

	/**
	 * Raw code bytes are used here instead of a KitPacketCode entry; only the first byte differs
	 * from the left-lamp command.
	 */
	private static final byte[] PACKET_CODE = new byte[] { 0x21, 0x00 };
	private double percentage = 0.0;

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4);

		bufferOut.put(PACKET_CODE);

		// Scaled by 10 before encoding, so 55.5 percent passes 555.0 to the helper.
		bufferOut.put(doubleToInt32LittleEndian(percentage * 10));

		return bufferOut;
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
		this.percentage  = percentage;
	}

	@Override
	public String getName() {
		return SetFrontLampPowerKit.class.getSimpleName();
	}

}
