/*
 * Encodes a print-platform move as a seven-byte packet: the code, one mode byte and a distance.
 * Mode defaults to RELATIVE and distance to 0.0, so a send with no setter calls gives a relative
 * move of zero.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class MovePrintPlatformKit extends CommandBin {

	public enum MovementType {
		ABSOLUT, RELATIVE
	}

	private MovementType positioningType = MovementType.RELATIVE;
	private double distance;

	@Override
	public ByteBuffer toBytes() {

		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 1 + 4);

		bufferOut.put(S1PacketCode.COM_MOVEPOWDERPRINTPLATFORM.tob());
		// RELATIVE gives 0 and any other value gives 1, so ABSOLUT sends 1, and so does a null
		// type.
		bufferOut.put((byte) (positioningType == MovementType.RELATIVE ? 0 : 1));
		bufferOut.put(doubleMMToInt32LittleEndianUM(distance));

		return bufferOut;
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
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
		return MovePrintPlatformKit.class.getSimpleName();
	}
}
