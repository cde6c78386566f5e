package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * This command is to start the powder bed test and dont print patterns <br>
 * <br>
 * Packet (bytes): <br>
 * 0..1: command code ({@link KitPacketCode#COM_TESTPATTERN}) <br>
 * 2: pattern code (int8)<br>
 * <br>
 *
 */
public class TestPatternKit extends CommandBin {

	/**
	 * Only the low 8 bits reach the wire. The value defaults to 0 if setPatternID is never called.
	 */
	private int patternId;

	@Override
	public ByteBuffer toBytes() {
		// code + test pattern ID
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(3);
		bufferOut.put(KitPacketCode.COM_TESTPATTERN.tob());
		// Masking keeps the low byte, so 300 is sent as 44 and -1 as 0xFF.
		bufferOut.put((byte) (patternId & 0xff));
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
	 * Returns this for chaining.
	 */
	public TestPatternKit setPatternID(int id) {
		this.patternId = id;
		return this;
	}
	

	@Override
	public String getName() {
		return TestPatternKit.class.getSimpleName();
	}

}
