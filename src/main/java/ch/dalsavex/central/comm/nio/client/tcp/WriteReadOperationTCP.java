/*
 * Runs one request-answer exchange on a PrinterTCP's SocketChannel. It flips and drains the
 * request just as WriteOperationTCP does, then fills the caller's answer buffer and reports the
 * byte count through answerLength.
 */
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
 * Writes the whole request, then reads into the caller's answer buffer until the expected
 * answer length is received.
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
            // The same fill-mode precondition as WriteOperationTCP applies: the caller must not
            // have flipped the request.
            toSend.flip();
            while(toSend.hasRemaining()){
                printerTCP.getSocketChannel().write(toSend);
            }
        } catch (IOException ex) {
            throw new TransmitionException(0, "ioex while nio tco sending", ex);
        }
        // reads until expectedAnswerLength bytes arrived, the answer buffer is full or the stream ends
        try {
            int total = 0;
            int read;
            // do-while, so at least one read happens even when expectedAnswerLength is 0; on a
            // blocking channel that read waits for data.
            do {
                read = printerTCP.getSocketChannel().read(answer);
                if (read < 0) {
                    break;
                }
                total += read;
            } while (total < expectedAnswerLength && answer.hasRemaining());
            // Gives -1 only when the stream ends before any byte arrives. Expecting 8, reads of 5
            // and 3 give 8; reads of 3 then end of stream give 3. The answer is left unflipped,
            // with its position advanced by the bytes read.
            answerLength.put(total == 0 && read < 0 ? -1 : total);
        } catch (IOException ex) {
            throw new TransmitionException(0, "ioex while nio tco receiving", ex);
        }
    }
}
