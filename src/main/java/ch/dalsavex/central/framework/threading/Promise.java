package ch.dalsavex.central.framework.threading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Wraps a {@link CompletableFuture} with additional business logic to clearly 
 * attribute the nature of the operation being represented. Also contains 
 * operations that support progress and cancellation updates.
 */
public class Promise<T>
{
    /**
     * Each chaining method builds on this future and returns a new Promise; this instance itself
     * is never completed here.
     */
    private final CompletableFuture<T> decoratedFuture;
    private final ExecutionState executionState;
    /**
     * Becomes true after the first chaining call or createTask. Each promise can therefore be
     * extended or submitted only once, and chains stay linear.
     */
    private boolean wasUsed = false;

    /**
     * Package-private: promises are created only by CentralExecutor or by wrap, and all promises
     * of one chain share a single ExecutionState.
     */
    Promise( CompletableFuture<T> decoratedFuture, ExecutionState executionState ) {
        this.decoratedFuture = decoratedFuture;
        this.executionState = executionState;
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code fn}
     * operation will be applied to the result of this promise and is guaranteed 
     * to execute after the result of this promise is finished.
     * <p>
     * Note that no guarantees are given on the thread/execution in which the
     * provided {@code fn} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param fn the function to execute after this promise computes its result
     * @param <U> the return type of the {@code fn}
     * @return a promise representing the return value of {@code fn}
     * @throws NullPointerException if {@code fn} is {@code null}
     * @see #thenApplyFX(Function) 
     */
    public <U> Promise<U> thenApply( Function<? super T, ? extends U> fn ) {
        // The promise is marked as used before wrapping, so calling a second chaining method on
        // the same promise throws IllegalStateException.
        updateUsage();
        // A non-async stage. Chains must be built before submit, so it runs on the thread that
        // completed the previous stage, usually a pool thread.
        return wrap( innerFuture -> innerFuture.thenApply(fn) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code fn}
     * operation will be applied to the result of this promise and is guaranteed 
     * to execute after the result of this promise is finished.
     * <p>
     * Note that no guarantees are given on the thread/execution in which the
     * provided {@code fn} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param fn the function to execute after this promise computes its result
     * @param <U> the return type of the {@code fn}
     * @return a promise representing the return value of {@code fn}
     * @see #thenApplyFX(BiFunction) 
     */
    public <U> Promise<U> thenApply( BiFunction<? super T, ExecutionState, ? extends U> fn ) {
        updateUsage();
        // Passes the chain's shared ExecutionState, the same object the first action and the
        // RunningTask use.
        return wrap( innerFuture -> innerFuture.thenApply(
                futureResult -> fn.apply(futureResult, getExecutionState())) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code fn }
     * operation will be applied to the result of this promise and is guaranteed 
     * to execute after the result of this promise is finished. The operation
     * will be run on the JavaFX application thread on which operations have to
     * execute before they can make any changes to properties that will be 
     * observed by a JavaFX GUI. 
     * <p>
     * Note that a promise depending on the operation performed by 
     * {@code thenApplyFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param fn the function to execute after this promise computes its result
     * @param <U> the return type of the {@code fn}
     * @return a promise representing the return value of {@code fn}
     * @see #thenProduceFX(Supplier)
     */
    public <U> Promise<U> thenApplyFX( Function<? super T, ? extends U> fn ) {
        // The background stage blocks its thread until fn has run on the FX thread. The returned
        // value then continues down the chain as the stage result.
        return thenApply( res2 -> executeFX(() -> fn.apply(res2)) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code fn }
     * operation will be applied to the result of this promise and is guaranteed 
     * to execute after the result of this promise is finished. The operation
     * will be run on the JavaFX application thread on which operations have to
     * execute before they can make any changes to properties that will be 
     * observed by a JavaFX GUI. 
     * <p>
     * Note that a promise depending on the operation performed by 
     * {@code thenApplyFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param fn the function to execute after this promise computes its result
     * @param <U> the return type of the {@code fn}
     * @return a promise representing the return value of {@code fn}
     * @see #thenProduceFX(Supplier)
     */
    public <U> Promise<U> thenApplyFX( BiFunction<? super T, ExecutionState, ? extends U> fn ) {
        // The same blocking hand-off as above, with the shared ExecutionState passed through to
        // fn.
        return thenApply( (res2, execState) -> executeFX(() -> fn.apply(res2, execState)) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The operation
     * represented by this promise will be run on the background thread pool.
     * After this promise completes, execution will proceed to the specified
     * {@code action}, but not necessarily on the same thread running this promise.
     * It is guaranteed to be executed after this promise, however.
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code action} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param action the consumer that receives the result of this promise
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @throws NullPointerException if {@code action} is {@code null}
     * @see #thenAcceptFX(Consumer) 
     */
    public Promise<Void> thenAccept( Consumer<? super T> action ) {
        updateUsage();
        // Uses the wrapped future, so a cancellation flag set before this stage makes it fail
        // instead of running the action.
        return wrap( innerFuture -> innerFuture.thenAccept(action) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The operation
     * represented by this promise will be run on the background thread pool.
     * After this promise completes, execution will proceed to the specified
     * {@code action}, but not necessarily on the same thread running this promise.
     * It is guaranteed to be executed after this promise, however.
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code action} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param action the consumer that receives the result of this promise and
     *      an object allowing for introspection (and modification, e.g. to set
     *      progress) of the running task
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenAcceptFX(BiConsumer) 
     */
    public Promise<Void> thenAccept( BiConsumer<? super T, ExecutionState> action ) {
        updateUsage();
        return wrap( innerFuture -> innerFuture.thenAccept(
                futureResult -> action.accept(futureResult, getExecutionState() ) ) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code action}
     * operation consumes the result of this promise and is guaranteed 
     * to execute after the result of this promise is available. The operation
     * will be run on the JavaFX application thread on which operations have to
     * execute before they can make any changes to properties that will be 
     * observed by a JavaFX GUI. 
     * <p>
     * Note that a promise depending on the operation performed by 
     * {@code thenAcceptFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param action the action to execute after this promise computes its result
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenAccept(Consumer)
     * @see #thenRunFX(Runnable) 
     * @see #thenProduceFX(Supplier) 
     */
    public Promise<Void> thenAcceptFX( Consumer<? super T> action ) {
        // The action is run on the FX thread while the background stage waits for it.
        return thenAccept( result -> executeFX(() -> action.accept(result)) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code action}
     * operation consumes the result of this promise and is guaranteed 
     * to execute after the result of this promise is available. The operation
     * will be run on the JavaFX application thread on which operations have to
     * execute before they can make any changes to properties that will be 
     * observed by a JavaFX GUI. 
     * <p>
     * Note that a promise depending on the operation performed by 
     * {@code thenAcceptFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param action the action to execute after this promise computes its result
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenAccept(BiConsumer)
     * @see #thenRunFX(Runnable) 
     * @see #thenProduceFX(Supplier) 
     */
    public Promise<Void> thenAcceptFX( BiConsumer<? super T, ExecutionState> action ) {
        return thenAccept( (result, execState) -> executeFX(() -> action.accept(result, execState)) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The operation
     * represented by this promise will be run on the background thread pool.
     * After this promise completes, execution will proceed to the specified
     * {@code action}, but not necessarily on the same thread running this promise.
     * It is guaranteed to be executed after this promise, however.
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code action} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param action the action to execute after this promise computes its result
     * @return a promise representing the completion of the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @throws NullPointerException if {@code action} is {@code null}
     * @see #thenRunFX(Runnable)
     * @see #thenRunFX(Consumer) 
     * @see #thenProduceFX(Supplier) 
     */
    public Promise<Void> thenRun( Runnable action ) {
        updateUsage();
        // Like the other chaining methods, the previous result is discarded, but a failure of the
        // previous stage still skips the action.
        return wrap( innerFuture -> innerFuture.thenRun(action) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The operation
     * represented by this promise will be run on the background thread pool.
     * After this promise completes, execution will proceed to the specified
     * {@code action}, but not necessarily on the same thread running this promise.
     * It is guaranteed to be executed after this promise, however.
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided <pre>action</pre> is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param action the action to execute after this promise computes its result
     * @return a promise representing the completion of the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenRunFX(Runnable)
     * @see #thenRunFX(Consumer) 
     * @see #thenProduceFX(Supplier) 
     */
    public Promise<Void> thenRun( Consumer<ExecutionState> action ) {
        updateUsage();
        return wrap( innerFuture -> innerFuture.thenRun(() -> action.accept(getExecutionState())) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code action}
     * operation will be executed once the result of this promise is available.
     * The operation will be run on the JavaFX application thread on which 
     * operations have to execute before they can make any changes to properties that 
     * will be observed by a JavaFX GUI.
     * <p>
     * Note that {@code thenRunFX} does not accept a parameter from the result
     * of {@code this}. If a promise depending on the operation performed by 
     * {@code thenRunFX} requires the results of this operation, the result type of {@code this}
     * needs to be feed into the {@code fn}-parameter of the next {@code thenApply} call. 
     * <br>
     * Additionally, note that a promise depending on the operation performed by 
     * {@code thenRunFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param action the function to execute after this promise completed. Does not 
     *      consume this promise's return value.
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenRun(Runnable) 
     * @see #thenRunFX(Consumer)
     * @see #thenProduceFX(Supplier) 
     */
    public Promise<Void> thenRunFX( Runnable action ) {
        // The runnable is handed to executeFX, which blocks the background stage until the FX
        // thread has run it.
        return thenRun( () -> executeFX(action) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code action}
     * operation will be executed once the result of this promise is available.
     * The operation will be run on the JavaFX application thread on which 
     * operations have to execute before they can make any changes to properties that 
     * will be observed by a JavaFX GUI.
     * <p>
     * Note that {@code thenRunFX} does not accept a parameter from the result
     * of {@code this}. If a promise depending on the operation performed by 
     * {@code thenRunFX} requires the results of this operation, the result type of {@code this}
     * needs to be feed into the {@code fn}-parameter of the next {@code thenApply} call. 
     * <br>
     * Additionally, note that a promise depending on the operation performed by 
     * {@code thenRunFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param action the function to execute after this promise completed. Does not 
     *      consume this promise's return value.
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenRun(Consumer) 
     * @see #thenRunFX(Runnable)
     * @see #thenProduceFX(Supplier) 
     */
    public Promise<Void> thenRunFX( Consumer<ExecutionState> action ) {
        return thenRun( executionState -> executeFX(() -> action.accept(executionState) ) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The operation
     * represented by this promise will be run on the background thread pool.
     * After this promise completes, execution will proceed to the specified
     * {@code producer}, but not necessarily on the same thread running this promise.
     * It is guaranteed to be executed after this promise, however.
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code producer} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param producer the operation to execute after this promise computes its result.
     *      Does not consume this promise's return value, but forwards the given {@code producer}'
     *      function to the newly returned {@code Promise<U>} once this promise completes.
     * @return a promise representing the return value of {@code producer} as computed
     *      when this promise completes.
     * @see #thenProduceFX(Supplier) 
     */
    public <U> Promise<U> thenProduce( Supplier<? extends U> producer ) {
        updateUsage();
        // The previous value is ignored. If the previous stage failed, the producer is skipped and
        // the failure propagates.
        return wrap( innerFuture -> innerFuture.thenApply(ignored -> producer.get()) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The operation
     * represented by this promise will be run on the background thread pool.
     * After this promise completes, execution will proceed to the specified
     * {@code producer}, but not necessarily on the same thread running this promise.
     * It is guaranteed to be executed after this promise, however.
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code producer} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param producer the operation to execute after this promise computes its result.
     *      Does not consume this promise's return value, but forwards the given {@code producer}'
     *      function to the newly returned {@code Promise<U>} once this promise completes.
     * @return a promise representing the return value of {@code producer} as computed
     *      when this promise completes.
     * @see #thenProduceFX(Function) 
     */
    public <U> Promise<U> thenProduce( Function<ExecutionState, ? extends U> producer ) {
        updateUsage();
        return wrap( innerFuture -> innerFuture.thenApply(ignored -> 
                    producer.apply(getExecutionState())) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code producer}
     * operation will be executed once the result of this promise is available.
     * The operation will be run on the JavaFX application thread on which 
     * operations have to execute before they can make any changes to properties that 
     * will be observed by a JavaFX GUI.
     * <p>
     * Note that a promise depending on the operation performed by 
     * {@code thenProduceFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param producer the function to execute after this promise completed. Does not 
     *      consume this promise's return value.
     * @return a promise representing the return value of {@code producer}, as computed
     *      by the method after this promise completes
     * @see #thenProduce(Supplier) 
     * @see #thenRunFX(Runnable)
     * @see #thenApplyFX(Function) 
     */
    public <U> Promise<U> thenProduceFX( Supplier<? extends U> producer ) {
        // The supplier overload of executeFX is chosen, so the producer's value becomes the stage
        // result.
        return thenProduce( () -> executeFX(producer) );
    }
    
    /**
     * Adds another background operation to this {@code Promise}. The {@code producer}
     * operation will be executed once the result of this promise is available.
     * The operation will be run on the JavaFX application thread on which 
     * operations have to execute before they can make any changes to properties that 
     * will be observed by a JavaFX GUI.
     * <p>
     * Note that a promise depending on the operation performed by 
     * {@code thenProduceFX} only becomes available once the FX-thread operation
     * concludes. This will consume an FX pulse and compete with other background
     * operations for execution on the FX thread.
     * 
     * @param producer the function to execute after this promise completed. Does not 
     *      consume this promise's return value.
     * @return a promise representing the return value of {@code producer}, as computed
     *      by the method after this promise completes
     * @see #thenProduce(Function) 
     * @see #thenRunFX(Runnable)
     * @see #thenApplyFX(Function) 
     */
    public <U> Promise<U> thenProduceFX( Function<ExecutionState, ? extends U> producer ) {
        return thenProduce( executionState -> executeFX(() -> producer.apply(executionState)) );
    }
    
    /**
     * The returned promise completes with the same result or throwable as this one. The action
     * observes the outcome but does not replace it.
     */
    public Promise<T> whenComplete( BiConsumer<? super T, ? super Throwable> action ) {
        updateUsage();
        return wrap( innerFuture -> innerFuture.whenComplete(action) );
    }
    
    public Promise<T> whenComplete( TriConsumer<? super T, ? super Throwable, ExecutionState> action ) {
        updateUsage();
        // Uses the field directly; it is the same shared state getExecutionState returns.
        return wrap( inner -> inner.whenComplete(
                (result, throwable) -> action.accept(result, throwable, executionState) ) );
    }
    
    public Promise<T> whenCompleteFX( BiConsumer<? super T, ? super Throwable> action ) {
        // Observing on the FX thread still blocks the background stage until the action has run.
        return whenComplete( (result, throwable) -> executeFX(() -> action.accept(result, throwable)) );
    }
    
    public Promise<T> whenCompleteFX( TriConsumer<? super T, ? super Throwable, ExecutionState> action ) {
        return whenComplete( (result, throwable, executionState) -> 
                executeFX(() -> action.accept(result, throwable, executionState)) );
    }
    
    /**
     * Unlike the then* methods, fn also runs on failure, and its return value turns an exceptional
     * outcome into a normal one.
     */
    public <U> Promise<U> handle( BiFunction<? super T, Throwable, ? extends U> fn ) {
        updateUsage();
        // The explicit type argument selects the BiFunction form of CompletableFuture.handle.
        return wrap( inner -> inner.<U>handle(fn) );
    }
    
    public <U> Promise<U> handle( TriFunction<? super T, Throwable, ExecutionState, ? extends U> fn ) {
        updateUsage();
        return wrap( inner -> inner.<U>handle(
                (result, throwable) -> fn.apply(result, throwable, getExecutionState()) ) );
    }
    
    public <U> Promise<U> handleFX( BiFunction<? super T, Throwable, ? extends U> fn ) {
        // fn runs on the FX thread, and its return value becomes the stage result.
        return handle( (res, throwable) -> executeFX(() -> fn.apply(res, throwable)) );
    }
    
    public <U> Promise<U> handleFX( TriFunction<? super T, Throwable, ExecutionState, ? extends U> fn ) {
        return handle( (res, throwable, executionState) -> 
                executeFX(() -> fn.apply(res, throwable, executionState)) );
    }
    
    /**
     * Adds another operation to this promise. Unlike
     * {@link #thenAccept(Consumer) } or similar methods, 
     * {@code thenCatch} only applies if this promise completes
     * exceptionally. If the promise does complete successfully, 
     * the provided {@code action} will <strong>not</strong> be executed. 
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code action} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param action the action to execute after the promise completed exceptionally.
     *      The action receives the thrown {@link Throwable}. Note that {@link java.util.concurrent.CancellationException} 
     *      exceptions are possible, too. See {@link #thenCatch(BiConsumer) } for the 
     *      variant also receiving the executing {@code ExecutionState}. 
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenCatchFX(Consumer) 
     */
    public Promise<Void> thenCatch( Consumer<Throwable> action ) {
        updateUsage();
        // handle runs on both outcomes, and null is always returned. A chain ending here therefore
        // completes normally, so the task is finished rather than failed and the executor logs no
        // error.
        return wrap( inner -> inner.handle(
                (ignored, throwable) -> {
                    if( throwable != null ) {
                        // Failures from earlier stages usually arrive wrapped in
                        // CompletionException, including the CancellationException raised by the
                        // check in wrap, so the cause may need unwrapping.
                        action.accept(throwable);
                    }
                    return null;
                }) );
    }
    
    /**
     * Adds another operation to this promise. Unlike
     * {@link #thenAccept(BiConsumer) } or similar methods, 
     * {@code thenCatch} only applies if this promise completes
     * exceptionally. If the promise does complete successfully, 
     * the provided {@code action} will <strong>not</strong> be executed. 
     * <p>
     * Note that no guarantees are given on the thread on which the
     * provided {@code action} is executed. This function is <strong>not</strong> necessarily 
     * executed on the central thread pool.
     * 
     * @param action the action to execute after the promise completed exceptionally.
     *      The action receives the thrown {@link Throwable}. Note that {@link java.util.concurrent.CancellationException} 
     *      exceptions are possible, too. See {@link #thenCatch(Consumer) } for the 
     *      simpler variant not receiving the executing {@code ExecutionState}. 
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenCatchFX(BiConsumer) 
     */
    public Promise<Void> thenCatch( BiConsumer<Throwable, ExecutionState> action ) {
        updateUsage();
        return wrap( inner -> inner.handle(
                (ignored, throwable) -> {
                    if( throwable != null ) {
                        // The same shared ExecutionState is passed, so the handler can inspect
                        // isCancelled.
                        action.accept(throwable, getExecutionState());
                    }
                    return null;
                }) );
    }
    
    /**
     * Adds another operation to this promise. Unlike
     * {@link #thenAcceptFX(Consumer) } or similar methods, 
     * {@code thenCatchFX} only applies if this promise completes
     * exceptionally. If the promise does complete successfully, 
     * the provided {@code action} will <strong>not</strong> be executed. 
     * <p>
     * Note that this operation runs on the JavaFX thread and {@literal should be paired}
     * with a similar {@code thenCatch} call to take care of background operations
     * being necessary to take care of no longer being referenced in the GUI
     * because of an exception. For instance, a file channel that should be closed
     * in case an error occurs.
     * 
     * @param action the action to execute after the promise completed exceptionally.
     *      The action receives the thrown {@link Throwable}. Note that {@link java.util.concurrent.CancellationException} 
     *      exceptions are possible, too. See {@link #thenCatchFX(BiConsumer) } for the 
     *      variant also receiving the executing {@code ExecutionState}. 
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenCatch(Consumer) 
     */
    public Promise<Void> thenCatchFX( Consumer<Throwable> action ) {
        // The FX hand-off happens only when a throwable is present; successful completion never
        // touches the FX thread here.
        return thenCatch( throwable -> executeFX(() -> action.accept(throwable)) );
    }
    
    /**
     * Adds another operation to this promise. Unlike
     * {@link #thenAcceptFX(BiConsumer) } or similar methods, 
     * {@code thenCatchFX} only applies if this promise completes
     * exceptionally. If the promise does complete successfully, 
     * the provided {@code action} will <strong>not</strong> be executed. 
     * <p>
     * Note that this operation runs on the JavaFX thread and {@literal should be paired}
     * with a similar {@code thenCatch} call to take care of background operations
     * being necessary to take care of no longer being referenced in the GUI
     * because of an exception. For instance, a file channel that should be closed
     * in case an error occurs.
     * 
     * @param action the action to execute after the promise completed exceptionally.
     *      The action receives the thrown {@link Throwable}. Note that {@link java.util.concurrent.CancellationException} 
     *      exceptions are possible, too. See {@link #thenCatchFX(Consumer) } for the 
     *      simpler variant not receiving the executing {@code ExecutionState}. 
     * @return a promise representing the return value of {@code action}, that is
     *      {@code null}, but which signals that the action was executed
     * @see #thenCatch(BiConsumer) 
     */
    public Promise<Void> thenCatchFX( BiConsumer<Throwable, ExecutionState> action ) {
        return thenCatch( (throwable, executionState) -> 
                executeFX(() -> action.accept(throwable, executionState)) );
    }
    
    /**
     * Creates a new {@link RunningTask} from this {@code Promise}.
     * 
     * @param name the name of the running task.
     * @return a task managing the operation described by this {@code Promise}.
     *      This task will be returned immediately and can be accessed while the operation
     *      is running.
     * @throws NullPointerException if {@code name} is {@code null}
     */
    RunningTask<T> createTask( String name ) {
        // Marks the promise as used. A task can only be created from a promise that has not been
        // chained, and the promise cannot be chained afterwards.
        updateUsage();
        
        // Cancelling the task calls cancel(), i.e. cancel(false): it only sets the flag, and a
        // second cancellation throws IllegalStateException.
        RunningTask<T> newTask = new RunningTask<>( name, executionState.isProgressEnabled(),
                executionState::cancel );
        
        // These one-time registrations throw if the shared state already has callbacks. Only one
        // promise per chain can reach this point, because updateUsage has already rejected earlier
        // links.
        executionState.setProgressCallback( newTask::setProgress );
        executionState.setStatusCallback( newTask::setStatus );
        
        // Register callback for completion
        decoratedFuture.whenComplete( (result, throwable) -> {
            // finish and fail both need the finished callback, which submit registers before
            // completing the root future.
            if( throwable != null ) {
                // Fail the task if an exception was thrown during the operation 
                // of this promise.
                newTask.fail( throwable );
            } else {
                newTask.finish( result );
            }
        });
        
        return newTask;
    }
    
    ExecutionState getExecutionState() {
        return this.executionState;
    }
    
    boolean wasUsed() {
        return wasUsed;
    }
    
    private <TRes> Promise<TRes> wrap( Function<CompletableFuture<T>, CompletableFuture<TRes>> futureFn ) {        
        // Every chained stage gets this check in front of it. After cancel or an interrupt, the
        // next stage fails with CancellationException; later then* stages are skipped, while
        // handle, whenComplete and thenCatch still run.
        CompletableFuture<T> cancellationCheckFuture = decoratedFuture.thenApply( value -> {
            executionState.checkCancellation();
            return value;
        });
        
        // The new promise shares this ExecutionState, so all links see one cancellation flag and
        // one set of callbacks.
        return new Promise<TRes>( futureFn.apply(cancellationCheckFuture), executionState );
    }
    
    private void updateUsage() {
        // This check-and-set is a plain field access and relies on a chain being built from a
        // single thread.
        if( wasUsed ) {
            throw new IllegalStateException( "This promise was already used to create a new one" );
        }
        wasUsed = true;
    }
    
    /**
     * Runs the runnable on the FX thread and blocks the caller until it has run. On the FX thread
     * itself it runs inline, because waiting there would block the very thread that must release
     * the latch.
     */
    private void executeFX( Runnable runnable ) {
        if( Platform.isFxApplicationThread() ) {
            runnable.run();
        } else {
            CountDownLatch synchronizationBarrier = new CountDownLatch(1);
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // The finally block releases the waiting thread even if the runnable throws.
            Platform.runLater( () -> {
                try {
                    runnable.run();
                } catch( Throwable t ) {
                    failure.set( t );
                } finally {
                    // Release the barrier unconditionally
                    synchronizationBarrier.countDown();
                }
            });
            
            try {
                synchronizationBarrier.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting fails the stage. The runnable is still queued on the
                // FX thread and may run afterwards.
                throw new CompletionException(e);
            }
            if( failure.get() != null ) {
                throw new CompletionException( failure.get() );
            }
        }
    }
    
    private <U> U executeFX( Supplier<? extends U> supplier ) {
        if( Platform.isFxApplicationThread() ) {
            return supplier.get();
        } else {
            CountDownLatch synchronizationBarrier = new CountDownLatch(1);
            // The result is handed from the FX thread to the waiting thread. The latch's
            // countDown/await ordering makes the value set before countDown visible after await
            // returns.
            AtomicReference<U> result = new AtomicReference<>();
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Platform.runLater( () -> {
                try {
                    result.set( supplier.get() );
                } catch( Throwable t ) {
                    failure.set( t );
                } finally {
                    // Release the barrier unconditionally
                    synchronizationBarrier.countDown();
                }
            });
            
            try {
                synchronizationBarrier.await();
            } catch (InterruptedException e) {
                throw new CompletionException(e);
            }
             
            if( failure.get() != null ) {
                throw new CompletionException( failure.get() );
            }
            return result.get();
        }
    }
}
