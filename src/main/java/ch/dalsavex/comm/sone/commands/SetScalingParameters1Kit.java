/*
 * Builds the command that sends three scaling values, for x, y and z. Each value is multiplied by
 * 10000 and written as four bytes after the packet code, and the printer is expected to answer
 * with an OperationSuccessfulKit signal.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetScalingParameters1Kit extends CommandBin {

	private double x = 0.0;
	private double y = 0.0;
	private double z = 0.0;

	@Override
	public ByteBuffer toBytes() {
		// 14 bytes: two code bytes plus three four-byte values.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(14);

		bufferOut.put(S1PacketCode.COM_SET_SCALINGPARAMETERS1.tob());

		// Written in the order x, y, z; a value of 1.25 goes out as 12500.
		bufferOut.put(doubleToInt32LittleEndian(x * 10000D));
		bufferOut.put(doubleToInt32LittleEndian(y * 10000D));
		bufferOut.put(doubleToInt32LittleEndian(z * 10000D));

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
	 * Returns this, so the values can be set where the command is created.
	 */
	public SetScalingParameters1Kit setScaling(double percentX, double percentY, double percentZ) {
		this.x = percentX;
		this.y = percentY;
		this.z = percentZ;

		return this;
	}

	@Override
	public String getName() {
		return SetScalingParameters1Kit.class.getSimpleName();
	}

}
