/*
 * Mirrors a connected printer's live state into JavaFX read-only properties and into observable
 * sets of error and warning codes. managePrinter tears down any previous printer, then registers
 * five polled commands with ConnectionControl. Each job's signal handler checks the reply type and
 * pushes changed values onto the FX thread with Platform.runLater. The general state handler also
 * compares the error and warning hashes it receives with the last ones seen, and on a change sends
 * a one-off request for the full error or warning frame. Transmission failures from every job go
 * to handleException, and the pollX methods switch individual jobs on and off after setup.
 */
package ch.dalsavex.central.printers.kit;

import ch.dalsavex.central.connectioncontrol.ConnectedPrinterPropertyModel;
import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.RequestGeneralPrinterState;
import ch.dalsavex.comm.commands.RequestPowderSurfaceTemp;
import ch.dalsavex.comm.commands.RequestPrintStatus;
import ch.dalsavex.comm.kit.ConnectedPrinterKit;
import ch.dalsavex.comm.kit.commands.RequestChamberTemperatureKit;
import ch.dalsavex.comm.kit.commands.RequestErrorFrame;
import ch.dalsavex.comm.kit.commands.RequestGeneralPrinterStateKit;
import ch.dalsavex.comm.kit.commands.RequestWarmupPrintCountdownKit;
import ch.dalsavex.comm.kit.commands.RequestWarningFrame;
import ch.dalsavex.comm.kit.signals.ErrorFrame;
import ch.dalsavex.comm.kit.signals.WarmupPrintCountdownKit;
import ch.dalsavex.comm.kit.signals.WarningFrame;
import ch.dalsavex.comm.signals.GeneralPrinterState;
import ch.dalsavex.comm.signals.PrintStatus;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.signals.SingleTemperature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedPrinterPropertyModelKit implements ConnectedPrinterPropertyModel {
	
	private static final Logger log = LoggerFactory.getLogger(ConnectedPrinterPropertyModelKit.class);
	
	/**
	 * Master switch for polling: when false, the state job is registered inactive and
	 * pollProgress, pollWarmupCountdown and pollGeneralPrinterState can never activate a job.
	 */
	private static final boolean DO_POLLING = true;

	/**
	 * Intervals in seconds handed to each PolledCommand; the warmup countdown job reuses the
	 * progress interval of 3.
	 */
	private static final int STATE_POLLING_SEC_INTERVALL = 3;
	private static final int PROGRESS_POLLING_SEC_INTERVALL = 3;
	private static final int CHAMBERTEMP_POLLING_SEC_INTERVALL = 2;
	private static final int SURFACE_POLLING_SEC_INTERVALL = 2;

	/**
	 * Null while no printer is managed; set only after managePrinter has accepted a connected
	 * printer of the kit type, and every polled command and handler reads its spec to build
	 * requests.
	 */
	private ConnectedPrinterKit connectedPrinter;

	/**
	 * Codes the printer currently reports; updateSet changes them in place, so observers see only
	 * the codes that came or went.
	 */
	private final ObservableSet<Integer> errors = FXCollections.observableSet(new Integer[0]);
	private final ObservableSet<Integer> warnings = FXCollections.observableSet(new Integer[0]);

	/**
	 * Every job this model registered with ConnectionControl, so killPolling can remove exactly
	 * these and no others.
	 */
	private final ArrayList<ConnectionControl.PolledCommand> polledCommands = new ArrayList<>();

	// Current State Wrapper
	private final ReadOnlyIntegerWrapper generalPrinterStateProperty = new ReadOnlyIntegerWrapper();
	private final ReadOnlyBooleanWrapper connectedProperty = new ReadOnlyBooleanWrapper(false);
	private final ReadOnlyIntegerWrapper printPercentageCompleteProperty = new ReadOnlyIntegerWrapper(0);
	private final ReadOnlyDoubleWrapper chamberTemperatureProperty = new ReadOnlyDoubleWrapper(-1.0);
	private final ReadOnlyDoubleWrapper surfaceTemperatureProperty = new ReadOnlyDoubleWrapper(-1.0);
	private final ReadOnlyIntegerWrapper printCurrentLayerProperty = new ReadOnlyIntegerWrapper(0);
	private final ReadOnlyIntegerWrapper warmupcountdownProperty= new ReadOnlyIntegerWrapper(0);

	/** Polling commands */
	private ConnectionControl.PolledCommand polledCommandProgress;
	private ConnectionControl.PolledCommand polledCommandPrinterState;
	private ConnectionControl.PolledCommand polledCommandChamberTemp;
	private ConnectionControl.PolledCommand polledCommandSurfaceTemp;
	private ConnectionControl.PolledCommand polledCommandWarmupcoundown;

	/**
	 * Last error and warning hashes seen in a state reply; a differing hash triggers a frame
	 * request, and 0 is both the start value and the value restored on reset.
	 */
	private int currentErrorCodeHash = 0;
	private int currentWarningCodeHash = 0;

	/**
	 * Puts every property and set back to its reset value so a new printer starts from an empty
	 * view. Unbind must come first, because setting a bound JavaFX property throws.
	 */
	private void resetPropperties() {
		connectedProperty.unbind();
		connectedProperty.set(false);
		generalPrinterStateProperty.set(0);
		printPercentageCompleteProperty.set(-1);
		chamberTemperatureProperty.set(-1.0);
		surfaceTemperatureProperty.set(-1.0);
		printCurrentLayerProperty.set(0);
		warmupcountdownProperty.set(0);

		errors.clear();
		warnings.clear();

		currentErrorCodeHash = 0;
		currentWarningCodeHash = 0;
	}

	/**
	 * Removes this model's jobs from ConnectionControl, waits for the polling thread, and only
	 * then forgets them.
	 */
	private void killPolling() {
		for (ConnectionControl.PolledCommand pc : polledCommands) {
			ConnectionControl.removePollingJob(pc);
		}

		// The first acquire takes the semaphore's only permit, so the second acquire blocks until
		// that permit is released again; an interrupt skips the wait silently and teardown
		// continues.
		Semaphore block = new Semaphore(1);
		try {
			block.acquire();
			ConnectionControl.waitOnPollingThread(block);

			block.acquire(); // wait until the polling thread releases the block
		} catch (InterruptedException e) {
			// ignored
		}

		polledCommands.clear();

		pollingProgress = false;
	}

	/**
	 * Creates polling, adds it to list of all polled commands, add polling to ConnectionControl
	 * **/
	private void initpollPrinterState() {
		// The state job shares printerStateSignalHandler with quikRequestPrinterState, so polled
		// and one-off replies update the model the same way.
		polledCommandPrinterState = new ConnectionControl.PolledCommand(connectedPrinter,
				connectedPrinter.getSpec().getCof().createComRequestGeneralPrinterState(), printerStateSignalHandler,
				transmitionException -> {
					log.warn("Polling failure of {}", RequestGeneralPrinterStateKit.class.getSimpleName());
					handleException(transmitionException);
				}, STATE_POLLING_SEC_INTERVALL);
		// Activation follows DO_POLLING; managePrinter then calls pollGeneralPrinterState(true),
		// which sets the tracking flag that later allows the job to be stopped.
		polledCommandPrinterState.setActivated(DO_POLLING);
		polledCommands.add(polledCommandPrinterState); // add, so we can deactivate later
		ConnectionControl.addPollingJob(polledCommandPrinterState);
	}
	
	private void initpollProgress(){
		polledCommandProgress = new ConnectionControl.PolledCommand(connectedPrinter,
				connectedPrinter.getSpec().getCof().createComRequestPrintStatus(), signal -> {
					// Null and wrong-type replies are logged and dropped without touching any
					// property.
					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestPrintStatus.class.getSimpleName(), PrintStatus.class.getSimpleName());
						return;
					}

					if (!(signal instanceof PrintStatus)) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestPrintStatus.class.getSimpleName(), PrintStatus.class.getSimpleName());
						return;
					}
					final PrintStatus ps = (PrintStatus) signal;
					log.debug(
						"Progress polling, percentage complete '{}%', is printing '{}', current layer '{}', elapsed time '{}'",
						ps.getPercentageComplete(), ps.isPrinting(), ps.getCurrentLayer(), ps.getElapsedTime());

					// Compares before scheduling so unchanged readings queue no FX task; the set
					// itself runs on the FX thread.
					if (printPercentageCompleteProperty.get() != ps.getPercentageComplete()) {
						Platform.runLater(() -> printPercentageCompleteProperty.set(ps.getPercentageComplete()));
					}

					if (printCurrentLayerProperty.get() != ps.getCurrentLayer()) {
						Platform.runLater(() -> printCurrentLayerProperty.set(ps.getCurrentLayer()));
					}
				}, transmitionException -> {
					log.warn("Polling failure of {}", RequestPrintStatus.class.getSimpleName());
					handleException(transmitionException);
				}, PROGRESS_POLLING_SEC_INTERVALL);
		// Registered inactive; only pollProgress(true) starts it.
		polledCommandProgress.setActivated(false);
		polledCommands.add(polledCommandProgress); // add, so we can deactivate later
		ConnectionControl.addPollingJob(polledCommandProgress);
	}

	private void initpollChamberTemp(){
		polledCommandChamberTemp = new ConnectionControl.PolledCommand(connectedPrinter,
				connectedPrinter.getSpec().getCof().createComRequestChamberTemp(), signal -> {
					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestChamberTemperatureKit.class.getSimpleName(), SingleTemperature.class.getSimpleName());
						return;
					}
					if (!(signal instanceof SingleTemperature)) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestChamberTemperatureKit.class.getSimpleName(), SingleTemperature.class.getSimpleName());
						return;
					}
					final SingleTemperature st = (SingleTemperature)signal;					
					// Doubles are compared exactly, so any change in the reported temperature,
					// however small, schedules an update.
					if (chamberTemperatureProperty.get() != st.getTemperature()) {
						Platform.runLater(() -> chamberTemperatureProperty.set(st.getTemperature()));
					} 
				}, transmitionException -> {
					log.warn("Polling failure of {}", RequestChamberTemperatureKit.class.getSimpleName());
					handleException(transmitionException);
				}, CHAMBERTEMP_POLLING_SEC_INTERVALL);
		// Unlike the state, progress and warmup jobs, the chamber and surface temperature jobs get
		// no setActivated call before they are registered.
		polledCommands.add(polledCommandChamberTemp); // add, so we can deactivate later
		ConnectionControl.addPollingJob(polledCommandChamberTemp);
	}
	
	private void initpollSurfaceTemp(){
		polledCommandSurfaceTemp = new ConnectionControl.PolledCommand(connectedPrinter,
				connectedPrinter.getSpec().getCof().createComRequestPowderSurfaceTemp(), signal -> {
					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestPowderSurfaceTemp.class.getSimpleName(), SingleTemperature.class.getSimpleName());
						return;
					}
					if (!(signal instanceof SingleTemperature)) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestPowderSurfaceTemp.class.getSimpleName(), SingleTemperature.class.getSimpleName());
						return;
					}
					final SingleTemperature st = (SingleTemperature)signal;					
					if (surfaceTemperatureProperty.get() != st.getTemperature()) {
						Platform.runLater(() -> surfaceTemperatureProperty.set(st.getTemperature()));
					}
				}, transmitionException -> {
					log.warn("Polling failure of {}", RequestPowderSurfaceTemp.class.getSimpleName());
					handleException(transmitionException);
				}, SURFACE_POLLING_SEC_INTERVALL);
		polledCommands.add(polledCommandSurfaceTemp); // add, so we can deactivate later
		ConnectionControl.addPollingJob(polledCommandSurfaceTemp);
	}
	
	private void initpollWarmupCountdown(){
		polledCommandWarmupcoundown = new ConnectionControl.PolledCommand(connectedPrinter,
				connectedPrinter.getSpec().getCof().createComRequestWarmupPrintCountdownKit(), signal -> {
					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestWarmupPrintCountdownKit.class.getSimpleName(), 
								WarmupPrintCountdownKit.class.getSimpleName());
						return;
					}

					if (!(signal instanceof WarmupPrintCountdownKit)) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestWarmupPrintCountdownKit.class.getSimpleName(), 
								WarmupPrintCountdownKit.class.getSimpleName());
						return;
					}
					final WarmupPrintCountdownKit countdwn = (WarmupPrintCountdownKit) signal;
					log.debug(
						"Warmup countdown polling, total seconds '{}'",countdwn.getTotalseconds());

					// Readings not flagged as valid are ignored, so the property keeps the last
					// valid countdown.
					if (countdwn.getCountdownValid()) {
						if (warmupcountdownProperty.get() != countdwn.getTotalseconds()) {
							Platform.runLater(() -> warmupcountdownProperty.set(countdwn.getTotalseconds()));
						}
					} 
				}, transmitionException -> {
					log.warn("Polling failure of {}", WarmupPrintCountdownKit.class.getSimpleName());
					handleException(transmitionException);
				}, PROGRESS_POLLING_SEC_INTERVALL);
		// Starts inactive like the progress job; pollWarmupCountdown(true) turns it on.
		polledCommandWarmupcoundown.setActivated(false);
		polledCommands.add(polledCommandWarmupcoundown); // add, so we can deactivate later
		ConnectionControl.addPollingJob(polledCommandWarmupcoundown);
	}

	@Override
	public void managePrinter(ConnectedPrinter newPrinter) {
		// The previous printer is torn down first, so even a rejected or null argument leaves the
		// model without a printer rather than still polling the old one.
		if (null != connectedPrinter) {
			killPolling();
			resetPropperties();
			connectedPrinter = null;
		}

		// A null, wrong-type or disconnected argument therefore ends with no printer managed and
		// no jobs registered by this model.
		if (null == newPrinter) {
			return;
		}

		if (!(newPrinter instanceof ConnectedPrinterKit)) {
			log.error("Got wrong ConnectedPrinter implementation");
			return;
		}

		if (!newPrinter.isConnected()) {
			return;
		}

		connectedPrinter = (ConnectedPrinterKit) newPrinter;

		// The jobs must exist before pollGeneralPrinterState(true), which does nothing while
		// polledCommandPrinterState is null.
		initpollPrinterState();
		initpollProgress();
		initpollChamberTemp();
		initpollSurfaceTemp();
		initpollWarmupCountdown();
		
		pollGeneralPrinterState(true);

		connectedProperty.unbind();
		// From here on, the connected flag follows the printer's own property until
		// resetPropperties unbinds it.
		connectedProperty.bind(connectedPrinter.connectedProperty());

		// If already connected request State
		if (connectedPrinter.connectedProperty().get()) {
			quikRequestPrinterState();
		}
	}

	@Override
	public void quikRequestPrinterState() {
		// Does nothing when no printer is managed; otherwise it sends one state request outside
		// the polling schedule, with failures going through handleException.
		if (connectedPrinter == null) return;
		connectedPrinter.sendCommand(connectedPrinter.getSpec().getCof().createComRequestGeneralPrinterState(),
				printerStateSignalHandler, transmitionException -> {
					log.error("Quick request failure of {}", RequestGeneralPrinterState.class.getSimpleName());
					handleException(transmitionException);
				});
	}
	
	@Override
	public void forceSetPrinterState(int state) {
		// Sets the value directly when already on the FX thread, otherwise schedules the set. A
		// forced value lasts only until the next state reply reports a different number, because
		// updateState then overwrites it.
		if (Platform.isFxApplicationThread()) {
			generalPrinterStateProperty.set(state);
		} else {
			Platform.runLater(() -> generalPrinterStateProperty.set(state));
		}
	}
	
	/**
	 * Shared by the polled state job and quikRequestPrinterState. For each valid reply it may
	 * request the error frame, the warning frame or both, and then applies the state value.
	 */
	private final Consumer<Signal> printerStateSignalHandler = signal -> {
		if (null == signal) {
			log.error("Received null signal on command '{}', expected '{}'",
					RequestGeneralPrinterState.class.getSimpleName(), GeneralPrinterState.class.getSimpleName());
			return;
		}

		if (!(signal instanceof GeneralPrinterState)) {
			log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
					RequestGeneralPrinterState.class.getSimpleName(), GeneralPrinterState.class.getSimpleName());
			return;
		}
		final GeneralPrinterState ps = (GeneralPrinterState) signal;

		// The error frame is fetched only when the state value is 2 and the hash differs. For
		// example, with hash 17 stored, a reply of state 2 with hash 42 stores 42 and sends one
		// request, while a second identical reply sends none.
		if (2 == ps.getGeneralPrinterState()
				&& currentErrorCodeHash != ps.errorCodeHash()) {
			// error happened with a new error code hash,
			// we initiate a error message pull to get the values.
			currentErrorCodeHash = ps.errorCodeHash();

			// Because the hash is stored before sending, a failed request is not retried until the
			// printer reports yet another hash.
			connectedPrinter.sendCommand(connectedPrinter.getSpec().getCof().createRequestErrorFrame(), sig -> {
				if (null == sig) {
					log.error("Received null signal on command '{}', expected '{}'",
							RequestErrorFrame.class.getSimpleName(), ErrorFrame.class.getSimpleName());
					return;
				}

				if (!(sig instanceof ErrorFrame)) {
					log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
							RequestErrorFrame.class.getSimpleName(), ErrorFrame.class.getSimpleName());
					return;
				}
				final ErrorFrame ef = (ErrorFrame) sig;

				log.error("Dalsavex Kit errors: {}", ef.errorsString());

				// An error frame with no errors empties the set; otherwise updateSet keeps the
				// codes that are still listed.
				Platform.runLater(() -> {
					if (ef.hasErrors()) {
						updateSet(errors, ef.errors());
					} else {
						errors.clear();
					}
				});
			}, transmitionException -> {
				log.error("Could not request printer error frame");
				handleException(transmitionException);
			});
		}
		// Warning frames are fetched whenever the warning hash changes, whatever the state value.
		if (currentWarningCodeHash != ps.warningCodeHash()) {
			currentWarningCodeHash = ps.warningCodeHash();
			connectedPrinter.sendCommand(connectedPrinter.getSpec().getCof().createRequestWarningFrame(), sig -> {
				if (null == sig) {
					log.error("Received null signal on command '{}', expected '{}'",
							RequestWarningFrame.class.getSimpleName(), WarningFrame.class.getSimpleName());
					return;
				}

				if (!(sig instanceof WarningFrame)) {
					log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
							RequestWarningFrame.class.getSimpleName(), WarningFrame.class.getSimpleName());
					return;
				}
				final WarningFrame warningFrame = (WarningFrame) sig;

				Platform.runLater(() -> {
					if (warningFrame.hasWarnings()) {
						log.warn("Dalsavex Kit warnings: {}", warningFrame.warningsString());
						updateSet(warnings, warningFrame.warnings());
					} else {
						log.info("Dalsavex Kit warnings cleared");
						warnings.clear();
					}
				});
			}, transmitionException -> {
				log.error("Could not request printer warning frame");
				handleException(transmitionException);
			});
		}

		// Runs for every valid state reply, after any frame requests have been sent.
		updateState(ps.getGeneralPrinterState());
	};
	
	private void updateState(final int newState) {
		// Reading the current value before scheduling means repeated identical states produce no
		// log line and no FX task.
		if (generalPrinterStateProperty.get() != newState) {
			log.info("state {}", newState);
			Platform.runLater(() -> generalPrinterStateProperty.set(newState));
		}
	}

	@Override
	public ConnectedPrinterKit getConnectedPrinter() {
		return connectedPrinter;
	}

	@Override
	public ObservableSet<Integer> getErrors() {
		return errors;
	}

	@Override
	public ObservableSet<Integer> getWarnings() {
		return warnings;
	}

	@Override
	public void disconnect() {
		// Closes the printer's connection, then runs managePrinter(null) to remove the jobs and
		// reset all values; with no printer it does nothing.
		if (null != connectedPrinter) {
			connectedPrinter.disconnect();
			managePrinter(null);
		}
	}

	/** ignore error 63, otherwise pause auto connecting and show the error until the dialog releases the block **/
	private synchronized void handleException(TransmitionException transmitionException) {
		// Because the method is synchronized, concurrent failures from several jobs are handled
		// one at a time on this instance, so a thread waiting on a dialog holds back the others.
		if (null == transmitionException) {
			// A null exception is reported as an assertion error dialog; this path does not pause
			// auto connecting.
			final Semaphore block = new Semaphore(1);
			ShowDialog.showAndLogAssertionError("(CPPMK) Transmition Exception (null)", block);
			try {
				block.acquire();
			} catch (InterruptedException e) {
				// ignored
			}
			return;
		}
		switch (transmitionException.getErrorCode()) {
		case 63: // assumed to occur when the USB cable has been plugged
			log.warn("Encountered Error 63, ingoring it (assuming USB cable has been plugged)");
			return;
		}

		// Any other error code pauses auto connecting before the dialog is shown. The acquire
		// waits only if the dialog code holds the semaphore's single permit, and an interrupt ends
		// the wait silently.
		final Semaphore block = new Semaphore(1);
		ConnectionControl.pauseAutoConnecting();
		ShowDialog.showAndLogError(transmitionException.getErrorCode(),
				"USB Polling Error", transmitionException, true, block);
		try {
			block.acquire();
		} catch (InterruptedException e) {}
	}

	/**
	 * Turns the set into newValues without clearing it: stale codes are removed, new ones added,
	 * and codes in both stay untouched. For example, {1, 4} with [4, 7] loses 1, keeps 4 and gains
	 * 7, giving {4, 7}. Duplicates in newValues collapse, and an empty array empties the set.
	 */
	private void updateSet(final ObservableSet<Integer> set, final int[] newValues) {
		Set<Integer> newValueSet = Arrays.stream(newValues).boxed().collect(Collectors.toSet());
		set.removeIf(oldValue -> !newValueSet.contains(oldValue));
		for (int newValue : newValues) {
			set.add(newValue);
		}
	}

	/***********************************
	 * Getters
	 ***********************************/
	
	@Override
	public ReadOnlyBooleanProperty connectedProperty() {
		// Exposes only the read-only view, so callers cannot set or rebind the flag.
		return connectedProperty.getReadOnlyProperty();
	}

	@Override
	public ReadOnlyIntegerProperty generalPrinterStateProperty() {
		return generalPrinterStateProperty;
	}
	
	@Override
	public ReadOnlyIntegerProperty printProgressPercentageProperty() {
		return printPercentageCompleteProperty.getReadOnlyProperty();
	}

	@Override
	public ReadOnlyDoubleProperty chamberTemperatureProperty() {
		return chamberTemperatureProperty.getReadOnlyProperty();
	}
	
	@Override
	public ReadOnlyDoubleProperty surfaceTemperatureProperty() {
		return surfaceTemperatureProperty.getReadOnlyProperty();
	}
	
	@Override
	public ReadOnlyIntegerProperty warmupcountdownProperty(){
		return warmupcountdownProperty.getReadOnlyProperty();
	}
	
	@Override
	public ReadOnlyIntegerProperty printCurrentLayerProperty() {
		return printCurrentLayerProperty.getReadOnlyProperty();
	}
	
	
	/**
	 * Records whether pollProgress started the job, so a stop request acts only after a start;
	 * killPolling clears it.
	 */
	private boolean pollingProgress = false;

	@Override
	public void pollProgress(boolean b) {
		// Non-short-circuit & evaluates every operand, which has no effect here since none has
		// side effects. Starting needs DO_POLLING, a true argument and an existing job, so calls
		// made before managePrinter has created the job do nothing.
		if (DO_POLLING & b & null != polledCommandProgress) {
			log.debug("Starting progress polling");
			polledCommandProgress.setActivated(true);
			pollingProgress = true;
		} else if (!b & pollingProgress & null != polledCommandProgress) {
			polledCommandProgress.setActivated(false);
			log.debug("Stopping progress polling");
			pollingProgress = false;
		}
	}
	
	private boolean pollingWarmupCountdown = false;

	@Override
	public void pollWarmupCountdown(boolean b) {
		// Same start and stop rules as pollProgress, applied to the warmup countdown job and its
		// own flag.
		if (DO_POLLING & b & null != polledCommandWarmupcoundown) {
			log.debug("Starting warmup countdown polling");
			polledCommandWarmupcoundown.setActivated(true);
			pollingWarmupCountdown = true;
		} else if (!b & pollingWarmupCountdown & null != polledCommandWarmupcoundown) {
			polledCommandWarmupcoundown.setActivated(false);
			log.debug("Stopping warmup countdown polling");
			pollingWarmupCountdown = false;
		}
	}	
	
	private boolean pollingGeneralPrintState = false;
	
	@Override
	public void pollGeneralPrinterState(boolean b){
		// Same rules again for the state job; managePrinter calls this with true right after
		// creating the jobs.
		if (DO_POLLING & b & null != polledCommandPrinterState) {
			log.debug("Starting printer state polling");
			polledCommandPrinterState.setActivated(true);
			pollingGeneralPrintState = true;
		} else if (!b & pollingGeneralPrintState & null != polledCommandPrinterState) {
			polledCommandPrinterState.setActivated(false);
			log.debug("Stopping printer state polling");
			pollingGeneralPrintState = false;
		}
	}

}
