/*
 * Encodes one speed value as a command packet: setContourLaserSpeed stores it, toBytes writes the
 * packet code and the value converted by doubleMMToInt32LittleEndianUM, and the command expects an
 * OperationSuccessfulKit reply of OperationSuccessfulKit.LENGTH bytes.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.SetLaserContourSpeed;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetLaserContourSpeedKit extends CommandBin implements SetLaserContourSpeed {

	/**
	 * Zero until setContourLaserSpeed is called.
	 */
	private double generalSpeed = 0.0;

	@Override
	public ByteBuffer toBytes() {
		
		// Packet code, then the speed as a 4-byte value.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1 + 4);
		
		bufferOut.put(S1PacketCode.COM_SETLASERSPEED_COUNTOUR.tob());
		bufferOut.put(doubleMMToInt32LittleEndianUM(generalSpeed));
		
		return bufferOut;
	}
	
	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	@Override
	public SetLaserContourSpeedKit setContourLaserSpeed(double speed) {
		// Only stored here; the conversion happens when toBytes runs, so a later call changes the
		// next packet built.
		this.generalSpeed = speed;
		return this;
	}

	@Override
	public String getName() {
		return SetLaserContourSpeedKit.class.getSimpleName();
	}
}
