package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * This command sets the chamber temperature target during warmup.<br>
 * <br>
 * Packet (bytes): <br>
 * 0..1: command code ({@link KitPacketCode#COM_TARGET_CHAMBER_WARMUP}) <br>
 * 2..5: temperature target (int32) (little endian)<br>
 * <br>
 * The temperature target is in Celsius with milli units (1/1000 °C)<br>
 * <br>
 *
 */
public class TargetChamberWarmup  extends CommandBin {
	
	/**
	 * Target in °C. It stays 0.0 until setTargetTemperature is called, so an unset command sends
	 * zero.
	 */
	private double targetTemp = 0.0;
	
	@Override
	public ByteBuffer toBytes() {
		// code + target temperature
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(6);
		bufferOut.put(KitPacketCode.COM_TARGET_CHAMBER_WARMUP.tob());
		// Scaled to thousandths of a degree before the int32 conversion, e.g. 60.25 °C is sent as
		// 60250.
		bufferOut.put(doubleToInt32LittleEndian(targetTemp * 1000.0));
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

	/**
	 * Returns this so the target can be set while building the command.
	 */
	public TargetChamberWarmup setTargetTemperature(double target) {
		this.targetTemp = target;
		return this;
	}

	@Override
	public String getName() {
		return TargetChamberWarmup.class.getSimpleName();
	}
}
