/*
 * Turns a connection to an S1 printer into JavaFX observable state for the GUI: printer state,
 * error and warning code sets, print progress, temperatures, warm-up countdown and platform
 * positions. managePrinter stops any earlier polling, stores the new printer and registers one
 * PolledCommand per quantity with ConnectionControl. Each command's handler checks the type of the
 * returned Signal and passes changed values to the FX thread with Platform.runLater. The
 * general-state handler also fetches error and warning frames when their hashes change. Controls
 * switch single polls on and off through the poll methods, and every transmission failure goes
 * through handleException, which may show a blocking dialog.
 */
package ch.dalsavex.central.printers.sone;

import ch.dalsavex.central.connectioncontrol.ConnectedPrinterPropertyModel;
import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.connectioncontrol.ConnectionControl.PolledCommand;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.RequestGeneralPrinterState;
import ch.dalsavex.comm.commands.RequestPowderSurfaceTemp;
import ch.dalsavex.comm.commands.RequestPrintStatus;
import ch.dalsavex.comm.signals.GeneralPrinterState;
import ch.dalsavex.comm.signals.PlatformHeights;
import ch.dalsavex.comm.signals.PrintStatus;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.signals.SingleTemperature;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m5;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m8;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.commands.RequestChamberTemperatureKit;
import ch.dalsavex.comm.sone.commands.RequestErrorFrame;
import ch.dalsavex.comm.sone.commands.RequestGeneralPrinterStateKit;
import ch.dalsavex.comm.sone.commands.RequestWarmupPrintCountdownKit;
import ch.dalsavex.comm.sone.commands.RequestWarningFrame;
import ch.dalsavex.comm.sone.signals.ErrorFrame;
import ch.dalsavex.comm.sone.signals.WarmupPrintCountdownKit;
import ch.dalsavex.comm.sone.signals.WarningFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedPrinterPropertyModelS1 implements ConnectedPrinterPropertyModel {

	private static final Logger log = LoggerFactory.getLogger(ConnectedPrinterPropertyModelS1.class);

	/**
	 * Fixed at true, so the DO_POLLING terms in managePrinter and the poll methods never change
	 * the outcome of their conditions.
	 */
	private static final boolean DO_POLLING = true;
	/**
	 * Intervals handed to the PolledCommand constructors. The progress interval is also used for
	 * the warm-up countdown poll.
	 */
	private static final int STATE_POLLING_SEC_INTERVALL = 3;
	private static final int PROGRESS_POLLING_SEC_INTERVALL = 3;
	private static final int CHAMBERTEMP_POLLING_SEC_INTERVALL = 2;
	private static final int SURFACE_POLLING_SEC_INTERVALL = 2;

	/**
	 * Setting this fires the constructor's listener, which binds connectedProperty and sizes both
	 * platform ranges.
	 */
	private final ReadOnlyObjectWrapper<ConnectedPrinterS1> connectedPrinter = new ReadOnlyObjectWrapper<>(null);

	/**
	 * Error and warning codes currently reported by the printer. Polling handlers change them only
	 * inside Platform.runLater, so listeners always run on the FX thread.
	 */
	private final ObservableSet<Integer> errors = FXCollections.observableSet();
	private final ObservableSet<Integer> warnings = FXCollections.observableSet();

	/**
	 * Every job registered with ConnectionControl for the current printer, kept so that
	 * killPolling can remove each of them.
	 */
	private final ArrayList<PolledCommand> a_PolledCommands = new ArrayList<>();

	private final ReadOnlyIntegerWrapper generalPrinterStateProperty = new ReadOnlyIntegerWrapper();
	private final ReadOnlyBooleanWrapper connectedProperty = new ReadOnlyBooleanWrapper(false);
	private final ReadOnlyIntegerWrapper printPercentageCompleteProperty = new ReadOnlyIntegerWrapper(0);
	private final ReadOnlyDoubleWrapper chamberTemperatureProperty = new ReadOnlyDoubleWrapper(-1);
	private final ReadOnlyDoubleWrapper surfaceTemperatureProperty = new ReadOnlyDoubleWrapper(-1);
	private final ReadOnlyIntegerWrapper printCurrentLayerProperty = new ReadOnlyIntegerWrapper(0);
	private final ReadOnlyIntegerWrapper warmupcountdownProperty = new ReadOnlyIntegerWrapper(0);

	/**
	 * One instance for the powder platform and one for the printer platform, both fed by the
	 * platform-heights poll.
	 */
	private final PrinterPlatformProperties powderPlatformProperties = new PrinterPlatformProperties();
	private final PrinterPlatformProperties printerPlatformProperties = new PrinterPlatformProperties();

	/**
	 * True only while connected to a printer whose factory is a CommObjectFactoryS1m8. The &&
	 * stops evaluation before the printer is dereferenced, because connectedProperty is false
	 * whenever no printer is set.
	 */
	private final BooleanBinding platformPositionEnabled = Bindings.createBooleanBinding(
			() -> connectedProperty.get() && connectedPrinter.get().getSpec().getCof() instanceof CommObjectFactoryS1m8,
			connectedProperty, connectedPrinter);

	/**
	 * Records whether progress polling was switched on. killPolling resets only this flag; the
	 * warm-up and platform flags below carry over to the next printer.
	 */
	private boolean b_pollingProgress = false;
	private PolledCommand pc_Progress, pc_PrinterState, pc_ChamberTemp, pc_SurfaceTemp, pc_Warmupcoundown,
			pc_PlatformHeights;

	/**
	 * Last hashes for which a frame was requested. The MIN_VALUE start makes the first error state
	 * trigger a request. The warning start of 0 means a printer that reports hash 0 after a reset
	 * causes no warning request.
	 */
	private int currentErrorCodeHash = Integer.MIN_VALUE;
	private int currentWarningCodeHash = 0;
	/**
	 * Shared by the state poll and quikRequestPrinterState, so both update state, errors and
	 * warnings the same way. It runs off the FX thread and changes the observable values only
	 * through runLater.
	 */
	private final Consumer<Signal> printerStateSignalHandler = (signal) -> { // use FX thread !!!
		if (null == signal) {
			log.error("Received null signal on command '{}', expected '{}'",
					RequestGeneralPrinterState.class.getSimpleName(), GeneralPrinterState.class.getSimpleName());
			return;
		}
		if (signal instanceof GeneralPrinterState == false) {
			log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
					RequestGeneralPrinterState.class.getSimpleName(), GeneralPrinterState.class.getSimpleName());
			return;
		}

		final GeneralPrinterState ps = (GeneralPrinterState) signal;

		// The error frame is requested only when the reported state is 2 and the hash differs from
		// the last one. Example: polls with hash 7, 7, 9 send two requests. A state other than 2
		// leaves errors untouched.
		if (2 == ps.getGeneralPrinterState() && currentErrorCodeHash != ps.errorCodeHash()) {
			currentErrorCodeHash = ps.errorCodeHash();
			// The hash is stored before the reply arrives, so a failed request is not retried
			// until the printer reports a different hash.
			connectedPrinter.get().sendCommand(connectedPrinter.get().getSpec().getCof().createRequestErrorFrame(),
					(sig) -> {
						if (null == sig) {
							log.error("Received null signal on command '{}', expected '{}'",
									RequestErrorFrame.class.getSimpleName(), ErrorFrame.class.getSimpleName());
							return;
						}
						if (sig instanceof ErrorFrame == false) {
							log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
									RequestErrorFrame.class.getSimpleName(), ErrorFrame.class.getSimpleName());
							return;
						}
						final ErrorFrame ef = (ErrorFrame) sig;
						log.error("Dalsavex S1 errors: {}", ef.errorsString());
						// An error frame with no errors empties the set. Otherwise updateSet keeps
						// the codes still present, so listeners see only the codes that were added
						// or removed.
						Platform.runLater(() -> {
							if (ef.hasErrors()) {
								ConnectedPrinterPropertyModelS1.this.updateSet(errors, ef.errors());
							} else {
								errors.clear();
							}
						});
					}, (transmitionException) -> {
						log.error("Could not request printer error frame");
						ConnectedPrinterPropertyModelS1.this.handleException(transmitionException);
					}
			);
		}

		// Unlike errors, warnings are requested on any hash change, whatever the printer state.
		if (currentWarningCodeHash != ps.warningCodeHash()) {

			log.debug("asking printer for warning frame");
			currentWarningCodeHash = ps.warningCodeHash();
			connectedPrinter.get().sendCommand(connectedPrinter.get().getSpec().getCof().createRequestWarningFrame(),
					(sig) -> {
						if (null == sig) {
							log.error("Received null signal on command '{}', expected '{}'",
									RequestWarningFrame.class.getSimpleName(), WarningFrame.class.getSimpleName());
							return;
						}
						if (sig instanceof WarningFrame == false) {
							log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
									RequestWarningFrame.class.getSimpleName(), WarningFrame.class.getSimpleName());
							return;
						}

						final WarningFrame warningFrame = (WarningFrame) sig;

						Platform.runLater(() -> { // use fx thread for observable lists !!!
							if (warningFrame.hasWarnings()) {
								log.warn("Dalsavex S1 warnings: {}", warningFrame.warningsString());
								ConnectedPrinterPropertyModelS1.this.updateSet(warnings, warningFrame.warnings());
							} else {
								log.info("Dalsavex S1 warnings cleared");
								warnings.clear();
							}

						});
					}, (transmitionException) -> {
						log.error("Could not request printer warning frame");
						ConnectedPrinterPropertyModelS1.this.handleException(transmitionException);
					}
			);
		}

		// The state is updated after both frame requests are sent, not after their replies arrive.
		updateState(ps.getGeneralPrinterState());
	};

	/**
	 * Requested activation for these polls. initpollWarmupCountdown and initPollPlatformHeights
	 * copy them into new commands, so a request made for one printer still holds for the next.
	 */
	private boolean b_pollingWarmupCountdown = false;
	private boolean b_pollingPlatformHeights = false;
	private boolean b_pollingGeneralPrintState = false;

	/**
	 * When a printer is set, connectedProperty follows that printer and both platform maxima
	 * become 1000 times the integer part of the cube height. Example: a Z length of 150.7 is cast
	 * to 150, giving 150000. When the printer is cleared, the binding is dropped and the flag is
	 * forced to false.
	 */
	public ConnectedPrinterPropertyModelS1() {
		connectedPrinter.addListener((observable, oldValue, printer) -> {
			if (printer != null) {
				connectedProperty.bind(printer.connectedProperty());
				int height = 1000 * (int) printer.getSpec().getPrintCubeMaxDimensions().getZLength();
				printerPlatformProperties.platformPositionMax.set(height);
				powderPlatformProperties.platformPositionMax.set(height);
			} else {
				connectedProperty.unbind();
				connectedProperty.set(false);
			}
		});
	}


	/**
	 * Brings every observable back to its "no data" value and resets the hashes, so that the next
	 * printer's first error state fetches a frame again. Progress becomes -1 here, while its
	 * initial value is 0.
	 */
	private void resetPropperties() {
		generalPrinterStateProperty.set(0);
		printPercentageCompleteProperty.set(-1);
		chamberTemperatureProperty.set(-1);
		surfaceTemperatureProperty.set(-1);
		printCurrentLayerProperty.set(0);
		warmupcountdownProperty.set(0);
		errors.clear();
		warnings.clear();
		currentErrorCodeHash = Integer.MIN_VALUE;
		currentWarningCodeHash = 0;
	}


	/**
	 * Removes every registered job, then waits on the semaphore before clearing the list.
	 */
	private void killPolling() {
		for (PolledCommand pc : a_PolledCommands)
			ConnectionControl.removePollingJob(pc);

		// The first acquire takes the only permit. The second blocks until
		// ConnectionControl.waitOnPollingThread releases it. An interrupt ends the wait, and the
		// list is still cleared.
		final Semaphore block = new Semaphore(1);
		try {
			block.acquire();
			ConnectionControl.waitOnPollingThread(block);
			block.acquire();
		} catch (InterruptedException e) {
		}
		a_PolledCommands.clear();
		b_pollingProgress = false;
	}

	/**
	 * Created activated. managePrinter also switches it on through pollGeneralPrinterState, which
	 * sets the matching flag.
	 */
	private void initpollPrinterState() {

		// get the general printer state -> state, warnings, errors
		pc_PrinterState = new PolledCommand((ConnectedPrinter) connectedPrinter.get(),
				connectedPrinter.get().getSpec().getCof().createComRequestGeneralPrinterState(),
				printerStateSignalHandler, (transmitionException) -> {
					log.warn("Polling failure of {}", RequestGeneralPrinterStateKit.class.getSimpleName());
					handleException(transmitionException);
				}
				, STATE_POLLING_SEC_INTERVALL);
		pc_PrinterState.setActivated(true);
		a_PolledCommands.add(pc_PrinterState);
		ConnectionControl.addPollingJob(pc_PrinterState);

	}


	/**
	 * Progress polling starts switched off. A control must call pollProgress(true) to start it.
	 */
	private void initpollProgress() {
		this.pc_Progress = new PolledCommand((ConnectedPrinter) connectedPrinter.get(),
				connectedPrinter.get().getSpec().getCof().createComRequestPrintStatus(), (signal) -> { // use FX
																										// thread!!!
					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestPrintStatus.class.getSimpleName(), PrintStatus.class.getSimpleName());
						return;
					}
					if (signal instanceof PrintStatus == false) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestPrintStatus.class.getSimpleName(), PrintStatus.class.getSimpleName());
						return;
					}

					final PrintStatus ps = (PrintStatus) signal;
					log.debug(
							"Progress polling, percentage complete '{}%', is printing '{}', current layer '{}', elapsed time '{}'",
							ps.getPercentageComplete(), ps.isPrinting(), ps.getCurrentLayer(), ps.getElapsedTime());

					// Percentage and layer are compared against the current values, and the FX
					// thread is queued only when they changed. This avoids a runLater on every
					// poll.
					if (printPercentageCompleteProperty.get() != ps.getPercentageComplete())
						Platform.runLater(() -> printPercentageCompleteProperty.set(ps.getPercentageComplete()));

					if (printCurrentLayerProperty.get() != ps.getCurrentLayer())
						Platform.runLater(() -> printCurrentLayerProperty.set(ps.getCurrentLayer()));

				}, (transmitionException) -> {
					log.warn("Polling failure of {}", RequestPrintStatus.class.getSimpleName());
					handleException(transmitionException);
				}
				, PROGRESS_POLLING_SEC_INTERVALL);

		pc_Progress.setActivated(false);
		a_PolledCommands.add(pc_Progress);
		ConnectionControl.addPollingJob(pc_Progress);
	}


	/**
	 * Each reading that differs from the current value is queued to the FX thread. A value that
	 * equals the -1 "no data" start produces no update.
	 */
	private void initpollChamberTemp() {

		pc_ChamberTemp = new PolledCommand((ConnectedPrinter) connectedPrinter.get(),
				connectedPrinter.get().getSpec().getCof().createComRequestChamberTemp(), (signal) -> { // use FX
																										// Thread !!!

					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestChamberTemperatureKit.class.getSimpleName(),
								SingleTemperature.class.getSimpleName());
						return;
					}
					if (signal instanceof SingleTemperature == false) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestChamberTemperatureKit.class.getSimpleName(),
								SingleTemperature.class.getSimpleName());
						return;
					}

					final SingleTemperature st = (SingleTemperature) signal;
					if (chamberTemperatureProperty.get() != st.getTemperature())
						Platform.runLater(() -> chamberTemperatureProperty.set(st.getTemperature()));
				}, (transmitionException) -> {
					log.warn("Polling failure of {}", RequestChamberTemperatureKit.class.getSimpleName());
					handleException(transmitionException);
				}
				, CHAMBERTEMP_POLLING_SEC_INTERVALL);

		a_PolledCommands.add(pc_ChamberTemp);
		ConnectionControl.addPollingJob(pc_ChamberTemp);

	}


	/**
	 * Polls the powder surface temperature in the same way as the chamber poll and writes it to
	 * surfaceTemperatureProperty.
	 */
	private void initpollSurfaceTemp() {
		pc_SurfaceTemp = new PolledCommand((ConnectedPrinter) connectedPrinter.get(),

				connectedPrinter.get().getSpec().getCof().createComRequestPowderSurfaceTemp(),

				(signal) -> {

					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestPowderSurfaceTemp.class.getSimpleName(), SingleTemperature.class.getSimpleName());
						return;
					}
					if (signal instanceof SingleTemperature == false) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestPowderSurfaceTemp.class.getSimpleName(),
								SingleTemperature.class.getSimpleName());
						return;
					}

					final SingleTemperature st = (SingleTemperature) signal;
					if (surfaceTemperatureProperty.get() != st.getTemperature())
						Platform.runLater(() -> surfaceTemperatureProperty.set(st.getTemperature()));

				}, (transmitionException) -> {
					log.warn("Polling failure of {}", RequestPowderSurfaceTemp.class.getSimpleName());
					handleException(transmitionException);
				}
				, SURFACE_POLLING_SEC_INTERVALL);

		a_PolledCommands.add(pc_SurfaceTemp);
		ConnectionControl.addPollingJob(pc_SurfaceTemp);
	}


	private void initpollWarmupCountdown() {
		pc_Warmupcoundown = new PolledCommand((ConnectedPrinter) connectedPrinter.get(),
				connectedPrinter.get().getSpec().getCof().createComRequestWarmupPrintCountdownKit(), (signal) -> {
					// use FX Thread !!!
					if (null == signal) {
						log.error("Received null signal on command '{}', expected '{}'",
								RequestWarmupPrintCountdownKit.class.getSimpleName(),
								WarmupPrintCountdownKit.class.getSimpleName());
						return;
					}
					if (signal instanceof WarmupPrintCountdownKit == false) {
						log.error("Comm implementation failed, got wrong signal on command {}, expected {}.",
								RequestWarmupPrintCountdownKit.class.getSimpleName(),
								WarmupPrintCountdownKit.class.getSimpleName());
						return;
					}

					final WarmupPrintCountdownKit countdwn = (WarmupPrintCountdownKit) signal;
					log.debug("Warmup countdown polling, total seconds '{}'", countdwn.getTotalseconds());
					// Readings marked as invalid are ignored, so the property keeps its last valid
					// countdown.
					if (countdwn.getCountdownValid())
						if (warmupcountdownProperty.get() != countdwn.getTotalseconds())
							Platform.runLater(() -> warmupcountdownProperty.set(countdwn.getTotalseconds()));

				}, (transmitionException) -> {
					log.warn("Polling failure of {}", WarmupPrintCountdownKit.class.getSimpleName());
					handleException(transmitionException);
				}
				, PROGRESS_POLLING_SEC_INTERVALL);
		// Takes the activation last requested through pollWarmupCountdown, possibly for an earlier
		// printer.
		pc_Warmupcoundown.setActivated(b_pollingWarmupCountdown);
		a_PolledCommands.add(pc_Warmupcoundown);
		ConnectionControl.addPollingJob(pc_Warmupcoundown);
	}


	/**
	 * Only printers whose factory is a CommObjectFactoryS1m8 can report platform heights. For
	 * others no job is created and a warning is logged.
	 */
	private void initPollPlatformHeights() {
		CommObjectFactoryS1m5 cof = connectedPrinter.get().getSpec().getCof();
		if (!(cof instanceof CommObjectFactoryS1m8)) {
			log.warn("Platform Polling not supported on this model");
			return;
		}
		CommObjectFactoryS1m8 cofm8 = (CommObjectFactoryS1m8) cof;
		// This handler casts the signal without a null or type check, unlike the other polls. The
		// interval argument is 1.
		pc_PlatformHeights = new PolledCommand(connectedPrinter.get(), cofm8.createComRequestPlatformHeights(),
				signal -> {
					final PlatformHeights platformHeights = (PlatformHeights) signal;
					Platform.runLater(() -> { // runLater to ensure double operations on platform max and position
						final double powderMax = platformHeights.getPowderPlatformMax();
						final double printerMax = platformHeights.getPrinterPlatformMax();
						// Negative positions become 0 and, below, anything above the reported
						// maximum is cut to it. Example: a printer position of 160000 with a
						// maximum of 150000 is logged and shown as 150000.
						final double powder = Math.max(platformHeights.getPowderPlatformPositionAbs(), 0);
						final double printer = Math.max(platformHeights.getPrinterPlatformPositionAbs(), 0);
						if (printer > printerMax) {
							log.info("printer reported printerPlatform position={} but max is {}", printer, printerMax);
						}
						if (powder > powderMax) {
							log.info("printer reported powderPlatform position={} but max is {}", powder, powderMax);
						}
						// positions are clamped to the reported maximum
						printerPlatformProperties.platformPositionMax.setValue(printerMax);
						powderPlatformProperties.platformPositionMax.setValue(powderMax);
						printerPlatformProperties.updatePosition(platformHeights.isPrinterPlatformPositionKnown(),
								Math.min(printer, printerMax));
						powderPlatformProperties.updatePosition(platformHeights.isPowderPlatformPositionKnown(),
								Math.min(powder, powderMax));
					});
				}, transmissionException -> {
					log.warn("Polling failure of platform heights");
					handleException(transmissionException);
				},
				1);
		// Takes the activation last requested through pollPlatformHeights.
		pc_PlatformHeights.setActivated(b_pollingPlatformHeights);
		a_PolledCommands.add(pc_PlatformHeights);
		ConnectionControl.addPollingJob(pc_PlatformHeights);
	}


	/**
	 * Order matters: old jobs are removed and properties reset first. The method then returns
	 * early for null, a non-S1 printer or a printer that is not connected, leaving no polling.
	 * Only then is the printer stored, the jobs created and state polling switched on.
	 */
	public void managePrinter(ConnectedPrinter newPrinter) {

		// connectedPrinter is a final field, so teardown and reset run on every call, before the
		// new printer is examined.
		if (null != connectedPrinter) {
			killPolling();
			resetPropperties();
		}

		if (null == newPrinter) // killing condition
			return;

		if (newPrinter instanceof ConnectedPrinterS1 == false) {
			log.error("Got wrong ConnectedPrinter implementation");
			return;
		}

		if (newPrinter.isConnected() == false) // not connected
			return;

		// Setting the value fires the constructor listener before any job is created, so the
		// platform maxima are already sized.
		this.connectedPrinter.setValue((ConnectedPrinterS1) newPrinter);

		if (DO_POLLING == true) {
			initpollPrinterState(); // get state, errors & warnings frames
			initpollProgress();
			initpollChamberTemp();
			initpollSurfaceTemp();
			initpollWarmupCountdown();
			initPollPlatformHeights();
			// Switches on the state job that was just created and sets b_pollingGeneralPrintState.
			pollGeneralPrinterState(true);
		}

		// Sends one immediate state request, so the GUI need not wait a full polling interval for
		// the first state.
		if (connectedPrinter.get().connectedProperty().get()) // is the ConnectedPrinter asynchronous??
			// how to make sure that one knows the connected property?
			// maybe the components have to bine themselves in a ChangeListener to the connectedproperty??
			quikRequestPrinterState();

	}


	/**
	 * One-off state request outside the polling schedule. It does nothing when no printer is set.
	 */
	public void quikRequestPrinterState() {
		if (connectedPrinter.get() == null)
			return;

		connectedPrinter.get().sendCommand(
				connectedPrinter.get().getSpec().getCof().createComRequestGeneralPrinterState(),
				printerStateSignalHandler,
				(transmitionException) -> {
					log.error("Quick request failure of {}", RequestGeneralPrinterState.class.getSimpleName());
					handleException(transmitionException);
				}
		);

	}

	// if the printer state request returns nothing, another means is needed for setting the printer state
	public void forceSetPrinterState(int state) {
		// Writes directly when already on the FX thread. Otherwise the write is queued with
		// runLater, so the property is only ever changed on that thread.
		if (Platform.isFxApplicationThread())
			generalPrinterStateProperty.set(state);
		else
			Platform.runLater(() -> generalPrinterStateProperty.set(state));

	}


	// for regular asynchronous update by polling
	private void updateState(int newState) {

		// Compares before queuing, so an unchanged state causes no runLater.
		if ((generalPrinterStateProperty.get() != newState)) {
			log.info("state {}", newState);
			Platform.runLater(() -> generalPrinterStateProperty.set(newState));
		}
	}


	/**
	 * Makes the set equal to newValues while leaving common elements in place. Example: {1, 2, 3}
	 * with [2, 4] removes 1 and 3 and adds 4, giving {2, 4}. Duplicates in newValues collapse to
	 * one entry.
	 */
	private void updateSet(ObservableSet<Integer> set, int[] newValues) {
		final Set<Integer> newValueSet = Arrays.stream(newValues).boxed().collect(Collectors.toSet());
		set.removeIf(oldValue -> !newValueSet.contains(oldValue));
		for (int newValue : newValues) {
			set.add(newValue);
		}
	}


	@Override
	public ConnectedPrinterS1 getConnectedPrinter() {
		return connectedPrinter.get();
	}

	/*
	 * Shuts down the connection; the connectedPrinter object lives on, but all polling
	 * is stopped and the properties of this model are reset.
	 */
	public void disconnect() {

		if (connectedPrinter.get() != null) {
			connectedPrinter.get().disconnect();
			managePrinter(null);
		}
	}

	/**
	 * synchronized, so failures from several handlers show their dialogs one after another. A null
	 * exception shows an assertion dialog.
	 */
	private synchronized void handleException(TransmitionException transmitionException) {
		if (null == transmitionException) {
			final Semaphore block = new Semaphore(1);
			ShowDialog.showAndLogAssertionError("(CPPMK) Transmition Exception (null)", block);
			try {
				block.acquire();
			} catch (InterruptedException e) {
			}
		} else
			switch (transmitionException.getErrorCode()) {
				// Code 63 is only logged and returns, so it neither pauses auto-connecting nor
				// shows a dialog.
				case 63:
					log.warn("Encountered Error 63, ingoring it (assuming USB cable has been plugged)");
					return;

				// Every other code pauses auto-connecting before the error dialog is shown with
				// the semaphore.
				default: {
					final Semaphore block = new Semaphore(1);
					ConnectionControl.pauseAutoConnecting();
					ShowDialog.showAndLogError(transmitionException.getErrorCode(), "USB Polling Error",
							transmitionException, true, block);
					try {
						block.acquire();
					} catch (InterruptedException e) {
					}
				}
			}


	}



	///////////////////////// observable properties to be bound by the single controls /////////////////////////

	public ReadOnlyBooleanProperty connectedProperty() {
		return connectedProperty.getReadOnlyProperty();
	}

	/**
	 * Returns the wrapper itself typed as ReadOnlyIntegerProperty, where the other accessors
	 * return getReadOnlyProperty().
	 */
	public ReadOnlyIntegerProperty generalPrinterStateProperty() {
		return generalPrinterStateProperty;
	}

	public ReadOnlyIntegerProperty printProgressPercentageProperty() {
		return printPercentageCompleteProperty.getReadOnlyProperty();
	}

	public ReadOnlyDoubleProperty chamberTemperatureProperty() {
		return chamberTemperatureProperty.getReadOnlyProperty();
	}

	public ReadOnlyDoubleProperty surfaceTemperatureProperty() {
		return surfaceTemperatureProperty.getReadOnlyProperty();
	}


	public PrinterPlatformProperties getPowderPlatformProperties() {
		return powderPlatformProperties;
	}


	public PrinterPlatformProperties getPrinterPlatformProperties() {
		return printerPlatformProperties;
	}


	public ReadOnlyIntegerProperty warmupcountdownProperty() {
		return warmupcountdownProperty.getReadOnlyProperty();
	}

	public ReadOnlyIntegerProperty printCurrentLayerProperty() {
		return printCurrentLayerProperty.getReadOnlyProperty();
	}

	public ObservableSet<Integer> getErrors() {
		return errors;
	}

	public ObservableSet<Integer> getWarnings() {
		return warnings;
	}

	///////////////////////// regulate polled commands /////////////////////////
	public void pollProgress(boolean b) {
		// Switches on only when a command exists. Switches off only when the flag says polling was
		// on, so a call before managePrinter with b false changes nothing.
		if (DO_POLLING & b & null != pc_Progress) {
			log.debug("Starting progress polling");
			pc_Progress.setActivated(true);
			b_pollingProgress = true;
		} else if (!DO_POLLING | (!b & b_pollingProgress & null != pc_Progress)) {
			pc_Progress.setActivated(false);
			log.debug("Stopping progress polling");
			b_pollingProgress = false;
		}
	}

	/**
	 * Same on/off rules as pollProgress. The flag also decides whether the next printer's
	 * countdown job starts active.
	 */
	public void pollWarmupCountdown(boolean b) {
		if (DO_POLLING & b & null != pc_Warmupcoundown) {
			log.debug("Starting warmup countdown polling");
			pc_Warmupcoundown.setActivated(true);
			b_pollingWarmupCountdown = true;
		} else if (!DO_POLLING | (!b & b_pollingWarmupCountdown & null != pc_Warmupcoundown)) {
			pc_Warmupcoundown.setActivated(false);
			log.debug("Stopping warmup countdown polling");
			b_pollingWarmupCountdown = false;
		}
	}

	/**
	 * Same rules as pollProgress. On printers without platform support no command is created, so
	 * the on branch has nothing to activate for them.
	 */
	public void pollPlatformHeights(boolean b) {
		if (DO_POLLING & b & null != pc_PlatformHeights) {
			log.debug("Starting platformheights polling");
			pc_PlatformHeights.setActivated(true);
			b_pollingPlatformHeights = true;
		} else if (!DO_POLLING | (!b & b_pollingPlatformHeights & null != pc_PlatformHeights)) {
			pc_PlatformHeights.setActivated(false);
			log.debug("Stopping platformheights polling");
			b_pollingPlatformHeights = false;
		}
	}

	/**
	 * Controls the job that feeds state, errors and warnings. managePrinter calls it with true.
	 */
	public void pollGeneralPrinterState(boolean b) { // this is for state, errors & warnings
		if (DO_POLLING & b & null != pc_PrinterState) {
			log.debug("Starting printer state polling");
			pc_PrinterState.setActivated(true);
			b_pollingGeneralPrintState = true;
		} else if (!DO_POLLING | (!b & b_pollingGeneralPrintState & null != pc_PrinterState)) {
			pc_PrinterState.setActivated(false);
			log.debug("Stopping warmup countdown polling");
			b_pollingGeneralPrintState = false;
		}
	}

	public Boolean getPlatformPositionEnabled() {
		return platformPositionEnabled.get();
	}

	public BooleanBinding platformPositionEnabledProperty() {
		return platformPositionEnabled;
	}

	/**
	 * Inner class, so notifyPlatformMoving can read the outer platformPositionEnabled binding.
	 * Positions use 1000 units per millimetre, as the status string shows.
	 */
	public class PrinterPlatformProperties {

		private final StringProperty platformStatusString = new SimpleStringProperty("n.a.");
		private final StringProperty platformStatusStringAdditional = new SimpleStringProperty("");
		private final DoubleProperty platformPosition = new SimpleDoubleProperty(0);
		private final BooleanProperty platformPositionKnown = new SimpleBooleanProperty(false);
		private IntegerProperty platformPositionMax = new SimpleIntegerProperty(1); // to prevent Div by zero
		/**
		 * Share of the range still below the top: (max - position) / max. Example: max 150000 and
		 * position 50000 give about 0.667.
		 */
		private final DoubleBinding platformPositionRelative = Bindings.createDoubleBinding(
				() -> (this.platformPositionMax.doubleValue() - this.platformPosition.doubleValue())
						/ this.platformPositionMax.doubleValue(),
				this.platformPosition, this.platformPositionMax);
		/**
		 * Set by notifyPlatformMoving and cleared after MOVING_CTR_MAX poll updates. While it is
		 * set, an unknown position does not replace the "moving..." text.
		 */
		private boolean moving;
		private int movingCtr = 0;
		private static final int MOVING_CTR_MAX = 9;

		// called for each Poll-Update
		private void updatePosition(boolean platformPositionKnown, double platformPosition) {
			// Repeats the clamp the poll handler already applies, so the method stays safe for any
			// caller.
			if (platformPosition < 0.0) {
				log.debug("printer reported negative position: " + platformPosition);
				platformPosition = 0;
			}

			if (platformPositionKnown) { // show position only when printer reports it in the known state
				if (platformPosition != this.platformPosition.get()
						|| (platformPosition <= 1.0 || Math.abs(platformPosition - this.platformPositionMax.get()) <= 1.0)) { // boundaries
					// only change the position + string when the position is actually changed or we are on 0 or max.
					// this reduces blinking by messages that have rounded values
					this.platformPosition.set(platformPosition);
					// The distance from the top is shown in whole millimetres. Example: max 150000
					// and position 50000 give "100 mm" followed by " from top".
					this.platformStatusString.setValue(Math.round((this.platformPositionMax.doubleValue() - platformPosition) / 1000) + " mm");
					this.platformStatusStringAdditional.set(" from top");
				}
			} else {
				if (!moving) {
					this.platformStatusString.setValue("n.a.");
					this.platformStatusStringAdditional.set("");
				}
			}

			// Counting starts on the first update after notifyPlatformMoving. With MOVING_CTR_MAX
			// 9, the ninth update clears moving and resets the counter.
			this.platformPositionKnown.set(platformPositionKnown);
			// if movement was indicated by the notify, we don't allow a quick switch back
			if (moving)
				movingCtr++;
			if (movingCtr >= MOVING_CTR_MAX) {
				moving = false;
				movingCtr = 0;
			}
		}

		// called when move is initiated by the GUI
		public void notifyPlatformMoving() {
			// Ignored unless platform positions are enabled. Otherwise the status switches to
			// "moving..." and the position is marked unknown until the next poll reports it.
			if (ConnectedPrinterPropertyModelS1.this.platformPositionEnabled.getValue()) {
				moving = true;
				this.platformStatusString.setValue("moving...");
				this.platformStatusStringAdditional.setValue("");
				this.platformPositionKnown.set(false);
			}
		}

		public String getPlatformStatusString() {
			return platformStatusString.get();
		}

		public ReadOnlyStringProperty platformStatusStringProperty() {
			return platformStatusString;
		}

		public String getPlatformStatusStringAdditional() {
			return platformStatusStringAdditional.get();
		}

		public StringProperty platformStatusStringAdditionalProperty() {
			return platformStatusStringAdditional;
		}

		public double getPlatformPosition() {
			return platformPosition.get();
		}

		public ReadOnlyDoubleProperty platformPositionProperty() {
			return platformPosition;
		}

		public boolean isPlatformPositionKnown() {
			return platformPositionKnown.get();
		}

		public ReadOnlyBooleanProperty platformPositionKnownProperty() {
			return platformPositionKnown;
		}

		public ReadOnlyIntegerProperty platformPositionMaxProperty() {
			return platformPositionMax;
		}

		public int getPlatformPositionMax() {
			return platformPositionMax.get();
		}

		public double getPlatformPositionRelative() {
			return platformPositionRelative.get();
		}

		public DoubleBinding platformPositionRelativeProperty() {
			return platformPositionRelative;
		}

	} // class PrinterPlatformProperties

}
