/*
 * Packages one request-and-answer exchange as a Runnable. run sends through the given
 * WriteReadOperation into a fresh answer buffer, then hands that buffer and the received length to
 * the AnswerProcessor. A TransmitionException thrown inside the exchange goes to the error
 * callback instead.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

public class WriteReadSubmittal implements Runnable {
    
    private final ByteBuffer toSend;
    private final Printer target;
    private final AnswerProcessor answerProcessor;
    private final Consumer<TransmitionException> errorCallback;
    private final int bytesToRead;
    private final WriteReadOperation writeReadSubmittal;
    
    
    public WriteReadSubmittal(WriteReadOperation writeReadSubmittal, ByteBuffer toSend, int bytesToRead, Printer target,
            AnswerProcessor ap, Consumer<TransmitionException> errorCallback) {
        this.toSend = toSend;
        this.target = target;
        this.answerProcessor = ap;
        this.errorCallback = errorCallback;
        this.bytesToRead = bytesToRead;
        this.writeReadSubmittal = writeReadSubmittal;
    }

    @Override
    public void run() {
        // Capacity equals bytesToRead, so a read can never take in more than the expected answer.
        // A negative bytesToRead makes allocateDirect throw IllegalArgumentException before
        // anything is sent.
        ByteBuffer answer = ByteBuffer.allocateDirect(bytesToRead);
        // One slot, into which the operation puts the number of bytes actually received.
        IntBuffer answerLength = IntBuffer.allocate(1);
        
        try {
            writeReadSubmittal.sendNow(toSend, bytesToRead, target, answer, answerLength);
            answerProcessor.process(answer, answerLength);
        } catch (TransmitionException te) {
            errorCallback.accept(te);
        }
    }
    
}
