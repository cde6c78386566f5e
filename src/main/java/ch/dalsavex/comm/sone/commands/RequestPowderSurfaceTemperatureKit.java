/*
 * Requests the powder-surface temperature with a packet of just its code. It expects a six-byte
 * reply parsed by SingleTemperatureKit, the same reply type and length as the chamber-temperature
 * request.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.RequestPowderSurfaceTemp;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.SingleTemperatureKit;

import java.nio.ByteBuffer;

public class RequestPowderSurfaceTemperatureKit extends CommandBin implements RequestPowderSurfaceTemp {

	@Override
	public ByteBuffer toBytes() {
		
		// Two bytes, with room for the code alone; no arguments are sent.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1);
		
		bufferOut.put(S1PacketCode.COM_REQUESTPOWDERSURFACETEMP.tob());
		
		return bufferOut;
	}

	@Override
	public SingleTemperatureKit expectedSignal() {
		return new SingleTemperatureKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return 6;
	}

	@Override
	public String getName() {
		return RequestPowderSurfaceTemperatureKit.class.getSimpleName();
	}
}
