/*
 * Encodes a reservoir-platform move with the same layout as the print-platform move: the code, a
 * mode byte, then the distance through doubleMMToInt32LittleEndianUM. The setters change mode and
 * distance before toBytes; if they are never called, it sends a relative move of 0.0.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class MoveReservoirPlatformKit extends CommandBin {

	public enum MovementType {
		ABSOLUT, RELATIVE
	}

	private MovementType positioningType = MovementType.RELATIVE;
	private double distance;

	@Override
	public ByteBuffer toBytes() {

		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 1 + 4);

		bufferOut.put(S1PacketCode.COM_MOVEPOWDERRESERVOIRPLATFORM.tob());
		// Sends 0 only for RELATIVE and 1 for anything else, including ABSOLUT and a null type.
		bufferOut.put((byte) (positioningType == MovementType.RELATIVE ? 0 : 1));
		bufferOut.put(doubleMMToInt32LittleEndianUM(distance));

		return bufferOut;
	}

	/**
	 * Declared as the OperationSuccessful interface but still returns an OperationSuccessfulKit,
	 * and getExpectedSignalLength uses that class's LENGTH.
	 */
	@Override
	public OperationSuccessful expectedSignal() {
		return new OperationSuccessfulKit();
	}

	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	public void setPositioning(MovementType type) {
		positioningType = type;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public String getName() {
		return MoveReservoirPlatformKit.class.getSimpleName();
	}
}
