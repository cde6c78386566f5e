/*
 * Wraps a single one-way send as a Runnable so it can run on another thread. run passes the buffer
 * and target to the given WriteOperation and routes any TransmitionException to the error
 * callback; no answer is read.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

public class WriteSubmittal implements Runnable {
    
    private final ByteBuffer toSend;
    private final Printer target;
    private final Consumer<TransmitionException> errorCallback;
    private final WriteOperation writeSubmittal;
    
    
    public WriteSubmittal(WriteOperation writeSubmittal, ByteBuffer toSend, Printer target,
            Consumer<TransmitionException> errorCallback) {
        this.toSend = toSend;
        this.target = target;
        this.errorCallback = errorCallback;
        this.writeSubmittal = writeSubmittal;
    }

    @Override
    public void run() {
        
        // The error callback runs on whatever thread executes this task, not on the thread that
        // built it.
        try {
            writeSubmittal.sendNow(toSend, target);
        } catch (TransmitionException te) {
            errorCallback.accept(te);
        }
    }
    
}
