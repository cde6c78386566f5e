package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * This command will start the print <br>
 * <br>
 * Packet (bytes): <br>
 * 0: command code ({@link KitPacketCode#COM_STARTPRINT}) <br>
 * 1: <i>unused</i> <br>
 */
public class StartRegularPrintKit extends CommandBin {

	/**
	 * Capacity is fixed at two bytes; put throws BufferOverflowException if the code from tob()
	 * ever needs more.
	 */
	@Override
	public ByteBuffer toBytes() {
		// code + 8 bit (unused)
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);
		bufferOut.put(KitPacketCode.COM_STARTPRINT.tob());
		return bufferOut;
	}
	
	/**
	 * The kit answers with an OperationSuccessfulKit frame: a 2-byte code plus one success byte.
	 */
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
		return StartRegularPrintKit.class.getSimpleName();
	}

}
