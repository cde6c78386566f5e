/*
 * Asks for the general printer state with a packet that holds only its code. A new
 * GeneralPrinterStateKit reads the eleven-byte answer.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.RequestGeneralPrinterState;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.GeneralPrinterStateKit;

import java.nio.ByteBuffer;

public class RequestGeneralPrinterStateKit extends CommandBin implements RequestGeneralPrinterState {

	@Override
	public ByteBuffer toBytes() {

		// Two bytes, filled by the code alone; no parameters follow it.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1);

		bufferOut.put(S1PacketCode.COM_REQUESTGENERALPRINTERSTATE.tob());
		return bufferOut;
	}
	
	@Override
	public GeneralPrinterStateKit expectedSignal() {
		return new GeneralPrinterStateKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return 11;
	}

	@Override
	public String getName() {
		return RequestGeneralPrinterStateKit.class.getSimpleName();
	}
}
