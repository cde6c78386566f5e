/*
 * Builds the contour laser speed packet: the packet code, then the speed as a little-endian 32-bit
 * value, with an OperationSuccessfulKit reply expected. A fresh instance sends 0.0.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.SetLaserContourSpeed;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetLaserContourSpeedKit extends CommandBin implements SetLaserContourSpeed {

	/**
	 * Stores the value from setContourLaserSpeed and is read only by toBytes.
	 */
	private double generalSpeed = 0.0;

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(6);

		bufferOut.put(KitPacketCode.COM_SETLASERSPEED_COUNTOUR.tob());

		bufferOut.put(doubleMMToInt32LittleEndianUM(generalSpeed));// TODO: unit?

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

	@Override
	public SetLaserContourSpeedKit setContourLaserSpeed(double speed) {
		this.generalSpeed = speed;
		// Returns this so the setter can be chained before sending.
		return this;
	}

	@Override
	public String getName() {
		return SetLaserContourSpeedKit.class.getSimpleName();
	}

}
