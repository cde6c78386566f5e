/*
 * Encodes a laser position and intensity, fixed at construction, as a command packet and expects
 * an OperationSuccessfulKit reply; toBytes writes the packet code followed by the three values.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * Points the laser at x, y (DAC units) with the given intensity; the payload is three
 * little-endian int32.
 */
public class SetLaserMousePointerS1 extends CommandBin {

	private final int x;
	private final int y;
	private final int intensity;

	public SetLaserMousePointerS1(int x, int y, int intensity) {
		this.x = x;
		this.y = y;
		this.intensity = intensity;
	}

	@Override
	public ByteBuffer toBytes() {
		// Two bytes for the code and twelve for the three int32 values, 14 in all.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 3 * 4);
		bufferOut.put(S1PacketCode.COM_SET_LASER_MOUSE_POINTER.tob());
		// Wire order is x, y, intensity; swapping these lines changes the meaning of the packet.
		bufferOut.put(intToint32LittleEndian(x));
		bufferOut.put(intToint32LittleEndian(y));
		bufferOut.put(intToint32LittleEndian(intensity));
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
	public String getName() {
		return SetLaserMousePointerS1.class.getSimpleName();
	}
}
