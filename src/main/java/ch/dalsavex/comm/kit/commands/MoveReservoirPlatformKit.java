/*
 * Builds the reservoir-platform move packet with the same layout as the print-platform one. It
 * writes the packet code, a mode byte of 0 for RELATIVE and 1 otherwise, then the distance as a
 * little-endian 32-bit value.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;
import ch.dalsavex.comm.signals.OperationSuccessful;

import java.nio.ByteBuffer;

public class MoveReservoirPlatformKit extends CommandBin {

	/**
	 * This enum is separate from MovePrintPlatformKit.MovementType, so values of one cannot be
	 * passed to the other class's setter.
	 */
	public enum MovementType {
		ABSOLUT, RELATIVE
	}

	private MovementType positioningType = MovementType.RELATIVE;
	private double distance;

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(7);

		bufferOut.put(KitPacketCode.COM_MOVEPOWDERRESERVOIRPLATFORM.tob());

		bufferOut.put((byte) ((positioningType == MovementType.RELATIVE) ? 0 : 1));

		bufferOut.put(doubleMMToInt32LittleEndianUM(distance));

		return bufferOut;
	}

	/**
	 * Declared as OperationSuccessful but returns the Kit subtype.
	 */
	@Override
	public OperationSuccessful expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	public void setPositioning(MovementType positioningType) {
		this.positioningType = positioningType;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public String getName() {
		return MoveReservoirPlatformKit.class.getSimpleName();
	}
}
