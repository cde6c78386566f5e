/*
 * Builds the general-printer-state request, a packet with only its code, and names
 * GeneralPrinterStateKit as the reply to decode.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.RequestGeneralPrinterState;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.GeneralPrinterStateKit;

import java.nio.ByteBuffer;

public class RequestGeneralPrinterStateKit extends CommandBin implements RequestGeneralPrinterState {

	@Override
	public ByteBuffer toBytes() {
		// Two bytes, filled only by the packet code.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);

		bufferOut.put(KitPacketCode.COM_REQUESTGENERALPRINTERSTATE.tob());
		return bufferOut;
	}

	@Override
	public GeneralPrinterStateKit expectedSignal() {
		return new GeneralPrinterStateKit();
	}

	@Override
	public int getExpectedSignalLength() {
		// Fixed reply size in bytes for the GeneralPrinterStateKit signal.
		return 11;
	}

	@Override
	public String getName() {
		return RequestGeneralPrinterStateKit.class.getSimpleName();
	}

}
