/*
 * Sends a chamber-temperature request that carries only its code, and expects a six-byte reply
 * parsed by a new SingleTemperatureKit.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.SingleTemperatureKit;

import java.nio.ByteBuffer;

public class RequestChamberTemperatureKit extends CommandBin  {
	

	@Override
	public ByteBuffer toBytes() {
		
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1);
		
		bufferOut.put(S1PacketCode.COM_REQUESTCHAMBERTEMP.tob());
		
		return bufferOut;
	}

	@Override
	public SingleTemperatureKit expectedSignal() {
		return new SingleTemperatureKit();
	}

	public int getExpectedSignalLength() {
		// Six bytes, the same length as the powder-surface temperature request, which shares
		// SingleTemperatureKit.
		return 6;
	}

	@Override
	public String getName() {
		return RequestChamberTemperatureKit.class.getSimpleName();
	}
}
