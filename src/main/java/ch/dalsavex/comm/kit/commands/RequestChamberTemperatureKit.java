/*
 * Builds a request that carries only the chamber-temperature packet code and pairs it with a
 * SingleTemperatureKit reply.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.SingleTemperatureKit;

import java.nio.ByteBuffer;

public class RequestChamberTemperatureKit extends CommandBin {

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);

		bufferOut.put(KitPacketCode.COM_REQUESTCHAMBERTEMP.tob());
		return bufferOut;
	}

	@Override
	public SingleTemperatureKit expectedSignal() {
		return new SingleTemperatureKit();
	}

	@Override
	public int getExpectedSignalLength() {
		// Fixed reply size in bytes, the same 6 used by the powder-surface temperature request,
		// which also expects SingleTemperatureKit.
		return 6;
	}

	@Override
	public String getName() {
		return RequestChamberTemperatureKit.class.getSimpleName();
	}

}
