/*
 * Sends a code-only request for the first live-parameter set and expects a LiveParameters1Kit
 * reply.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.LiveParameters1Kit;

import java.nio.ByteBuffer;

public class RequestLiveParameters1 extends CommandBin {

    @Override
    public ByteBuffer toBytes() {
	// KitPacketCode builds the code-only buffer itself, instead of the manual allocate-and-put
	// used by several other request classes.
	return KitPacketCode.COM_REQUEST_LIVEPARAMETERS1.createCodeOnlyByteBuffer();
    }

    @Override
    public LiveParameters1Kit expectedSignal() {
	return new LiveParameters1Kit();
    }

    @Override
    public String getName() {
	return RequestLiveParameters1.class.getSimpleName();
    };

    @Override
    public int getExpectedSignalLength() {
	return 22;
    }

}
