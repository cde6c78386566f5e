/*
 * Requests platform heights by sending the platform-state code in a two-byte buffer, and expects a
 * 20-byte reply read by PlatformHeightsSone.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.signals.PlatformHeights;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.PlatformHeightsSone;

import java.nio.ByteBuffer;

/**
 * The class has the same simple name as the interface it implements, so the interface is written
 * with its full package name.
 */
public class RequestPlatformHeights extends CommandBin implements ch.dalsavex.comm.commands.RequestPlatformHeights {

	@Override
	public String getName() {
		return RequestPlatformHeights.class.getSimpleName();
	}

	@Override
	public PlatformHeights expectedSignal() {
		return new PlatformHeightsSone();
	}

	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(1 + 1);
		bufferOut.put(S1PacketCode.COM_REQUEST_PLATFORM_STATE.tob());
		
		return bufferOut;
	}

	@Override
	public int getExpectedSignalLength() {
		return 20;
	}

}
