/*
 * Provides one shared client per transport that sends byte packets to printers, either at once on
 * the caller's thread or queued on a single worker thread. Every entry point first runs
 * checkReady. Only a SUCCESS result lets the transfer proceed; otherwise the status is returned
 * and nothing is sent. The actual transport comes from the WriteReadOperation and WriteOperation
 * that the concrete instance supplies.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.central.comm.nio.client.tcp.WriteOperationTCP;
import ch.dalsavex.central.comm.nio.client.tcp.WriteReadOperationTCP;
import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

public abstract class NioSoloClient
{
    // service status
    private volatile boolean initialized = false;
    /**
     * Checked by checkReady after initialized. While this is true, every send is refused with
     * SERVICE_HALTED.
     */
    private volatile boolean halted = false;
    private final Semaphore transferLock = new Semaphore(1); // limits to 1 thread
    // File Transfer Submission
    private final List activeFileTransfers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Single worker thread, so async transfers run one at a time in submission order. The
     * synchronous writeRead and write run on the caller's thread and are not queued behind it.
     */
    private final ExecutorService transferExecutor;

    /**
     * The constructor is private, so the only subclasses are anonymous ones created inside this
     * class, as in instanceTCP. The name format "TCP" has no placeholder, so the worker thread is
     * simply named TCP. initialized is set only after the executor exists.
     */
    private NioSoloClient(String threadNameFormat)
    {
        transferExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat(threadNameFormat)
                .build());
        initialized = true;
    }

    protected abstract WriteReadOperation getWriteReadOperation();
    protected abstract WriteOperation getWriteOperation();

    private static volatile NioSoloClient singletonTCP = null;

    public static NioSoloClient instanceTCP()
    {
        // Fast path without locking. Because the field is volatile, a thread that sees it non-null
        // also sees a fully built client.
        if(null != singletonTCP) return singletonTCP;
        
        synchronized (NioSoloClient.class)
        {
            // The re-check inside the lock stops two callers that both passed the fast path from
            // each creating a client.
            if (null == singletonTCP)
            {
                singletonTCP = new NioSoloClient("TCP")
                {
                    // These operation objects are created once with the singleton and reused for
                    // every transfer.
                    WriteReadOperation wro = new WriteReadOperationTCP();
                    WriteOperation wo = new WriteOperationTCP();
                    
                    @Override
                    protected WriteReadOperation getWriteReadOperation()
                    {
                        return wro;
                    }
                    @Override
                    protected WriteOperation getWriteOperation()
                    {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                };
            }
        }
        return singletonTCP;
    }

    /**
     * Returns the checkReady status immediately. On SUCCESS the transfer is queued, and its own
     * outcome travels through the callbacks given to the queued task, not through the return
     * value.
     */
    public SubmitionResult writeReadAsync(ByteBuffer toSend, int bytesToRead, Printer targetDevice, AnswerProcessor answerCallback, Consumer<TransmitionException> errorCallback)
    {
        SubmitionResult result = checkReady();
        
        if(SubmitionResult.SUCCESS == result)
        {
            transferExecutor.submit(new WriteReadSubmittal(this.getWriteReadOperation(), toSend, bytesToRead, targetDevice, answerCallback, errorCallback));
        }
        
        return result;
    }

    /**
     * Blocks the calling thread while the operation runs and hands it answer and
     * actualAnswerLength to fill. If checkReady refuses, the method returns without calling the
     * operation.
     */
    protected SubmitionResult writeRead(Printer target, ByteBuffer toSend, int expectedAnswerLength, ByteBuffer answer,  IntBuffer actualAnswerLength) throws TransmitionException
    {
        SubmitionResult result = checkReady();
        
        if(SubmitionResult.SUCCESS == result)
        {
            this.getWriteReadOperation().sendNow(toSend, expectedAnswerLength, target, answer, actualAnswerLength);
        }
        
        return result;
    }

    public SubmitionResult writeAsync(ByteBuffer toSend, Printer targetDevice, Consumer<TransmitionException> errorCallback)
    {
        SubmitionResult result = checkReady();
        
        if(SubmitionResult.SUCCESS == result)
        {
            transferExecutor.submit(new WriteSubmittal(this.getWriteOperation(), toSend, targetDevice, errorCallback));
        }
        
        return result;
    }

    protected SubmitionResult write(ByteBuffer toSend, Printer target) throws TransmitionException
    {
        SubmitionResult result = checkReady();
        
        if(SubmitionResult.SUCCESS == result)
        {
            this.getWriteOperation().sendNow(toSend, target);
        }
        
        return result;
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, a client that is both
     * uninitialized and halted reports NOT_INITIALIZED.
     */
    private SubmitionResult checkReady()
    {
        if(!initialized)
        {
            return SubmitionResult.NOT_INITIALIZED;
        }
        
        if(halted)
        {
            return SubmitionResult.SERVICE_HALTED;
        }
        
        if( !activeFileTransfers.isEmpty() )
        {
            return SubmitionResult.FILE_TRANSFER_RUNNING;
        }
        
        return SubmitionResult.SUCCESS;
    }

}
