/*
 * Builds a code-only request for the powder-surface temperature. It names SingleTemperatureKit as
 * the expected answer, the same reply type as the chamber request.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.RequestPowderSurfaceTemp;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.SingleTemperatureKit;

import java.nio.ByteBuffer;

public class RequestPowderSurfaceTemperatureKit extends CommandBin implements RequestPowderSurfaceTemp {

	@Override
	public ByteBuffer toBytes() {
		// Two bytes, filled only by the packet code.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2);

		bufferOut.put(KitPacketCode.COM_REQUESTPOWDERSURFACETEMP.tob());
		return bufferOut;
	}

	@Override
	public SingleTemperatureKit expectedSignal() {
		return new SingleTemperatureKit();
	}

	@Override
	public int getExpectedSignalLength() {
		// Fixed reply length in bytes, shared with the chamber temperature request.
		return 6;
	}

	@Override
	public String getName() {
		return RequestPowderSurfaceTemperatureKit.class.getSimpleName();
	}

}
