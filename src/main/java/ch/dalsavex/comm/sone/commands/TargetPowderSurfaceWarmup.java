package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * This command sets the powder surface temperature target during warmup.<br>
 * <br>
 * Packet (bytes): <br>
 * 0..1: command code ({@link S1PacketCode#COM_TARGET_POWDERSURFACE_WARMUP}) <br>
 * 2..5: temperature target (int32) (little endian)<br>
 * <br>
 * The temperature target is in Celsius with milli units (1/1000 °C)<br>
 * <br>
 *
 */
public class TargetPowderSurfaceWarmup  extends CommandBin {
	
	/**
	 * Target in °C. It stays 0.0 until setTargetTemperature is called, so an unset command sends a
	 * zero target.
	 */
	private double targetTemp = 0.0;
	
	@Override
	public ByteBuffer toBytes() {
		// code + target temperature
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(6);
		bufferOut.put(S1PacketCode.COM_TARGET_POWDERSURFACE_WARMUP.tob());
		// Scaled to thousandths of a degree before the int32 conversion, e.g. 120.75 °C is sent as
		// 120750.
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
	public TargetPowderSurfaceWarmup setTargetTemperature(double target) {
		this.targetTemp = target;
		return this;
	}

	
	@Override
	public String getName() {
		return TargetPowderSurfaceWarmup.class.getSimpleName();
	}
}
