/*
 * Coordinates TCP printer communication through one lazily created instance and one single-permit
 * semaphore. Device discovery is queued as a TCP_HandShake on a single named executor thread. The
 * halted flag refuses further discovery and sends until the handshake's conclusion callback clears
 * it. Both entry points refuse work before init has run and while activeFileTransfers is
 * non-empty.
 */
package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.central.comm.nio.client.AnswerProcessor;
import ch.dalsavex.central.comm.nio.client.HandShakeResult;
import ch.dalsavex.central.comm.nio.client.SubmitionResult;
import ch.dalsavex.central.comm.nio.client.TransferMaster;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.TransmitionException;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Master controller for TCP-based communication
 */
public final class TCP_Controller implements TransferMaster {
    
    private final static Logger log = LoggerFactory.getLogger(TCP_Controller.class);
    
    protected static final String TCP_EXECUTOR_PREFIX = "TCP";
    
    private static TCP_Controller singleton = null;
    /**
     * Single permit guarding creation of the instance, init, and the check-then-set sequence in
     * findAndInitDevicesLater.
     */
    private static final Semaphore MASTERLOCK = new Semaphore(1);
    /**
     * One thread named exactly by TCP_EXECUTOR_PREFIX. TCP_HandShake refuses to run on any thread
     * without that prefix, and with only one thread, queued handshakes run one after another.
     */
    private static final ExecutorService EXECUTOR_TCP = Executors.newSingleThreadExecutor((new ThreadFactoryBuilder()).setNameFormat(TCP_EXECUTOR_PREFIX).build());
    
    
    private final List activeFileTransfers = Collections.synchronizedList(new ArrayList<>());
    
    
    private volatile boolean initialized = false;
    /**
     * True from submission of a discovery until onFindDevicesConlcusion runs on the executor
     * thread; volatile because that thread clears it.
     */
    private volatile boolean halted = false;
    
    
    private TCP_Controller() {
    }
    
    /**
     * The fast path reads the field without the lock, while the slow path creates the instance
     * under MASTERLOCK so only one is built. Returns null if interrupted while waiting for the
     * lock.
     */
    public static TCP_Controller instance () {
        if (null != singleton) {
            return singleton;
        }
        
        try {
            MASTERLOCK.acquire();
            
            if (null == singleton) {
                singleton = new TCP_Controller();
            }
            
            MASTERLOCK.release();
            return singleton;
        } catch (InterruptedException ex) {
            return null;
        }
    }
    
    
    @Override
    public SubmitionResult findAndInitDevicesLater(PrinterSpec printerSpec, Consumer<Set<HandShakeResult>> resultCallback) {
        // Only specs that carry an mDNS service type can be searched, so other PrinterSpec
        // implementations get ERROR.
        if (!(printerSpec instanceof PrinterSpecTCP)) {
            log.error("Expected {} implementation, received different implementantion", PrinterSpecTCP.class.getSimpleName());
            return SubmitionResult.ERROR;
        }
        PrinterSpecTCP printerSpecTcp = (PrinterSpecTCP) printerSpec;
        
        boolean acquired = false;
        try {
            MASTERLOCK.acquire();
            acquired = true;
            
            if (!this.initialized) {
                return SubmitionResult.NOT_INITIALIZED;
            }
            
            if (this.halted) {
                return SubmitionResult.SERVICE_HALTED;
            }
            
            if (!activeFileTransfers.isEmpty()) {
                return SubmitionResult.FILE_TRANSFER_RUNNING;
            }
            
            // Set before submitting, so a second search or a send gets SERVICE_HALTED until the
            // handshake concludes.
            this.halted = true;
            
            TCP_HandShake handshake = new TCP_HandShake(printerSpecTcp, resultCallback, this.onFindDevicesConlcusion);
            EXECUTOR_TCP.submit(handshake);
            return SubmitionResult.SUCCESS;
        } catch (InterruptedException ex) {
            log.warn("interrupted");
        } finally {
            // Released only if acquire succeeded, so an interrupt while waiting does not add a
            // spare permit.
            if (acquired) {
                MASTERLOCK.release();
            }
        }
        return SubmitionResult.ERROR;
    }
    
    /**
     * The handshake runs this before calling the result callback, so halted is already false when
     * results arrive.
     */
    private final Runnable onFindDevicesConlcusion = () -> {
        this.halted = false;
    };
    
    @Override
    public void init() {
        // Checked before and outside the lock, so calls after a successful init return at once. An
        // interrupt while waiting leaves initialized false.
        if (!this.initialized) {
            try {
                
                MASTERLOCK.acquire();
                
                log.info("Initializing TCP controller");
                log.debug("... doing nothing actually...");
            
                this.initialized = true;
                
                MASTERLOCK.release();
            } catch (InterruptedException ex) {
                this.initialized = false;
            }
        }
    }

    @Override
    public SubmitionResult sendAndReceiveBytesLater(ByteBuffer toSend, int bytesToRead, ConnectedPrinter targetDevice, AnswerProcessor answerCallback, Consumer<TransmitionException> errorCallback) {
        System.out.println("TRYING SEND");
        if (!this.initialized) {
            return SubmitionResult.NOT_INITIALIZED;
        }
        
        if (this.halted) {
            return SubmitionResult.SERVICE_HALTED;
        }
        
        if (!activeFileTransfers.isEmpty()) {
            return SubmitionResult.FILE_TRANSFER_RUNNING;
        }
        
        System.out.println("SUBMITTING SEND");
        
        return SubmitionResult.SUCCESS;
    }
    
    
}
