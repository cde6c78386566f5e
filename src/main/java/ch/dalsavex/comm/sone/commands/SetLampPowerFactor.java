/*
 * Sets one of four lamp power factors. The constructor checks the percentage and stores it
 * multiplied by ten, and toBytes picks the packet code from the location before appending the
 * scaled value. Both fields are final, so each new setting needs a new instance.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetLampPowerFactor extends CommandBin {

	/**
	 * percentage between 0.0 and 100.0, scaled by 10.
	 */
	private final double factor;
	private final Location location;

	public enum Location {
		FRONT, BACK, LEFT, RIGHT;
	}

	/**
	 * @param location
	 *            WHERE to apply the setting
	 * @param factor
	 *            value between 0.0 and 100.0.
	 */
	public SetLampPowerFactor(Location location, double factor) {
		// The bounds are inclusive, so 0.0 and 100.0 pass, while 100.5, for example, throws an
		// IllegalArgumentException that has no message.
		if (factor < 0.0 || factor > 100.0) {
			throw new IllegalArgumentException();
		}
		this.factor = factor * 10.0;
		// A null location is not rejected here; it makes the switch in toBytes throw
		// NullPointerException instead.
		this.location = location;
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public ByteBuffer toBytes() {

		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4);

		switch (location) {
		case BACK:
			bufferOut.put(S1PacketCode.COM_LAMP_BACK_POWER_FACTOR.tob());
			break;
		case FRONT:
			bufferOut.put(S1PacketCode.COM_LAMP_FRONT_POWER_FACTOR.tob());
			break;
		case LEFT:
			bufferOut.put(S1PacketCode.COM_LAMP_LEFT_POWER_FACTOR.tob());
			break;
		case RIGHT:
			bufferOut.put(S1PacketCode.COM_LAMP_RIGHT_POWER_FACTOR.tob());
			break;
		default:
			break;
		}
		bufferOut.put(doubleToInt32LittleEndian(factor));
		return bufferOut;
	}

	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	@Override
	public String getName() {
		return SetLampPowerFactor.class.getSimpleName();
	}

}
