package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.WarmUpMode;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

/**
 * This command sets the warm up mode <br>
 * <br>
 * Packet (bytes): <br>
 * 0..1: command code ({@link S1PacketCode#COM_WARMUPMODE}) <br>
 * 2: warmup flag (int8), 1 = on, 0 = off<br>
 * <br>
 *
 */

public class WarmUpModeKit extends CommandBin implements WarmUpMode {

	/**
	 * Off until setWarmupMode(true) is called.
	 */
	private boolean warmup=false;
	
	@Override
	public ByteBuffer toBytes() {
		// code + warmup flag
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(3);
		bufferOut.put(S1PacketCode.COM_WARMUPMODE.tob());
		// One byte: 1 for on, 0 for off. No other values are ever sent.
		bufferOut.put((byte) (warmup?1:0));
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
	public void setWarmupMode(boolean on) {
		warmup = on;
		
	}

	@Override
	public String getName() {
		return WarmUpModeKit.class.getSimpleName();
	}

	

}
