package ch.dalsavex.central.framework.threading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.collections.FXCollections;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central access point for background task execution.
 * Provides Promise-based wrappers around standard executors.
 * 
 * The purpose of this class is to provide a central point of access to the thread 
 * pool used to execute background tasks. Executing tasks can be performed using
 * lambdas or {@code Runnable}s or {@code Consumer}s or {@code Supplier}s or
 * {@code Function}s, depending on the type of the return value (or absence thereof) 
 * and the availability of an additional parameter of type {@link ExecutionState}.  
 * 
 * After starting a task, the {@link Promise} object allows registration of 
 * callbacks to chain additional parallel computation tasks.
 */
public class CentralExecutor
{
    private final static Logger log = LoggerFactory.getLogger( CentralExecutor.class );
    
    private final ExecutorService service;
    private final ReadOnlyListWrapper<RunningTask<?>> runningTasks = new ReadOnlyListWrapper<>(
            FXCollections.observableArrayList() );
    
    /**
     * Volatile is required for the double-checked locking below. Without it, another thread could
     * see a non-null reference to an executor that is not fully constructed.
     */
    private volatile static CentralExecutor defaultExecutor = null;
    
    /**
     * Lazily creates one shared executor for the whole application. The lock is taken only while
     * the instance is still null; after that, the volatile read alone is enough.
     */
    public static CentralExecutor getDefaultExecutor() {
        if( defaultExecutor == null ) {
            synchronized( CentralExecutor.class ) {
                if( defaultExecutor == null )
                    defaultExecutor = new CentralExecutor();
            }
        }
        return defaultExecutor;
    }
    
    /**
     * Constructs a {@code CentralExecutor} using an underlying cached thread pool of the JRE. 
     */
    public CentralExecutor() {
        // A cached pool creates threads on demand and reuses idle ones, so the number of
        // concurrently running tasks is not capped here.
        this( Executors.newCachedThreadPool() );
    }
    
    public CentralExecutor( @NonNull ExecutorService service ) {
        this.service = service;
    }
    
    /**
     * Prepares the provided action for asynchronous execution, which starts 
     * once the resulting promise is submitted.
     * The returned {@link Promise} can be used to chain and check for additional 
     * actions to execute in the background.
     * 
     * @param action the action to execute in the background
     * @return a {@link Promise} wrapping the provided action
     */
    public Promise<?> runAsync( @NonNull Runnable action ) {
        // The root future is completed only by submit(). Until then the chained action is
        // registered but never runs, which is why every runAsync/produceAsync call only prepares
        // work.
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        // The ExecutionState keeps the root future, so submit() can later find and complete it
        // through the last promise of the chain.
        return new Promise<>( rootFuture.thenRunAsync(action, service ), new ExecutionState(rootFuture) );
    }
    
    /**
     * Prepares the provided action for asynchronous execution, which starts 
     * once the resulting promise is submitted.
     * The returned {@link Promise} can be used to chain and check for additional 
     * actions to execute in the background.
     * 
     * @param action the action to execute in the background
     * @return a {@link Promise} wrapping the provided action
     */
    public Promise<?> runAsync( @NonNull Consumer<ExecutionState> action ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        ExecutionState executionState = new ExecutionState(rootFuture);
        // The lambda captures the same ExecutionState that is handed to the Promise. Cancellation
        // set through the RunningTask is therefore visible to the action.
        return new Promise<>( rootFuture.thenRunAsync(() -> action.accept(executionState), service ), executionState );
    }
    
    /**
     * Prepares the provided action for asynchronous execution, which starts 
     * once the resulting promise is submitted.
     * The returned {@code Promise} can be used to chain and check for additional 
     * actions to execute in the background. Additionally, the running task
     * can report its progress if {@code isProgressEnabled} is set.
     * 
     * @param action the action to execute in the background
     * @param isProgressEnabled if this operation will set progress updates
     * @return a {@link Promise} wrapping the provided action
     */
    public Promise<?> runAsync( @NonNull Runnable action, boolean isProgressEnabled ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        return new Promise<>( rootFuture.thenRunAsync(action, service ), 
                new ExecutionState(rootFuture, isProgressEnabled) );
    }
    
    /**
     * Prepares the provided action for asynchronous execution, which starts 
     * once the resulting promise is submitted.
     * The returned {@code Promise} can be used to chain and check for additional 
     * actions to execute in the background. Additionally, the running task
     * can report its progress if {@code isProgressEnabled} is set.
     * 
     * @param action the action to execute in the background
     * @param isProgressEnabled if this operation will set progress updates
     * @return a {@link Promise} wrapping the provided action
     */
    public Promise<?> runAsync( @NonNull Consumer<ExecutionState> action, boolean isProgressEnabled ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        ExecutionState executionState = new ExecutionState(rootFuture, isProgressEnabled);
        return new Promise<>( rootFuture.thenRunAsync(() -> action.accept(executionState), service ), executionState );
    }
    
    /**
     * Prepares the provided producer for asynchronous execution, which starts 
     * once the resulting promise is submitted. The value returned by the provided {@code producer}
     * is made available via the returned {@link Promise}.
     * 
     * @param producer a {@code Supplier} that will make the return value 
     *      of this function available via the returned {@code Promise}
     * @return a {@link Promise} of the value returned by {@code producer}
     * @param <U> the type returned by {@code producer}
     */
    public <U> Promise<U> produceAsync( @NonNull Supplier<? extends U> producer ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        // The root future only ever completes with null, so its value is ignored and the producer
        // supplies the real result.
        return new Promise<>( rootFuture.thenApplyAsync(ignored -> producer.get(), service ),
                new ExecutionState( rootFuture ) );
    }
    
    /**
     * Prepares the provided producer for asynchronous execution, which starts 
     * once the resulting promise is submitted. The value returned by the provided {@code producer}
     * is made available via the returned {@link Promise}.
     * 
     * @param producer a {@code Function} that will make the return value 
     *      of this function available via the returned {@code Promise}
     * @return a {@link Promise} of the value returned by {@code producer}
     * @param <U> the type returned by {@code producer}
     */
    public <U> Promise<U> produceAsync( @NonNull Function<ExecutionState, ? extends U> producer ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        ExecutionState executionState = new ExecutionState( rootFuture );
        return new Promise<>( rootFuture.thenApplyAsync(ignored -> 
                producer.apply(executionState), service ),
                executionState );
    }
    
    /**
     * Prepares the provided producer for asynchronous execution, which starts 
     * once the resulting promise is submitted. The value returned by the provided {@code producer}
     * is made available via the returned {@code Promise}. Additionally, 
     * the running task can report its progress if {@code isProgressEnabled} is set.
     * 
     * @param producer a {@code Supplier} that will make the return value 
     *      of this function available via the returned {@code Promise}
     * @param isProgressEnabled if this operation will set progress updates
     * @return a {@link Promise} of the value returned by {@code producer}
     * @param <U> the type returned by {@code producer}
     */
    public <U> Promise<U> produceAsync( @NonNull Supplier<? extends U> producer,
            boolean isProgressEnabled ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        return new Promise<>( rootFuture.thenApplyAsync(ignored -> producer.get(), service ),
                new ExecutionState( rootFuture, isProgressEnabled ) );
    }
    
    /**
     * Prepares the provided producer for asynchronous execution, which starts 
     * once the resulting promise is submitted. The value returned by the provided {@code producer}
     * is made available via the returned {@code Promise}. Additionally, 
     * the running task can report its progress if {@code isProgressEnabled} is set.
     * 
     * @param producer a {@code Function} that will make the return value 
     *      of this function available via the returned {@code Promise}
     * @param isProgressEnabled if this operation will set progress updates
     * @return a {@link Promise} of the value returned by {@code producer}
     * @param <U> the type returned by {@code producer}
     */
    public <U> Promise<U> produceAsync( @NonNull Function<ExecutionState, ? extends U> producer,
            boolean isProgressEnabled ) {
        CompletableFuture<?> rootFuture = new CompletableFuture<>();
        ExecutionState executionState = new ExecutionState( rootFuture, isProgressEnabled );
        return new Promise<>( rootFuture.thenApplyAsync(ignored -> 
                producer.apply(executionState), service ),
                executionState );
    }
    
    /**
     * Submits a promise for execution in this executor.
     * The promise will execute and the returned {@link RunningTask} 
     * will be made available via a read-only property on this {@code CentralExecutor}.
     *
     * @param promise   the promise to execute
     * @param taskName  the name for the returned {@link RunningTask}
     * @param <T>       the type returned by the provided {@code promise}
     *
     * @return the task representing the execution of {@code promise},
     *          allowing for definition of callbacks for messages like
     *          progress updates or termination, as well as cancellation.
     */
    public <T> RunningTask<T> submit( @NonNull Promise<T> promise,
            @NonNull String taskName ) {
        // createTask marks the promise as used. A promise that was already chained, or already
        // submitted, makes this throw IllegalStateException, so only the last link of a chain can
        // be submitted.
        RunningTask<T> task = promise.createTask(taskName);
        
        // This must happen before the root future is completed below. Otherwise the chain could
        // finish first, and RunningTask.finish/fail would throw because no finished callback is
        // set yet.
        task.setFinishedCallback( (result, throwable) -> {
            handleFinishedTask( result, throwable, task );
        });
        
        // The list is an FX observable list that GUI code observes, so it is only modified on the
        // FX application thread.
        if( Platform.isFxApplicationThread() ) {
            runningTasks.add( task );
        } else {
            // Platform.runLater runs runnables in posting order. This add is posted before the
            // root future is completed, so it always runs before the removal that
            // handleFinishedTask posts later.
            Platform.runLater( () -> runningTasks.add(task) );
        }
        // Completing the root future starts the chain. Because the first stage is an async stage
        // on the service, the action runs on a pool thread and submit() returns without waiting
        // for it.
        promise.getExecutionState().getRootFuture().complete(null);
        return task;
    }
    
    private <T> void handleFinishedTask( T result, Throwable throwable, RunningTask<T> task ) {
        // Reached only through RunningTask.finish/fail, which route the callback through the FX
        // thread.
        assert Platform.isFxApplicationThread();
        
        if( throwable != null ) {
            // A throwable arrives here only if the chain still ended exceptionally; a trailing
            // thenCatch or a recovering handle turns failures into normal completion, and those
            // are not logged here.
            log.error( String.format("Background task \"%s\" failed silently with exception", 
                    task.getName()), throwable );
        } else if( log.isDebugEnabled() ) {
            log.debug( "Task \"{}\" completed with result {}", task.getName(), result );
        }
        // RunningTask does not override equals, so this removes exactly the submitted task
        // instance.
        runningTasks.remove(task);
    }
    
    public void shutdown() {
        // Stops the service from accepting new work. Tasks already running are not interrupted.
        service.shutdown();
    }
    
    /**
     * Callers get a read-only view. Additions and removals only ever happen on the FX thread.
     */
    public ReadOnlyListProperty<RunningTask<?>> getRunningTasks() {
        return runningTasks.getReadOnlyProperty();
    }
}
