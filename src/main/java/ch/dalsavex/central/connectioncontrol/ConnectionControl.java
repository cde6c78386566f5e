/*
 * Keeps at most one printer connection and runs background work for it, all through static state.
 * Connector services found by ServiceLoader run on a single "Connection" thread. Their results
 * come back through one shared callback on the JavaFX thread, which adds the first connected
 * printer to connectedPrinters. A single scheduler thread runs two kinds of work: the auto-connect
 * tick every 3 seconds, and registered PolledCommand jobs that send commands to the printer at a
 * fixed rate. The shutdown flag and nrConnectorsRunningOrSubmitted coordinate these threads, and
 * disconnect, cancel and shutdown each stop the polling jobs before touching the printers.
 */
package ch.dalsavex.central.connectioncontrol;

import ch.dalsavex.central.framework.GUIHandler;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.connecting.Connector;
import ch.dalsavex.comm.connecting.ConnectorResult;
import ch.dalsavex.comm.signals.Signal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller making sure to only allow single connections. Also provides means
 * of running polling commands.
 * 
 */
public final class ConnectionControl {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionControl.class);

    /**
     * When true, the public entry points and each auto-connect tick refuse to start connectors
     * while connectedPrinters is non-empty.
     */
    private static final boolean ALLOWING_ONLY_SINGLE_CONNECTION = true;
    
    /**
     * Changed only inside onFinishConnectingAction on the JavaFX thread, by the disconnect
     * listener, and by disconnectAllPrinters; after shutdown it is left as is.
     */
    private static final ObservableList<ConnectedPrinter> connectedPrinters = new ObservableListWrapper<>(new ArrayList<ConnectedPrinter>());
    
    private static volatile boolean shutdown = false;

    private static final String SCHEDULER_BASENAME = "Connection-Scheduler";
    /**
     * One thread, and its name doubles as the check in PolledCommand.run, so the polling jobs, the
     * auto-connect ticks and waitOnPollingThread all run strictly one after another.
     */
    private static final ScheduledExecutorService SCHEDULER_POLLING = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(SCHEDULER_BASENAME).build());
    
    /**
     * Single thread, so connectors submitted together run one after the other, never in parallel.
     */
    private static final ExecutorService EXECUTOR_CONNECTION = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("Connection").build());
    
    // registered polling jobs, so they can be cancelled all together
    private static final ArrayList<PolledCommand> pollingJobs = new ArrayList<>();
    
    /**
     * The auto-connect tick reads this flag from the scheduler thread; it is volatile so a pause
     * takes effect on the next tick.
     */
    private static volatile boolean currentlyAutoConnecting = false;
    
    /**
     * Guarded by the class lock in startAutoConnecting, so the connector lookup and the scheduling
     * happen at most once per JVM.
     */
    private static boolean autoConnectorInitialized = false;

    private static GUIHandler guiHandler;
    
    public static void setGUIHandler(final GUIHandler guiHandler) {
        
        ConnectionControl.guiHandler = guiHandler;
    }
    
    private static volatile boolean connectorRunningHACK = false;
    
    /**
     * Number of connectors submitted or still running, both from the
     * ConnectorAutoRunner and #singleRunConnector; decremented when a
     * connector reports its results.
     */
    private static final AtomicInteger nrConnectorsRunningOrSubmitted = new AtomicInteger(0);
    
    /**
     * Shared finish callback for every connector: it hops to the JavaFX thread, shows each info
     * message, and adopts the first printer it finds. It breaks at that point, so results after it
     * in the same set are not shown. The counter is decremented once per call, and only when the
     * set is non-null.
     */
    private static final Consumer<Set<ConnectorResult>> onFinishConnectingAction = (final Set<ConnectorResult> cc) -> {
            
        if (null != cc) {
            Platform.runLater(() -> {
                
                for (final ConnectorResult cm : cc) {

                    if (null != cm.getInfo()) {
                        if (null != guiHandler) {
                            guiHandler.showAndLogInfo(cm.getInfo());
                        }
                    }
                    if (null != cm.getConnectorException()) {
                        log.error("Connection failure, code {}", cm.getConnectorException().getErrorCode(), cm.getConnectorException());
                    }
                    else {
                        final ConnectedPrinter cp = cm.getConnectedPrinter();
                        if (null != cp) {

                                // drop the printer from the list once it gets disconnected
                                cp.connectedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {

                                    if (!newValue & !shutdown) {
                                        connectedPrinters.remove(cp);
                                    }

                                });
                            connectedPrinters.add(cp);
                            
                            // only a single connection is allowed
                            break;

                        }
                        else {

                            log.error("No connector exception present but connectedPrinter was null");

                        }
                    }
                }

                nrConnectorsRunningOrSubmitted.decrementAndGet();
                
            });
        }
    };
    
    /**
     * Throws even when reached through reflection, so the class can never be instantiated.
     */
    private ConnectionControl() {
        throw new AssertionError();
    }
    
    /**
     * Starts auto connecting, running the available connectors periodically.
     * At any time, only one connection is allowed.
     */
    public static synchronized void startAutoConnecting() throws ServiceConfigurationError {
    
        if (currentlyAutoConnecting)
            return;
        
        if (shutdown)
            return;
        
        if (ALLOWING_ONLY_SINGLE_CONNECTION & !connectedPrinters.isEmpty()) {
            log.warn("Allowing only single connections, already connected one, so won't allow starting auto connector");
            return;
        }

        // If the lookup finds no connectors, nothing is scheduled, but the flag is still set, so
        // later calls do not look again.
        if (!autoConnectorInitialized) {
            
            initAutoConnector();
            autoConnectorInitialized = true;
            
        }
        
        currentlyAutoConnecting = true;
        
    }
    
    /**
     * The ServiceConfigurationError comes from ServiceLoader iteration when a provider cannot be
     * loaded, and is passed on to the caller.
     */
    private static void initAutoConnector() throws ServiceConfigurationError { 
        
        final Collection<Connector> connectors = new ArrayList<>();
        final ServiceLoader<Connector> serviceLoader = ServiceLoader.load(Connector.class);
        final Iterator<Connector> it = serviceLoader.iterator();  
        while(it.hasNext()){  
            connectors.add(it.next());  
        }
        
        if (null == connectors | connectors.isEmpty()) {
            log.warn("No connectors found in lookup");
            return;
        }
        
        for (final Connector connector : connectors) {
            
            connector.setOnFinish(onFinishConnectingAction);
            
        }
        
        final ConnectorAutoRunner connectorRunner = new ConnectorAutoRunner(connectors);
        
        // First tick 1 s after setup, then every 3 s. The runner keeps ticking while paused and
        // simply returns.
        final ScheduledFuture<?> futureTask = SCHEDULER_POLLING.scheduleAtFixedRate(connectorRunner, 1, 3, TimeUnit.SECONDS);
        connectorRunner.setFutureTask(futureTask);
                
    }
    
    /**
     * Only clears the flag; any connectors already submitted still run and can still connect.
     */
    public static void pauseAutoConnecting() {
        
        currentlyAutoConnecting = false;
        
    }
    
    /**
     * The counter is raised before submit so the auto-connect tick sees a connector pending and
     * does not submit its own batch alongside it.
     */
    public static void singleRunConnector(final Connector connector) {
        
        if (ALLOWING_ONLY_SINGLE_CONNECTION & !connectedPrinters.isEmpty()) {
            log.warn("Denying running connector, only single connection allowed");
            return;
        }
        
        if (shutdown)
            return;
        
        connector.setOnFinish(onFinishConnectingAction);
        nrConnectorsRunningOrSubmitted.incrementAndGet();
        EXECUTOR_CONNECTION.submit(connector);
    }
    
    public static ObservableList<ConnectedPrinter> getConnectedPrinters() {
        return connectedPrinters;
    }
    
    /**
     * Polling is stopped first so no job sends a command to a printer while it is disconnecting.
     * cancel(true) may interrupt a job that is mid-run on the scheduler thread.
     */
    public static synchronized void disconnectAllPrinters() {
        
        // stop polling jobs first
        for (PolledCommand p : pollingJobs) {
            p.setActivated(false);
            if (null != p.thisFutureTask)
                p.thisFutureTask.cancel(true);
        }
        
        for (ConnectedPrinter cp : connectedPrinters) {
            cp.disconnect();
        }
        pollingJobs.clear();
           
        // Once shutdown has begun the list is left as it was, matching the disconnect listener.
        if (!shutdown) {
            connectedPrinters.clear();
        }
        
    }

    /**
     * The flag is set before taking the class lock, so running polls, listeners and auto-connect
     * ticks see it at once. The executors are shut down without waiting for their tasks to finish.
     */
    public static void shutdown() {

        shutdown = true;
        
        synchronized(ConnectionControl.class) {
            
            for (PolledCommand p : pollingJobs) {
                p.setActivated(false);
                if (null != p.thisFutureTask)
                    p.thisFutureTask.cancel(true);
            }
            
            for (ConnectedPrinter cp : connectedPrinters) {
                cp.disconnect();
            }
            pollingJobs.clear();
            
            EXECUTOR_CONNECTION.shutdown();
            SCHEDULER_POLLING.shutdown();
            
        }

    }
    
    public static synchronized void cancelAllPollingJobs() {
        for (PolledCommand p : pollingJobs) {
            p.setActivated(false);
            if (null != p.thisFutureTask)
                p.thisFutureTask.cancel(true);
        }
        pollingJobs.clear();
    }
    
    /**
     * Because the scheduler has one thread, the permit is released only once that thread picks
     * this task up, after any job running at the time. A caller acquiring the semaphore can
     * therefore wait for the polling thread to become free.
     */
    public static synchronized void waitOnPollingThread(final Semaphore block) {
        SCHEDULER_POLLING.submit(() -> {
            block.release();
        });
    }


    public static synchronized boolean addPollingJob(final PolledCommand pollingJob) {
        
        // First run after 200 ms, then every intervalSeconds converted to milliseconds, for
        // example 2 → every 2000 ms. A non-positive interval makes scheduleAtFixedRate throw
        // IllegalArgumentException before the job is registered.
        pollingJob.thisFutureTask = SCHEDULER_POLLING.scheduleAtFixedRate(pollingJob, 200, pollingJob.intervalSeconds * 1000L, TimeUnit.MILLISECONDS);
        pollingJobs.add(pollingJob);
        return true;
        
    }
    
    /**
     * Returns false, and touches nothing, when the job was not registered; otherwise it
     * deactivates and cancels the job.
     */
    public static synchronized boolean removePollingJob(final PolledCommand pollingJob) {
        
        if (pollingJobs.remove(pollingJob)) {
            
            pollingJob.setActivated(false);
            if (null != pollingJob.thisFutureTask)
                pollingJob.thisFutureTask.cancel(true);
            
            return true;
        }
        return false;
        
    }

    /**
     * One periodic command to one printer. Each run sends the command, and answers go to
     * answerCallback. A transmission error first cancels every polling job and is then passed to
     * the optional errorCallback.
     */
    public static class PolledCommand implements Runnable {
        
        private static final Logger logPolledCommand = LoggerFactory.getLogger(PolledCommand.class);
        
        private final Command command;
        private final Consumer<Signal> answerCallback;
        private final long intervalSeconds;
        private final ConnectedPrinter connectedPrinter;
        private volatile boolean activated = true;
        /**
         * Set by addPollingJob after construction and read by the cancel paths.
         */
        private ScheduledFuture<?> thisFutureTask;
        private final Consumer<TransmitionException> errorCallback;
        private final Consumer<TransmitionException> masterErrorCallback;
        
        public PolledCommand(final ConnectedPrinter connectedPrinter, final Command command, final Consumer<Signal> answerCallback, 
                             final Consumer<TransmitionException> errorCallback, final long intervalSeconds) {
            // Checked only when the JVM runs with assertions enabled.
            assert null != connectedPrinter & null != command & null != answerCallback & 0 < intervalSeconds;
            this.command = command;
            this.answerCallback = answerCallback;
            this.intervalSeconds = intervalSeconds;
            this.connectedPrinter = connectedPrinter;
            this.errorCallback = errorCallback;
            // on a transmission error all polling jobs are cancelled before the error is passed on
            masterErrorCallback = (t) -> {
                    logPolledCommand.warn("Encountered transmission exception, canceling all future tasks, polled comand '{}'", command.getName());
                    cancelAllPollingJobs();
                    if (null != this.errorCallback)
                        this.errorCallback.accept(t);
            };
        }
        
        public void setActivated(final boolean activated) {
            this.activated = activated;
        }
        public boolean isActivated() {
            return activated;
        }

        @Override
        public void run() {
            
            // A disconnected printer or a shutdown cancels later runs, but does not interrupt this
            // one, which still goes through the checks below.
            if (!connectedPrinter.isConnected() | shutdown) {
                logPolledCommand.warn("Printer connected {}, shutdown {}, canceling future invokations of this polling task",
                                      connectedPrinter.isConnected(), shutdown);
                if (null != this.thisFutureTask)
                    this.thisFutureTask.cancel(false);
            }
            
            if (!activated)
                return;
            // Guards against direct calls from other threads: such a call cancels the job's
            // schedule and sends nothing.
            if (!Thread.currentThread().getName().startsWith(ConnectionControl.SCHEDULER_BASENAME)) {
                logPolledCommand.warn("Not running on correct thread; returning");
                if (null != this.thisFutureTask)
                    this.thisFutureTask.cancel(false);
                return;
            }
            
            connectedPrinter.sendCommand(command, answerCallback, masterErrorCallback);
        }
        
    }
    
    /**
     * Periodic auto-connect tick: it submits one batch of all connectors when auto-connect is on,
     * no printer is connected and no earlier connector is still pending.
     */
    private static class ConnectorAutoRunner implements Runnable {
        
        private ScheduledFuture<?> thisFutureTask;
        private final Collection<? extends Connector> connectors;
        
        public ConnectorAutoRunner(final Collection<? extends Connector> connectors) {
            this.connectors = connectors;
        }

        @Override
        public void run() {
            
            if (shutdown) {
                
                if (null != thisFutureTask)   
                    this.thisFutureTask.cancel(false);
                
                return;
            }

            if (!currentlyAutoConnecting)
                return;
            
            if (ALLOWING_ONLY_SINGLE_CONNECTION & !connectedPrinters.isEmpty())
                return;
            
            // don't pile up connectors while previous ones are still pending
            if (0 < nrConnectorsRunningOrSubmitted.get()) {
                log.debug("Connectors already running/submitted - not submitting ({} running)", nrConnectorsRunningOrSubmitted.get());
                return;
            }
            
            
            // The counter is raised by the batch size before submitting, and each connector's
            // finish callback lowers it by one. With 3 connectors the counter becomes 3, and later
            // ticks skip until all three have reported.
            nrConnectorsRunningOrSubmitted.addAndGet(connectors.size());
            
            for (final Connector connector : connectors) {
                EXECUTOR_CONNECTION.submit(connector);
            }
        }

        /**
         * Called right after scheduling. The first tick comes 1 s later, so the field is normally
         * set by then, and the null check in run covers the case where it is not.
         */
        public void setFutureTask(final ScheduledFuture<?> thisFutureTask) {
            this.thisFutureTask = thisFutureTask;
        }
        
        
    }
    
}
