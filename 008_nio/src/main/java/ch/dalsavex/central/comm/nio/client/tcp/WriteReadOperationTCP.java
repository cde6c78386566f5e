package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.central.comm.nio.client.WriteReadOperation;
import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the whole request, then reads once into the caller's answer buffer.
 */
public class WriteReadOperationTCP implements WriteReadOperation {

    private final static Logger log = LoggerFactory.getLogger(WriteReadOperationTCP.class);

    @Override
    public void sendNow(ByteBuffer toSend, int expectedAnswerLength, Printer target, ByteBuffer answer, IntBuffer answerLength) throws TransmitionException {
        if (!(target instanceof PrinterTCP)) {
            throw new TransmitionException(0, "got wrong printer instance, expected PrinterTCP");
        }
        PrinterTCP printerTCP = (PrinterTCP) target;
        try {
            // Expects the buffer in fill mode, as in WriteOperationTCP. The flip makes the written
            // bytes readable.
            toSend.flip();
            while(toSend.hasRemaining()){
                printerTCP.getSocketChannel().write(toSend);
            }
        } catch (IOException ex) {
            throw new TransmitionException(0, "ioex while nio tco sending", ex);
        }
        // a single read may return fewer bytes than expectedAnswerLength
        try {
            // Stores the byte count, or -1 at end of stream. The answer is not flipped, so its
            // position marks the end of the received data.
            answerLength.put(printerTCP.getSocketChannel().read(answer));
        } catch (IOException ex) {
            throw new TransmitionException(0, "ioex while nio tco receiving", ex);
        }
    }
}
