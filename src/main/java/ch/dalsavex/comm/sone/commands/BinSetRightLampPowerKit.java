package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * Builds a six-byte packet that sets the right lamp's power factor and expects an
 * OperationSuccessfulKit reply.
 */
public class BinSetRightLampPowerKit extends CommandBin {
	
	/**
	 * Same low-byte-first layout that S1PacketCode uses, so it matches
	 * COM_LAMP_RIGHT_POWER_FACTOR.
	 */
	private static final byte[] PACKET_CODE = {0x20, 0x00}; // 32

	
	private double percentage = 0;

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4);
		bufferOut.put(PACKET_CODE);
		// The percentage is scaled by ten before conversion, so 55.5 is passed on as 555.0 and 0
		// when unset.
		bufferOut.put(doubleToInt32LittleEndian(percentage*10));
		return bufferOut;
	}

	public OperationSuccessfulKit expectedOperationSuccessfulSignal() {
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

	@Override
	public Signal expectedSignal() {
		return expectedOperationSuccessfulSignal();
	}

}
