/*
 * Builds the command that sends four temperature targets at once: warmup and print targets for the
 * surface and the chamber. Each target is multiplied by 1000 and written as four bytes after the
 * packet code, and the printer is expected to answer with an OperationSuccessfulKit signal.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class SetTargetTemperatures1Kit extends CommandBin {

	private double sw = 0.0;
	private double cw = 0.0;
	private double sp = 0.0;
	private double cp = 0.0;

	@Override
	public ByteBuffer toBytes() {
		// 18 bytes: two code bytes plus four four-byte targets.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(18);

		bufferOut.put(S1PacketCode.COM_SET_TARGETTEMPERATURES1.tob());

		// The wire order is surface warmup, chamber warmup, surface print, chamber print, whatever
		// order setTargets assigns them in; 60.5 becomes 60500.
		bufferOut.put(doubleToInt32LittleEndian(sw * 1000D));
		bufferOut.put(doubleToInt32LittleEndian(cw * 1000D));
		bufferOut.put(doubleToInt32LittleEndian(sp * 1000D));
		bufferOut.put(doubleToInt32LittleEndian(cp * 1000D));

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
	 * Returns this for chaining; the values are read only when toBytes builds the packet.
	 */
	public SetTargetTemperatures1Kit setTargets(double surfaceWarmup, double chamberWarmup, double surfacePrint, double chamberPrint) {
		this.sw = surfaceWarmup;
		this.sp = surfacePrint;
		this.cw = chamberWarmup;
		this.cp = chamberPrint;

		return this;
	}

	@Override
	public String getName() {
		return SetTargetTemperatures1Kit.class.getSimpleName();
	}

}
