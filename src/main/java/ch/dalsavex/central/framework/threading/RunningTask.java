/*
 * RunningTask holds the observable state of one submitted task (progress, status and a finished
 * flag) and pushes every change to it through the JavaFX application thread. Progress and status
 * arrive from the background through setProgress and setStatus. A single finished callback must be
 * registered before the task completes, because finish and fail hand the result or error to it.
 * Cancellation is passed on to the callback given at construction.
 */
package ch.dalsavex.central.framework.threading;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import lombok.NonNull;

/**
 * Representation of a task submitted to an {@link CentralExecutor} and running. The task
 * can be introspected and cancelled.
 * 
 * Properties of this object can safely be observed and bound to GUI elements.
 * 
 * @param <T> the result object of this task
 */
public class RunningTask<T>
{
    private final ReadOnlyDoubleWrapper progress = new ReadOnlyDoubleWrapper();
    private final Runnable cancellationCallback;
    private final ReadOnlyStringWrapper status = new ReadOnlyStringWrapper("");
    /**
     * Set at most once through compareAndSet. finish and fail throw if it is still null, so it
     * must be registered before the work can complete.
     */
    private final AtomicReference<BiConsumer<T, Throwable>> finishedCallback = new AtomicReference<>(null);
    private final String name;
    private final boolean progressEnabled;
    private final ReadOnlyBooleanWrapper finished = new ReadOnlyBooleanWrapper(false);
    
    /**
     * Constructs a new {@code RunningTask}.
     * A progress-monitored task has {@code progress} values between {@code 0} and {@code 1}, 
     * while a task without progress has a constant {@code -1} value.
     */
    RunningTask( @NonNull String name, boolean progressEnabled, @NonNull Runnable cancellationCallback ) {
        this.name = name;
        this.cancellationCallback = cancellationCallback;
        this.progressEnabled = progressEnabled;
        // -1 marks a task without progress. setProgress throws in that case, so the value never
        // changes from -1.
        progress.set( progressEnabled ?  0d : -1d );
    }
    
    public void cancel() {
        // Delegates to the callback. When that is ExecutionState::cancel, a second call throws
        // IllegalStateException.
        cancellationCallback.run();
    }
    
    void finish( T result ) {
        // The callback is read on the completing thread, so a missing callback throws there rather
        // than inside the queued UI action.
        BiConsumer<T, Throwable> effectiveCallback = finishedCallback.get();
        if( effectiveCallback == null ) {
            throw new IllegalStateException( "No finish callback set" );
        }
        
        invokeUi( () -> {
            effectiveCallback.accept(result, null);
            // finished turns true only after the callback has run. Observers of finished therefore
            // see any work the callback did, such as removal from the executor's running list.
            finished.set(true);
        });
    }
    
    void fail( @NonNull Throwable throwable ) {
        BiConsumer<T, Throwable> effectiveCallback = finishedCallback.get();
        if( effectiveCallback == null ) {
            throw new IllegalStateException( "No finish callback set" );
        }
        
        invokeUi( () -> {
            effectiveCallback.accept(null, throwable);
            finished.set(true);
        });
    }
    
    void setProgress( double progress ) {
        if( !progressEnabled ) {
            throw new IllegalStateException( "Progress updates are disabled for this task" );
        }
        // Out-of-range values are clamped rather than rejected. For example, 1.3 becomes 1.0 and
        // -0.2 becomes 0.0.
        if( progress > 1d ) {
            progress = 1d;
        } else if( progress < 0d ) {
            progress = 0d;
        }
        // The parameter was reassigned above, so the lambda needs this effectively final copy.
        final double progressUpdate = progress;
        invokeUi( () -> this.progress.set(progressUpdate) );
    }
    
    void setStatus( @NonNull String status ) {
        invokeUi( () -> this.status.set(status) );
    }
    
    void setFinishedCallback ( @NonNull BiConsumer<T, Throwable> finishedCallback ) {
        if( !this.finishedCallback.compareAndSet(null, finishedCallback) ) {
            throw new IllegalStateException( "Finished callback already registered" );
        }
    }
    
    // Ensures that all updates will come through the UI thread
    private static void invokeUi( Runnable action ) {
        // On the FX thread the action runs at once. From any other thread it is queued with
        // runLater, so getters may return an older value until the queue is processed.
        if( Platform.isFxApplicationThread() ) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }
    
    public boolean isProgressEnabled() {
        return progressEnabled;
    }
    
    public double getProgress () {
        return progress.get();
    }
    
    public ReadOnlyDoubleProperty progressProperty () {
        return this.progress.getReadOnlyProperty();
    }

    public String getStatus () {
        return this.status.get();
    }
    
    public ReadOnlyStringProperty statusProperty () {
        return this.status.getReadOnlyProperty();
    }
    
    public String getName () {
        return this.name;
    }
    
    public boolean isFinished() {
        return finished.get();
    }
    
    public ReadOnlyBooleanProperty finishedProperty() {
        return finished.getReadOnlyProperty();
    }
}
