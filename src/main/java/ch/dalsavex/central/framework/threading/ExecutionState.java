package ch.dalsavex.central.framework.threading;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.NonNull;

/**
 * This is the context for an asynchronous execution performed
 * by a {@link CentralExecutor}. An instance of this class exposes several thread-safe
 * methods to control the execution of an asynchronous operation. 
 * 
 * If a progress-enabled execution state is provided to the executor, 
 * this is signaled via the {@link #isProgressEnabled()} method. 
 * Progress-enable executions can set their current progress using the
 * {@link #setProgress(double)} method.
 * 
 * Instances of this class additionally expose operations to check and/or
 * cancel and abort the execution of an operation.
 */
public class ExecutionState {
    /**
     * One instance is shared by every promise of a chain (Promise.wrap passes it on), so
     * cancellation and progress apply to the whole chain, not to a single stage.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final boolean isProgressEnabled;
    /**
     * Holds the raw value passed to setProgress, without the clamping RunningTask applies.
     */
    private final AtomicDouble currentProgress = new AtomicDouble(0d);
    private final CompletableFuture<?> rootFuture;
    /**
     * Both callbacks start out null and are set at most once, by Promise.createTask during submit.
     */
    private final AtomicReference<Consumer<Double>> progressCallback = new AtomicReference<>(null);
    private final AtomicReference<Consumer<String>> statusCallback = new AtomicReference<>(null);
    
    /**
     * Package-private: instances come only from CentralExecutor, which ties each one to its root
     * future.
     */
    ExecutionState( CompletableFuture<?> rootFuture ) {
        this( rootFuture, false );
    }
    
    ExecutionState( CompletableFuture<?> rootFuture, boolean isProgressEnabled ) {
        this.rootFuture = rootFuture;
        this.isProgressEnabled = isProgressEnabled;
    }
    
    /**
     * Sets the progress of the current task. Calling this method
     * from several threads can produce unspecified behavior.
     * <p>
     * This call will also trigger a callback to the progress callback of this 
     * {@code ExecutionState}, if one was defined. The callback will be executed in the 
     * calling thread.
     * 
     * @param newProgress the new progress
     * @throws IllegalStateException if this {@code ExecutionState} disallows progress 
     *      updates
     */
    public void setProgress( double newProgress ) {
        if( !isProgressEnabled ) {
            throw new IllegalStateException( "This execution state does not allow for progress updates" );
        }
        currentProgress.set( newProgress );
        
        // Read once into a local so the same callback instance is checked and invoked.
        Consumer<Double> currentProgressCallback = progressCallback.get();
        if( currentProgressCallback != null ) {
            // Runs on the caller's thread. The task clamps and forwards to the FX thread, so
            // setProgress(1.5) stores 1.5 here while the task shows 1.0.
            currentProgressCallback.accept( newProgress );
        }
    }
    
    public void resetProgress() {
        // Throws IllegalStateException like setProgress when progress is disabled, and also
        // notifies the callback with 0.
        setProgress( 0d );
    }
    
    /**
     * Returns the currently set progress of this task. The returned 
     * value can be in any state of completion, depending on the progress
     * of the task.
     * 
     * @return the current progress of this task. If no progress was set
     *      yet, this method's return value will be {@code 0}.
     * @throws IllegalStateException if this execution state does not support
     *      progress updates
     */
    public double getCurrentProgress() {
        if( !isProgressEnabled ) {
            throw new IllegalStateException( "This execution state does not allow for progress updates" );
        }
        return currentProgress.get();
    }
    
    /**
     * Sets the status of the current task.
     * <p>
     * This call will also trigger a callback to the status callback of this 
     * {@code ExecutionState}, if one was defined. The callback will be executed in the calling thread.
     * 
     * @param status the new status
     * @throws NullPointerException if {@code status} is {@code null}
     */
    public void setStatus( @NonNull String status ) {
        // The status is not stored here. Calls made before the promise is submitted, when no
        // callback is set yet, are dropped.
        Consumer<String> currentStatusCallback = statusCallback.get();
        if( currentStatusCallback != null ) {
            currentStatusCallback.accept(status);
        }
    }
    
    /**
     * Returns if the {@link RunningTask} of this {@link ExecutionState} reports 
     * progress. Progress reporting is an opt-in that needs to be explicitly 
     * mentioned when creating this state. 
     * 
     * @return {@code true} if the underlying task can report progress, {@code false}
     *      otherwise.
     */
    public boolean isProgressEnabled() {
        return isProgressEnabled;
    }
    
    /**
     * Cancels the task resulting in this {@code ExecutionState}. See 
     * {@link #cancel(boolean) } for further information.
     * 
     * @throws IllegalStateException if this operation was already cancelled.
     */
    public void cancel() {
        cancel(false);
    }
    
    /**
     * Cancels the task resulting in this {@code ExecutionState}. After this
     * method returns, the task will be in a "to be cancelled" state, as the 
     * cancellation token is not checked periodically. The task needs to query 
     * this object for its cancellation state.
     * 
     * @param cancelNow if an exception should be thrown
     * @throws IllegalStateException if this operation was already cancelled.
     * @throws CancellationException only if {@code cancelNow} is 
     *      {@code true}.
     */
    public void cancel( boolean cancelNow ) {
        // The flag is set only once; a second cancel, with or without cancelNow, throws
        // IllegalStateException.
        if( !isCancelled.compareAndSet(false, true) ) {
            throw new IllegalStateException( "Operation already cancelled" );
        }
        if( cancelNow ) {
            // The flag is already set when this throws. A task calling cancel(true) on itself
            // aborts at once, and any later checkCancellation also throws.
            throw new CancellationException();
        }
    }
    
    /**
     * Checks if this {@code ExecutionState}, and thus the task being performed,
     * was cancelled or not.
     * <p>
     * Cancellation can happen if either {@link #cancel(boolean) } was called for 
     * this {@code ExecutionState} or if the interrupt flag of the executing thread 
     * was set.  
     * 
     * @return always {@code false}; a cancellation is signaled by an exception.
     * @throws CancellationException if the task wants to cancel itself, either
     *      because {@link #cancel(boolean) } was set or because of regular thread
     *      interruption.
     */
    public boolean checkCancellation() {
        // Cancellation is cooperative: the task must call this itself, and Promise.wrap calls it
        // before every chained stage.
        if( isCancelled.get() ) {
            throw new CancellationException( "Operation manually cancelled" );
        } else if( Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive() ) {
            throw new CancellationException( "Thread running operation cancelled" );
        }
        return false;
    }
    
    public boolean isCancelled() {
        return isCancelled.get();
    }
    
    /**
     * Package-private so only CentralExecutor.submit can start the chain by completing the root
     * future.
     */
    CompletableFuture<?> getRootFuture() {
        return rootFuture;
    }
    
    void setProgressCallback( @NonNull Consumer<Double> progressCallback ) {
        // The compare-and-set allows exactly one registration, so one state backs at most one
        // RunningTask.
        if( !this.progressCallback.compareAndSet(null, progressCallback) ) {
            throw new IllegalStateException( "Progress callback was already set" );
        }
    }
    
    void setStatusCallback( @NonNull Consumer<String> statusCallback ) {
        if( !this.statusCallback.compareAndSet(null, statusCallback) ) {
            throw new IllegalStateException( "Status callback was already set" );
        }
    }

}
