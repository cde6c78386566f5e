/*
 * Drives the printer's print pane: it copies the printer property model's connection, temperature,
 * layer, progress, error and state values into the pane's controls, and turns button presses into
 * printer commands whose replies are checked for success. Each printer state number goes through
 * evaluateState, which first hides every state-dependent control and then shows the ones for that
 * state; it also starts or stops a temperature log file. Starting a print chains warmup mode, job
 * upload and a start-print command, and the transmittingPrintJob flag keeps state reports from
 * redrawing the pane in the meantime. The live parameters, calibration and error description
 * windows are built on demand: blocking printer requests and description downloads run on the
 * central executor, and window work runs on the FX thread. A failed reply flashes the pressed
 * button red through one shared animation.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.aws.DynamoDBUnauthAccess;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.gui.windowapi.shortcut.TemporaryShortcut;
import ch.dalsavex.central.printers.sone.ConnectedPrinterPropertyModelS1;
import ch.dalsavex.central.printers.sone.S1CalibrationControl;
import ch.dalsavex.central.printers.sone.config.presets.S1PA12CB_Z100;
import ch.dalsavex.central.printers.sone.config.presets.S1TPE_Z100;
import ch.dalsavex.central.printers.sone.gui.elements.LiveParameterSlider;
import ch.dalsavex.central.tools.calibration.CalibrationWizardFactory;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.WarmUpMode;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m5;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m7;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m9;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.commands.SetLampPowerFactor;
import ch.dalsavex.comm.sone.signals.LampPowerFactorsS1;
import ch.dalsavex.comm.sone.signals.LiveParameters1Kit;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;
import ch.dalsavex.comm.sone.signals.ScalingParameters1Kit;
import ch.dalsavex.tools.file.OsFileTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.ColorInput;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.Pair;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintPaneController {
	private static final Logger log = LoggerFactory.getLogger(PrintPaneController.class);
	/**
	 * When true, the USB connection prompt stays hidden whatever the connection state, because
	 * both the initial call and the connected listener AND the negated flag into the visibility
	 * value.
	 */
	private static final boolean FORCE_HIDE_USB_SCREEN = false;
	/**
	 * Pseudo state that the controller forces while a print job is uploaded. The state listener
	 * never stores it in lastReportedState, and evaluateState shows the upload progress bar and
	 * the abort-upload button for it.
	 */
	private static final int STATE_FILE_TRANSFER = 999989;
	/**
	 * Surface warmup targets above this many degrees need a yes in a confirmation dialog before
	 * the live parameters window sends them; at or below it they are sent at once.
	 */
	private static final double SURFACE_WARMUP_WARNING_THRESHOLD = 150.0;
	/**
	 * Warning code checked when Print is pressed. While the printer reports it, a laser key dialog
	 * is shown, and the print only goes on if the active parameters have allowLaserKeyOff set.
	 */
	private static final int WARNING_KEY_NOT_TURNED = 95;

	/**
	 * Config key naming the temperature log file. If it is absent no temperatures are logged; if
	 * present, the value is joined onto the OS log path by TemperatureLogger.
	 */
	private static final String TEMPERATURE_LOG_SETTINGS_KEY = "print.temperatureLogFile";

	private final PrintPaneS1 printPane;
	/**
	 * Parameters read from the config at construction. They apply when the current print config
	 * matches no material preset, and they replace any preset whenever their allowCustomParameters
	 * flag is true.
	 */
	private final SonePrintParameters printParametersLoaded;

	/**
	 * True from the moment Print is pressed until the upload fails, is cancelled or the
	 * start-print reply arrives. While it is set, printer state reports are still recorded in
	 * lastReportedState but do not redraw the pane, so the upload view stays in place.
	 */
	private boolean transmittingPrintJob = false;

	/**
	 * Run when Print is pressed with no prepared job. It is invoked without a null check, so
	 * setNotYetSlicedAction must have been called before that button is usable.
	 */
	private Runnable notYetSlicedAction;

	private final ConnectedPrinterPropertyModelS1 propertyModel;

	/**
	 * Transfer of the job being uploaded, kept so the abort-upload button can cancel it. It goes
	 * back to null when the upload is cancelled, when warmup fails, or when the transfer finishes.
	 */
	private ConnectedPrinter.TransferControl currentTransferControl;
	/**
	 * Last real state from the printer, never the forced upload state. If switching to warmup mode
	 * fails, the pane is forced back to this value.
	 */
	private int lastReportedState = 0;
	private final PlacingPaneControllerS1 placingController;
	/**
	 * Flipped by the F2 shortcut; when false, the live parameters button stays hidden even in
	 * states that would show it.
	 */
	private boolean liveSetParametersAllowed = true;
	/**
	 * Whether the current state wants the live parameters button. evaluateState clears it and sets
	 * it again for states 1, 5, 6, 7 and 8, and the F2 handler reads it to decide whether to show
	 * the button again.
	 */
	private boolean liveSetParametersShouldBeVisible = true;
	/**
	 * Limits and defaults used by the live parameters sliders and the laser key check. The current
	 * print config listener replaces it whenever the selected config changes.
	 */
	private SonePrintParameters printParameters;

	/**
	 * Configuration file for the default print parameters on the printer GUI.
	 * {@link ch.dalsavex.central.framework.ConfigManager}
	 */
	private static final String printParametersConfigFileName = "defaultprintparameters.conf";

	/**
	 * Non-null only while a temperature log file is open; startTemperatureLogging creates it and
	 * stopTemperatureLogging closes it and sets it back to null.
	 */
	private TemperatureLogger temperatureLogger;

	/**
	 * Boolean config key that, together with a printer whose command factory is
	 * CommObjectFactoryS1m9, shows the heating lamp sliders in the calibration window.
	 */
	private static final String CONFIG_ALLOW_LAMPSCALING_KEY = "printconfig.allowLampScaling";

	/**
	 * Shortcuts built once in the constructor and handed out by getKeyEventhandlers: F2 toggles
	 * the live parameters button, and Space is consumed while the pane is open.
	 */
	private final Set<TemporaryShortcut> keyhandlers;

	/**
	 * Cache of downloaded descriptions keyed by error or warning code. It lives as long as the
	 * controller, so each code is fetched at most once after a successful download, and codes
	 * whose download failed are tried again the next time the window opens.
	 */
	private final HashMap<Integer, String> errorWarningDescriptions = new HashMap<>();

	/**
	 * Maximum absolute scaling percentage accepted by the "calculate" dialog.
	 * Set slightly above 5 so that values right at the limit are still accepted.
	 */
	private double maxScalingPerc = 5.0 + 0.0005;

	/**
	 * Optional action run after the calibration STL is loaded; it is null-checked before use.
	 */
	private Runnable showPlacingPaneAction;

	/**
	 * Registers every listener and button handler the pane uses. Nothing here removes them, so
	 * they stay attached to the property model and pane for the controller's lifetime.
	 */
	public PrintPaneController(ConnectedPrinterPropertyModelS1 propertyModelKit, PrintPaneS1 printControlPane, PlacingPaneControllerS1 placingController) {

		// The asserts only run when assertions are enabled. placingController is not asserted
		// because the calibration Load button handles a null one with an error dialog.
		assert (null != propertyModelKit);
		assert (null != printControlPane);
		propertyModel = propertyModelKit;

		this.placingController = placingController;

		printPane = printControlPane;
		// Registers the read-only default print parameter file with ',' as list delimiter before
		// the "printparameters" config is read into printParametersLoaded, which is also the
		// starting printParameters.
		ConfigManager.addReadOnlyConfig(printParametersConfigFileName, ',');
		printParametersLoaded = new SonePrintParameters(ConfigManager.getConfig("printparameters"));
		printParameters = printParametersLoaded;

		// Sets the USB prompt from the current connection once, because the listener below only
		// fires on later changes.
		printPane.setConnectUSBVisible((!propertyModel.connectedProperty().get()) & !FORCE_HIDE_USB_SCREEN);
		propertyModel.connectedProperty().addListener((observable, oldValue, newValue) -> {
			printPane.setConnectUSBVisible((!newValue) & !FORCE_HIDE_USB_SCREEN);
		});

		// On each opening of the pane, asks for a quick state report. If no print config is
		// selected yet, one is inferred from the printer's live parameters so that the material
		// presets can apply.
		printPane.setOnPaneOpened(() -> {
			propertyModel.quikRequestPrinterState();
			if (CurrentPrintJobS1.currentPrintConfigProperty().get() == null) {
				ParametersControllerS1.inferCurrentPrintConfigFromLiveParams(propertyModel);
			}
		});

		propertyModel.chamberTemperatureProperty().addListener((observable, oldValue, newValue) -> {
			printPane.setChamberTemperature(newValue.doubleValue());
		});
		propertyModel.surfaceTemperatureProperty().addListener((observable, oldValue, newValue) -> {
			printPane.setSurfaceTemperature(newValue.doubleValue());
		});

		// Records every state except the forced upload state, then skips the redraw while a job is
		// being transmitted. The upload view therefore survives printer reports, and
		// lastReportedState still tracks what the printer said.
		propertyModel.generalPrinterStateProperty().addListener((observable, oldState, newState) -> {
			int iNewState = newState.intValue();
			if (iNewState != STATE_FILE_TRANSFER) {
				lastReportedState = iNewState;
			}
			if (transmittingPrintJob) {
				return;
			}
			evaluateState(iNewState);
		});

		// Joins the current error codes with ", ", so errors [12, 40] show as "12, 40"; the
		// binding depends on the error list, so the text is recomputed whenever it changes.
		printPane.getErrorLbl().textProperty().bind(Bindings.createStringBinding(() -> {
			return String.join(", ", propertyModelKit.getErrors().stream().map(Object::toString).toArray(String[]::new));
		} , propertyModel.getErrors()));

		// On each layer change, updates the layer number. If a job is active, it also points the
		// 2D preview at that layer's cross-section vectors and repaints. Any failure here is only
		// logged, so the layer number still updates even when the preview cannot be drawn.
		propertyModel.printCurrentLayerProperty().addListener((observable, oldLayerNr, newLayerNr) -> {
			printPane.getCurrentLayerNrLbl().setText(newLayerNr.toString());
			if (null != propertyModel.getConnectedPrinter().getActivePrintJob()) {
				try {

					Build build = propertyModel.getConnectedPrinter().getActivePrintJob().getBuild();
					printPane.getPreviewWorld2D().setVectorIteratorSupplier(() -> build.crossSectionVectorIterator(newLayerNr.intValue()));
					printPane.getPreviewWorld2D().getCanvas().paintCrossSections();
					// The total shown after the slash is the build's maximum Z as returned by
					// findMaximumZ, e.g. " /240".
					printPane.getTotalLayerNrLbl().setText(" /" + build.findMaximumZ());

				} catch (Exception e) {

					log.warn("Couldn't access or draw print preview layer.");

				}
			}
		});

		// The printer reports 0–100 while the progress bar takes 0–1, so 42 becomes 0.42 on the
		// bar and "42%" on the label.
		propertyModel.printProgressPercentageProperty().addListener((observable, oldProgress, newProgress) -> {
			printPane.getProgressBar().setProgress(newProgress.doubleValue() / 100.0);
			printPane.getProgressPrecentageLbl().setText(newProgress.toString() + "%");
		});

		// Writes the warmup countdown into the percentage label, adding one to the whole minutes.
		// For 3725 s: hours = 1, min = (3725 - 3600) / 60 + 1 = 3, giving "1h 3min"; 59 s gives
		// "1min" and 60 s gives "2min".
		propertyModel.warmupcountdownProperty().addListener((obs, o, n) -> {
			log.debug("got updated");
			int secs = n.intValue();
			int hours = secs / 3600;
			int min = ((secs - 3600 * hours) / 60) + 1;
			if (hours != 0) {
				printPane.getProgressPrecentageLbl().setText(hours + "h " + min + "min");
			} else {
				printPane.getProgressPrecentageLbl().setText(min + "min");
			}

		});

		// Sends abort only when a printer object exists. On success the bar is reset and the pane
		// is forced to state 1 (shown as Idle) without waiting for the next report; on failure the
		// button flashes red.
		printPane.getAbortButton().setOnAction((e) -> {

			log.info("Print abort pressed");

			if (null != propertyModel.getConnectedPrinter()) {
				// The reply is cast to OperationSuccessfulKit; the assert only checks this when
				// assertions are enabled.
				propertyModel.getConnectedPrinter().sendCommand(propertyModel.getConnectedPrinter().getSpec().getCof().createComAbortPrint(), sig -> {
					assert (sig instanceof OperationSuccessfulKit);
					if (!((OperationSuccessfulKit) sig).getSuccess()) {
						log.warn("Printer reported abort print unsuccessful");
						flashButtonRed(printPane.getAbortButton());
					} else {
						log.info("Printer reported abort print successful");
						printPane.getProgressBar().setProgress(0.0);
						propertyModel.forceSetPrinterState(1);
					}
				}, commandExceptionHandler);
			}
		});

		// On a successful reply the pane is forced to state 5 (shown as Heat Up) right away, so
		// Start Print and Stop Warmup appear before the printer's next report.
		printPane.getWarmUpButton().setOnAction(e -> {
			log.info("Warm up button pressed");
			ConnectedPrinter cp = propertyModel.getConnectedPrinter();
			WarmUpMode warmupComm = cp.getSpec().getCof().createComWarmUpMode();
			warmupComm.setWarmupMode(true);
			cp.sendCommand(warmupComm, sig -> {
				assert (sig instanceof OperationSuccessfulKit);
				if (!((OperationSuccessfulKit) sig).getSuccess()) {
					log.warn("Printer reported setting warmup mode unsuccessful");
					flashButtonRed(printPane.getWarmUpButton());
				} else {
					log.info("Printer reported setting warmup mode successful");
					propertyModel.forceSetPrinterState(5);
				}
			}, commandExceptionHandler);
		});

		// Sends warmup mode off and, on success, forces state 1 so the pane returns to its idle
		// controls.
		printPane.getStopWarmupButton().setOnAction(e -> {
			log.info("Stop warmup button pressed");
			ConnectedPrinter cp = propertyModel.getConnectedPrinter();
			ch.dalsavex.comm.commands.WarmUpMode warmupComm = cp.getSpec().getCof().createComWarmUpMode();
			warmupComm.setWarmupMode(false);
			cp.sendCommand(warmupComm, sig -> {
				assert (sig instanceof OperationSuccessfulKit);
				if (!((OperationSuccessfulKit) sig).getSuccess()) {
					log.warn("Printer reported unsucessful stop warmup mode");
					flashButtonRed(printPane.getStopWarmupButton());
				} else {
					log.info("Printer reported successful stop warmup mode");
					propertyModel.forceSetPrinterState(1);
				}
			}, commandExceptionHandler);
		});

		// Asks for confirmation first; the cancel branch does nothing. On a successful reply the
		// pane is forced to state 7, which shows the force-start-sintering and abort buttons.
		printPane.getSkipWarmupButton().setOnAction(e -> {
			log.info("Skip warmup button pressed");
			ShowDialog.showAndLogConfirmation("Skipping a sufficiently long warm up time may lead to a print failure. Are you sure you want to skip?", () ->{
				ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter();
				cp.sendCommand(cp.getSpec().getCof().createComForceStartSurfaceWarmup(), sig -> {
					assert (sig instanceof OperationSuccessfulKit);
					if (!((OperationSuccessfulKit) sig).getSuccess()) {
						log.warn("Printer reported unsucessful skip print warmup mode");
						flashButtonRed(printPane.getSkipWarmupButton());
					} else {
						log.info("Printer reported successful skip print warmup mode");
						propertyModel.forceSetPrinterState(7);
					}
				}, commandExceptionHandler);
			}, () -> {});
		});

		// On success the pane is forced to state 8, which resets the layer labels and progress and
		// starts progress polling.
		printPane.getForceStartSinteringButton().setOnAction(e -> {
			log.info("Force start sintering button pressed");
			ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter();
			cp.sendCommand(cp.getSpec().getCof().createComForceStartSintering(), sig -> {
				assert (sig instanceof OperationSuccessfulKit);
				if (!((OperationSuccessfulKit) sig).getSuccess()) {
					log.warn("Printer reported unsucessful force start sintering");
					flashButtonRed(printPane.getForceStartSinteringButton());
				} else {
					log.info("Printer reported successful force start sintering");
					propertyModel.forceSetPrinterState(8);
				}
			}, commandExceptionHandler);
		});

		// Unlike the other commands, success forces no state here; the pane changes only when the
		// printer next reports its state.
		printPane.getSkipToCooldownButton().setOnAction(e -> {
			log.info("Skip to cooldown button pressed");
			ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter();
			cp.sendCommand(cp.getSpec().getCof().createComForceStopSinteringGoCooldown(), sig -> {
				assert (sig instanceof OperationSuccessfulKit);
				if (!((OperationSuccessfulKit) sig).getSuccess()) {
					log.warn("Printer reported unsucessful force start cooldwon");
					flashButtonRed(printPane.getSkipToCooldownButton());
				} else {
					log.info("Printer reported successful force start cooldwon");
				}
			}, commandExceptionHandler);
		});

		// Clears the transmit flag before cancelling, so state reports redraw the pane again. With
		// no transfer in progress the button only flashes red.
		printPane.getAbortPrintUploadButton().setOnAction(e -> {
			log.info("Abort print upload button pressed");
			if (currentTransferControl != null) {
				transmittingPrintJob = false;
				currentTransferControl.cancelTransfer();
				currentTransferControl = null;
			} else {
				log.warn("Transfer control was null");
				flashButtonRed(printPane.getAbortPrintUploadButton());
			}
		});

		// Chooses printParameters from the selected print config: the PA12 and TPE presets carry
		// built-in ranges and a material label, and anything else falls back to the loaded config
		// with an empty label.
		CurrentPrintJobS1.currentPrintConfigProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue instanceof S1PA12CB_Z100) {
				printParameters = SonePrintParameters.printparamsPA12;
				printPane.getMaterialLbl().setText("  Dalsavex PA12");
			} else if (newValue instanceof S1TPE_Z100) {
				printParameters = SonePrintParameters.printparamsTPE;
				printPane.getMaterialLbl().setText("  Dalsavex TPE");
			} else {
				printParameters = printParametersLoaded;
				printPane.getMaterialLbl().setText("");
			}

			// Custom parameters in the loaded config always win over a matched preset, but the
			// material label set above stays.
			if (printParametersLoaded.allowCustomParameters) {
				printParameters = printParametersLoaded;
			}
		});

		/*
		 * This action should only be triggered by pressing the button "Print" in
		 * Print Pane
		 */
		printPane.getStartPrintButton().setOnAction(e -> {
			// Checks, in this order, for a prepared job, a printer object and a live connection;
			// each failed check flashes the button and stops before anything is sent.
			log.info("Start print button pressed");
			final PrintJob printJob = CurrentPrintJobS1.getCurrentPreparingPrintJob();
			ConnectedPrinterS1 cp;

			if (null == printJob) {
				log.warn("Print button pressed but no print job available");
				flashButtonRed(printPane.getStartPrintButton());
				notYetSlicedAction.run();
				return;
			}

			cp = propertyModel.getConnectedPrinter();
			if (null == cp) {
				log.error("Print button pressable even though ConnectedPrinter null");
				flashButtonRed(printPane.getStartPrintButton());
				return;
			}

			if (!cp.isConnected()) {
				log.error("Print button pressable even though ConnectedPrinter is disconnected");
				flashButtonRed(printPane.getStartPrintButton());
				return;
			}

			// With the laser key warning present, the dialog is always shown, and the print
			// continues only if printParameters allows laser key off.
			if (propertyModel.getWarnings().contains(WARNING_KEY_NOT_TURNED)) {
				ShowDialog.showAndLogWarning(WARNING_KEY_NOT_TURNED,
					 "Laser key is in the off position. Please turn it into the on position to start the print");
				if (!printParameters.allowLaserKeyOff)
					return;
			}

			// The forced state is set before the flag, so if forcing fires the state listener, it
			// still redraws the pane into upload view. The STATE_FILE_TRANSFER check there keeps
			// lastReportedState at the printer's real state.
			propertyModel.forceSetPrinterState(STATE_FILE_TRANSFER);
			transmittingPrintJob = true;

			// A fresh transfer control per press; it is stored so the abort-upload button can
			// cancel it.
			final ConnectedPrinter.TransferControl transferControl = cp.createTransferControl();
			currentTransferControl = transferControl;

			// The first listener logs and the second drives the bar; progress is a fraction, so
			// 0.37 logs and shows as 37%.
			transferControl.progressProperty().addListener((observable, oldValue, newValue) -> {
				log.debug("Print job transfer progress {}%", (int) (newValue.doubleValue() * 100));
			});
			transferControl.progressProperty().addListener((observable, oldValue, newValue) -> {
				double d = newValue.doubleValue();
				printPane.getProgressBar().setProgress(d);
				printPane.getProgressPrecentageLbl().setText(((int) (newValue.doubleValue() * 100)) + "%");
			});

			// Runs once the upload ends. A successful transfer is followed by start-print; a
			// failed one sends warmup off so the printer does not stay heating.
			transferControl.setOnTransferCompletedAction(() -> {
				log.info("Print job transfer completed, success '{}'", transferControl.transferSuccess());
				if (transferControl.transferSuccess()) {
					log.info("Sending start print");
					// If the printer refuses to start, warmup is switched off again and state 1 is
					// forced only when that succeeds.
					cp.sendCommand(cp.getSpec().getCof().createComStartRegularPrint(), t -> {
						assert (t instanceof OperationSuccessfulKit);
						if (!((OperationSuccessfulKit) t).getSuccess()) {
							log.warn("Printer reported starting print failed, sending stop warmup");
							ch.dalsavex.comm.commands.WarmUpMode warmupCom = cp.getSpec().getCof().createComWarmUpMode();

							warmupCom.setWarmupMode(false);
							cp.sendCommand(warmupCom, s -> {
								if (s instanceof OperationSuccessfulKit) {
									if (!((OperationSuccessfulKit) s).getSuccess()) {
										log.warn("Printer reported fail on stopping warm up");
									} else {
										log.info("Printer reported success  on stopping warm up");
										propertyModel.forceSetPrinterState(1);
									}
								}
							}, commandExceptionHandler);
						} else {
							log.debug("Printer reported starting print success");
							// The flag is cleared before forcing state 6 so that this forced state
							// redraws the pane into the printing-and-heating view.
							transmittingPrintJob = false;
							propertyModel.forceSetPrinterState(6);
						}
						// Reached for both start-print outcomes, so the transmit flag and transfer
						// control are reset even when starting failed.
						transmittingPrintJob = false;
						currentTransferControl = null;
					}, commandExceptionHandler);
				} else {
					// Clears the flag and transfer first, so later state reports redraw the pane
					// while warmup is being switched off.
					log.info("Sending stop warm up");
					transmittingPrintJob = false;
					currentTransferControl = null;
					ch.dalsavex.comm.commands.WarmUpMode warmupComm = cp.getSpec().getCof().createComWarmUpMode();
					warmupComm.setWarmupMode(false);
					cp.sendCommand(warmupComm, sig -> {
						assert (sig instanceof OperationSuccessfulKit);
						if (!((OperationSuccessfulKit) sig).getSuccess()) {
							log.warn("Printer reported unsucessful stop warmup mode");
						} else {
							log.info("Printer reported successful stop warmup mode");
							propertyModel.forceSetPrinterState(1);
						}
					}, commandExceptionHandler);
				}
			});

			// Reply handler for the warmup command. Only a successful switch leads to the job
			// upload; a refusal restores the last real state and flashes Print.
			Consumer<Signal> warmupModeCallback = t -> {
				assert (t instanceof OperationSuccessfulKit);
				if (!((OperationSuccessfulKit) t).getSuccess()) {
					log.warn("Sending printer to warmup mode failed");
					transmittingPrintJob = false;
					// Forcing lastReportedState undoes the forced upload state; e.g. if the
					// printer last said 1, the idle controls come back.
					propertyModel.forceSetPrinterState(lastReportedState);
					flashButtonRed(printPane.getStartPrintButton());
					currentTransferControl = null;
				} else {
					log.debug("Setting warmup mode success, sending print job");
					// The upload reports progress and completion through transferControl, and
					// upload errors go to printJobExceptionHandler instead of
					// commandExceptionHandler.
					cp.sendPrintJob(printJob, transferControl, printJobExceptionHandler);
				}
			};

			log.debug("Sending go warm up then starting print job transfer");
			// Warmup mode is requested first; the upload starts only from its success callback,
			// and start-print only after the upload completes.
			ch.dalsavex.comm.commands.WarmUpMode warmupCom = cp.getSpec().getCof().createComWarmUpMode();
			warmupCom.setWarmupMode(true);
			cp.sendCommand(warmupCom, warmupModeCallback, commandExceptionHandler);

		});

		// Asks the printer for its current live parameters and opens the editing window only once
		// a LiveParameters1Kit reply arrives; a missing printer, a null reply or a wrong reply
		// type flashes the button.
		printPane.getSetLiveParametersButton().setOnAction((ev) -> {
			log.info("Set live parameters button pressed");
			ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter();
			if (null == cp) {
				flashButtonRed(printPane.getSetLiveParametersButton());
				return;
			}
			cp.sendCommand(cp.getSpec().getCof().createComRequestLiveParameters1(), sig -> {
				if (null == sig) {
					log.error("Sig returned null (expected {})", LiveParameters1Kit.class);
					flashButtonRed(printPane.getSetLiveParametersButton());
					return;
				}
				if (!(sig instanceof LiveParameters1Kit)) {
					log.error("Wrong signal instance returned (expected {})", LiveParameters1Kit.class);
					flashButtonRed(printPane.getSetLiveParametersButton());
					return;
				}

				log.debug("answer received");

				LiveParameters1Kit lp = (LiveParameters1Kit) sig;

				// The window is built inside Platform.runLater because JavaFX stages may only be
				// created on the FX thread, and the reply may arrive on another thread.
				Platform.runLater(() -> {
					StackPane root = new StackPane();
					MainPane mainpane = MainPane.getDefault();
					root.setStyle("-fx-background-color:white;");

					final DecimalFormat df = new DecimalFormat("#.0");
					final Insets sliderInsets = new Insets(0.0, 0.0, 0.0, 5.0);

					// Each slider is built from the printer's current target and the min and max
					// from printParameters, so the ranges follow the selected material preset or
					// the loaded config.
					final LiveParameterSlider surfaceWarmupSlider = new LiveParameterSlider(lp.getSurfaceWarmupTarget(), printParameters.surfaceWarmupMin, printParameters.surfaceWarmupMax, " Powder Surface: ", " °C", 0.1, 350.0);
					final LiveParameterSlider chamberWarmupSlider = new LiveParameterSlider(lp.getChamberWarmupTarget(), printParameters.chamberWarmupMin, printParameters.chamberWarmupMax, " Chamber: ", " °C", 0.1, 350.0);
					final LiveParameterSlider surfacePrintSlider = new LiveParameterSlider(lp.getSurfacePrintTarget(), printParameters.surfacePrintMin, printParameters.surfacePrintMax, " Powder Surface: ", " °C", 0.1, 350.0);
					final LiveParameterSlider chamberPrintSlider = new LiveParameterSlider(lp.getChamberPrintTarget(), printParameters.chamberPrintMin, printParameters.chamberPrintMax, " Chamber: ", " °C", 0.1, 350.0);
					// The laser speed slider's lower bound is 1.0 rather than
					// printParameters.laserspeedMin.
					final LiveParameterSlider laserspeedSlider = new LiveParameterSlider(lp.getLaserspeed(), 1.0, printParameters.laserspeedMax, " Speed: ", " mm/s");
					new LiveParameterSlider(lp.getLaserspeed(), printParameters.laserspeedMin, printParameters.laserspeedMax, " Speed: ", " mm/s");

					final Stage calibrateStage = new Stage();

					final Button sendBtn = new Button("Send parameters to your S1");
					sendBtn.getStyleClass().add("printergui-control-btn-2");

					sendBtn.setOnAction(eve -> {

						log.info("Live Parameters send button pressed");
						final CommObjectFactoryS1m5 cof = cp.getSpec().getCof();
						// Counts successful replies; two commands are sent per press, so the
						// window closes and the main pane is re-enabled only once both succeeded.
						final SimpleIntegerProperty counter = new SimpleIntegerProperty(0);
						counter.addListener((observable, oldValue, newValue) -> {
							if (newValue.intValue() >= 2) {
								log.info("All parameters set successfully");
								if (null != mainpane) {
									mainpane.disable(false);
								}
								calibrateStage.close();
							}
						});

						// Shared by both commands. A refused or unexpected reply flashes Send and
						// leaves the window open, so the values can be sent again.
						Consumer<Signal> sigHandler = (sigSentParam) -> {

							if (null == sigSentParam) {
								log.error("Sending Parameter, received null signal");
								flashButtonRed(sendBtn);
							}

							if (sigSentParam instanceof OperationSuccessfulKit) {

								if (!((OperationSuccessfulKit) sigSentParam).getSuccess()) {
									log.warn("Setting parameter failed for '{}'", sigSentParam.getCommandThatRequestedThisSignal().getName());
									flashButtonRed(sendBtn);
								} else {
									log.info("Succeess for '{}'", sigSentParam.getCommandThatRequestedThisSignal().getName());
									// Incremented on the FX thread so that the counter listener,
									// which closes the stage, runs there too.
									Platform.runLater(() -> {
										counter.set(counter.get() + 1);
									});
								}

							} else {
								log.error("Sending Parameter, received wrong signal");
								flashButtonRed(sendBtn);
							}
						};

						// Temperatures are rounded to one decimal before sending, e.g. 149.96
						// becomes 150.0.
						double sw = sanatizeTemperatureVal(surfaceWarmupSlider.getValue());
						double cw = sanatizeTemperatureVal(chamberWarmupSlider.getValue());
						double sp = sanatizeTemperatureVal(surfacePrintSlider.getValue());
						double cpt = sanatizeTemperatureVal(chamberPrintSlider.getValue());
						// The int cast truncates, so a slider at 550.9 mm/s sends 550.
						final int ls = (int) laserspeedSlider.getValue();

						// The values were captured above, so a delayed confirmation sends what the
						// sliders showed when Send was pressed, not later slider moves.
						Runnable performUpdate = () -> {
							log.info("Sending surface warmup target {}°C", df.format(sw));
							log.info("Sending chamber warmup target {}°C", df.format(cw));
							log.info("Sending surface print target {}°C", df.format(sp));
							log.info("Sending chamber print target {}°C", df.format(cpt));
							cp.sendCommand(cof.createComSetTargetTemperatures1Kit().setTargets(sw, cw, sp, cpt), sigHandler, commandExceptionHandler);
							log.info("Sending laser speed {}mm/s", df.format(ls));
							cp.sendCommand(cof.createComSetLaserGeneralSpeed().setGeneralLaserSpeed(ls), sigHandler, commandExceptionHandler);
						};
						// Only the surface warmup target is checked against the threshold; e.g.
						// 155.0 needs confirmation, and declining sends nothing.
						if (sw > SURFACE_WARMUP_WARNING_THRESHOLD) {
							ShowDialog.showAndLogConfirmation(String.format("Powder surface heat up temperature is set to more than %.1f°. The powder might melt during heat up. Do you want to continue with the configured temperature?", SURFACE_WARMUP_WARNING_THRESHOLD), performUpdate, () -> {
							});
						} else {
							performUpdate.run();
						}

					});

					final Button resetBtn = new Button("Reset Sliders");

					// Resets the sliders to the defaults of the current printParameters; nothing
					// is sent until Send is pressed.
					resetBtn.setOnAction((evn) -> {
						surfaceWarmupSlider.setValue(printParameters.surfaceWarmupDef);
						chamberWarmupSlider.setValue(printParameters.chamberWarmupDef);
						surfacePrintSlider.setValue(printParameters.surfacePrintDef);
						chamberPrintSlider.setValue(printParameters.chamberPrintDef);
						laserspeedSlider.setValue(printParameters.laserspeedDef);
					});

					resetBtn.getStyleClass().add("printergui-control-btn-2");

					HBox.setMargin(resetBtn, new Insets(0.0, 0.0, 0.0, 15.0));

					// The first label copies the material label text at the moment the window
					// opens.
					final VBox vbox = new VBox(new Node[] {new Label(printPane.getMaterialLbl().getText()), new Label("S1 Heat Up Temperature Targets"), surfaceWarmupSlider, chamberWarmupSlider, new Label("S1 Print Temperature Targets"), surfacePrintSlider, chamberPrintSlider, new Label("S1 Laser Speed"), laserspeedSlider, new HBox(new Node[] {sendBtn, resetBtn})});
					vbox.setSpacing(10.0);
					StackPane.setMargin(vbox, new Insets(15.0));

					root.getChildren().add(vbox);

					Scene scene = new Scene(root, 700.0, 400.0);
					calibrateStage.setScene(scene);

					calibrateStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/options.png")));
					calibrateStage.setTitle("Live Parameters");
					scene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());

					// The main pane is disabled while the window is open and re-enabled by the
					// close request handler or after both parameters were set.
					if (null != mainpane) {
						mainpane.disable(true);
					}

					calibrateStage.setOnCloseRequest(we -> {
						if (null != mainpane) {
							mainpane.disable(false);
						}
					});

					calibrateStage.show();
				});
			}, commandExceptionHandler);

		});

		// Does nothing without a printer. Otherwise it fetches the scaling factors, plus lamp
		// power factors when allowed, on the central executor, then builds the calibration window
		// on the FX thread.
		printPane.getCalibrateButton().setOnAction((v) -> {
			ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter();
			if (null == cp)
				return;
			// Lamp sliders need all three: a CommObjectFactoryS1m9 command factory, the config key
			// present, and its value true; the containsKey check avoids reading a missing key.
			boolean showHeatingLampSliders = (cp.getSpec().getCof() instanceof CommObjectFactoryS1m9) && ConfigManager.getConfig().containsKey(CONFIG_ALLOW_LAMPSCALING_KEY) && ConfigManager.getConfig().getBoolean(CONFIG_ALLOW_LAMPSCALING_KEY);

			// produceFromCommand blocks until the reply arrives, so both requests run inside the
			// executor chain and never on the FX thread.
			Promise<?> showCalibrate = CentralExecutor.getDefaultExecutor().<ScalingParameters1Kit> produceAsync(
					() -> (ScalingParameters1Kit) produceFromCommand(cp, cp.getSpec().getCof().createcomRequestScalingParameters1Kit())
					)
					.<Pair<ScalingParameters1Kit, LampPowerFactorsS1>> thenApply(sp -> {
						// Without lamp sliders the pair carries null for the lamp factors, and the
						// sliders below start at 100.
						LampPowerFactorsS1 lampPowerFactorsS1 = null;
						if (showHeatingLampSliders) {
							CommObjectFactoryS1m9 cof = (CommObjectFactoryS1m9) cp.getSpec().getCof();
							lampPowerFactorsS1 = (LampPowerFactorsS1) produceFromCommand(cp, cof.createComRequestLampPowerFactors());
						}
						return new Pair<>(sp, lampPowerFactorsS1);
					}).<Pair<ScalingParameters1Kit, LampPowerFactorsS1>> thenAcceptFX(
					scalingParameters1KitLampPowerFactorsS1Pair -> {
						// Runs on the FX thread. If the scaling request failed, produceFromCommand
						// returned null, sp is null, the first sp access throws
						// NullPointerException, and thenCatch logs it.
						ScalingParameters1Kit sp = scalingParameters1KitLampPowerFactorsS1Pair.getKey();
						LampPowerFactorsS1 lampPowerFactorsS1 = scalingParameters1KitLampPowerFactorsS1Pair.getValue();
						MainPane mainpane = MainPane.getDefault();
						// Shared cleanup for closing the window and for loading the calibration
						// STL: it re-enables the main pane and takes the printer out of
						// calibration mode, logging the reply.
						final EventHandler<WindowEvent> stageCloseAction = (we) -> {
							if (null != mainpane) {
								mainpane.disable(false);
							}
							cp.sendCommand(cp.getSpec().getCof().createComExitCalibrationMode(), sigOPS -> {
								if (sigOPS instanceof OperationSuccessfulKit) {
									if (!((OperationSuccessfulKit) sigOPS).getSuccess()) {
										log.warn("S1 reported unsucessfull stop calibration");
									} else {
										log.info("S1 reported sucessfull stop calibration");
									}
								}
							}, commandExceptionHandler);
						};

						final Stage stage = new Stage();

						VBox vbox;
						StackPane root;

						final Button stopCalibrationBtn = new Button("Close");

						// Open, Stop and Draw change each other's state: while extents are drawn
						// the wizard is disabled and Stop replaces Draw.
						final Button openCalibrationWizardButton = new Button("Open");
						final Button stopDrawExtentsButton = new Button("Stop");
						final Button startDrawExtentsButton = new Button("Draw");

						openCalibrationWizardButton.getStyleClass().add("printergui-control-btn-2");
						openCalibrationWizardButton.setOnAction((ev) -> {
							try {
								openCalibrationWizardButton.setDisable(true);
								startDrawExtentsButton.setDisable(true);
								// showAndWait returns only when the wizard closes, so the two
								// buttons stay disabled for the wizard's whole lifetime.
								new CalibrationWizardFactory().createCalibrationWizard(new S1CalibrationControl(propertyModel), true).showAndWait();
								openCalibrationWizardButton.setDisable(false);
								startDrawExtentsButton.setDisable(false);
							} catch (IOException e) {
								log.warn("Internal error while opening calibration wizard", e);
								flashButtonRed(openCalibrationWizardButton);
							}
						});

						startDrawExtentsButton.getStyleClass().add("printergui-control-btn-2");

						startDrawExtentsButton.setOnAction((ev) -> {
							log.info("Draw maximum extents button pressed");
							// Sends test pattern 1; on success Draw is swapped for Stop and the
							// wizard button is disabled until the pattern is stopped.
							cp.sendCommand(cp.getSpec().getCof().createComTestPattern().setPatternID(1), sigOps -> {
								if (sigOps instanceof OperationSuccessfulKit) {
									if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
										log.warn("S1 reported unsuccessful show calibration pattern 1");
										flashButtonRed(startDrawExtentsButton);
									} else {
										log.info("S1 reported successful show calibration pattern 1");
										openCalibrationWizardButton.setDisable(true);
										startDrawExtentsButton.setVisible(false);
										startDrawExtentsButton.setManaged(false);
										stopDrawExtentsButton.setVisible(true);
										stopDrawExtentsButton.setManaged(true);
									}
								}
							}, commandExceptionHandler);
						});

						stopDrawExtentsButton.getStyleClass().add("printergui-control-btn-2");

						// Stops the pattern by leaving calibration mode, then restores the Draw
						// and wizard buttons.
						stopDrawExtentsButton.setOnAction((ev) -> {
							log.info("Stop draw maximum extents button pressed, exiting calibration mode");
							cp.sendCommand(cp.getSpec().getCof().createComExitCalibrationMode(), sigOps -> {
								if (sigOps instanceof OperationSuccessfulKit) {
									if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
										log.warn("S1 reported unsuccessful exit calibration mode");
										flashButtonRed(stopDrawExtentsButton);
									} else {
										log.info("S1 reported successful exit calibration mode");
										openCalibrationWizardButton.setDisable(false);
										startDrawExtentsButton.setVisible(true);
										startDrawExtentsButton.setManaged(true);
										stopDrawExtentsButton.setVisible(false);
										stopDrawExtentsButton.setManaged(false);
									}
								}
							}, commandExceptionHandler);
						});

						final Button homeAllAxes = new Button("Home all axes");

						homeAllAxes.getStyleClass().add("printergui-control-btn-2");

						homeAllAxes.setOnAction((ev) -> {
							log.info("Home all axes button pressed");
							// Sends test pattern 4, logged as homing all axes; on success Draw is
							// shown again, Stop is hidden and the wizard button is made visible
							// and managed.
							cp.sendCommand(cp.getSpec().getCof().createComTestPattern().setPatternID(4), sigOps -> {
								if (sigOps instanceof OperationSuccessfulKit) {
									if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
										log.warn("S1 reported unsucessfull home all axes");
										flashButtonRed(homeAllAxes);
									} else {
										log.info("S1 reported sucessfull home all axes");
										startDrawExtentsButton.setVisible(true);
										startDrawExtentsButton.setManaged(true);
										stopDrawExtentsButton.setVisible(false);
										stopDrawExtentsButton.setManaged(false);
										openCalibrationWizardButton.setVisible(true);
										openCalibrationWizardButton.setManaged(true);
									}
								}
							}, commandExceptionHandler);
						});

						// The four lamp sliders are built from the printer's factors, or from 100
						// when none were fetched; they are added to the layout only when
						// showHeatingLampSliders is true.
						final LiveParameterSlider lampBackSlider = new LiveParameterSlider(lampPowerFactorsS1 != null ? lampPowerFactorsS1.getBack() : 100, 0, 100, "back lamp intensity: ", " %", 1, 200);
						final LiveParameterSlider lampFrontSlider = new LiveParameterSlider(lampPowerFactorsS1 != null ? lampPowerFactorsS1.getFront() : 100, 0, 100, "front lamp intensity: ", " %", 1, 200);
						final LiveParameterSlider lampRightSlider = new LiveParameterSlider(lampPowerFactorsS1 != null ? lampPowerFactorsS1.getRight() : 100, 0, 100, "right lamp intensity: ", " %", 1, 200);
						final LiveParameterSlider lampLeftSlider = new LiveParameterSlider(lampPowerFactorsS1 != null ? lampPowerFactorsS1.getLeft() : 100, 0, 100, "left lamp intensity: ", " % ", 1, 200);

						// Scaling sliders work in percent, limited to ±5, matching the limit of
						// calcNewScalingPercentage.
						final double xMin = -5.0;
						final double xMax = 5.0;
						final double yMin = -5.0;
						final double yMax = 5.0;
						final double zMin = -5.0;
						final double zMax = 5.0;

						// The printer reports a factor and the slider shows the deviation in
						// percent, e.g. a factor of 1.0123 starts the slider at 1.23.
						final double initX = (sp.getX() - 1) * 100;
						final double initY = (sp.getY() - 1) * 100;
						final double initZ = (sp.getZ() - 1) * 100;

						// The negative subpattern only sets the prefix, so 1.5 shows as "+1.50"
						// and -1.5 as "-1.50".
						final DecimalFormat df = new DecimalFormat("+#0.00;-#");

						final Slider xSlider = new Slider(
								xMin,
								xMax,
								initX);
						xSlider.setBlockIncrement(0.01);
						xSlider.setPrefWidth(200.0);

						final Label xLbl = new Label();
						xLbl.setText(df.format(initX));
						// Each label follows its slider; the labels are display only and are not
						// read when sending.
						xSlider.valueProperty().addListener(new ChangeListener<Number>() {

							@Override
							public void changed(ObservableValue<? extends Number> observable, Number oldValue,
									Number newValue) {
								xLbl.setText(df.format(newValue.doubleValue()));
							}
						});
						final Insets sliderInsets = new Insets(0.0, 0.0, 0.0, 5.0);
						HBox.setMargin(xSlider, sliderInsets);

						xLbl.setStyle("-fx-font-weight:bold;");

						final HBox xBox = new HBox(
								new Node[] { xSlider, new Label(" x "), xLbl, new Label(" %") });

						final Slider ySlider = new Slider(
								yMin,
								yMax,
								initY);
						ySlider.setBlockIncrement(0.01);
						ySlider.setPrefWidth(200.0);

						final Label yLbl = new Label();
						yLbl.setText(df.format(initY));
						ySlider.valueProperty().addListener(new ChangeListener<Number>() {

							@Override
							public void changed(ObservableValue<? extends Number> observable, Number oldValue,
									Number newValue) {
								yLbl.setText(df.format(newValue.doubleValue()));
							}
						});

						HBox.setMargin(ySlider, sliderInsets);

						yLbl.setStyle("-fx-font-weight:bold;");
						final HBox yBox = new HBox(
								new Node[] { ySlider, new Label(" y "), yLbl, new Label(" %") });

						final Slider zSlider = new Slider(
								zMin,
								zMax,
								initZ);
						zSlider.setBlockIncrement(0.01);
						zSlider.setPrefWidth(200.0);

						final Label zLbl = new Label();
						zLbl.setText(df.format(initZ));
						zSlider.valueProperty().addListener(new ChangeListener<Number>() {

							@Override
							public void changed(ObservableValue<? extends Number> observable, Number oldValue,
									Number newValue) {
								zLbl.setText(df.format(newValue.doubleValue()));
							}
						});

						HBox.setMargin(zSlider, sliderInsets);

						zLbl.setStyle("-fx-font-weight:bold;");
						final HBox zBox = new HBox(
								new Node[] { zSlider, new Label(" z "), zLbl, new Label(" %") });

						final Button sendBtn = new Button("Send to S1");
						sendBtn.getStyleClass().add("printergui-control-btn-2");

						// Turns the slider percentages back into factors before sending. The same
						// answer callback handles the scaling reply and, when lamp sliders are
						// shown, the four lamp replies.
						sendBtn.setOnAction((evn) -> {
							log.info("Send button pressed");
							final double sx = sanatizeScalingVal(xSlider.getValue());
							final double sy = sanatizeScalingVal(ySlider.getValue());
							final double sz = sanatizeScalingVal(zSlider.getValue());
							log.info("Sending scaling, sx{}, sy{}, sz{}", sx, sy, sz);
							Consumer<Signal> answerCallback = (sigOps) -> {
								// The reply is cast without a type check; a different signal type
								// throws a ClassCastException inside the callback.
								if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
									log.warn("S1 reports scaling set unsucecssfully");
									flashButtonRed(sendBtn);
								} else {
									log.info("S1 reports scaling set sucecssfully");
								}
							};
							cp.sendCommand(cp.getSpec().getCof().createComSetScalingParameters1().setScaling(sx, sy, sz), answerCallback, commandExceptionHandler);
							// Lamp values are sent as the raw slider values, in the order back,
							// front, left, right.
							if (showHeatingLampSliders) {
								CommObjectFactoryS1m9 cof = (CommObjectFactoryS1m9) cp.getSpec().getCof();
								cp.sendCommand(cof.createComSetLampPowerFactor(SetLampPowerFactor.Location.BACK, lampBackSlider.getValue()), answerCallback, commandExceptionHandler);
								cp.sendCommand(cof.createComSetLampPowerFactor(SetLampPowerFactor.Location.FRONT, lampFrontSlider.getValue()), answerCallback, commandExceptionHandler);
								cp.sendCommand(cof.createComSetLampPowerFactor(SetLampPowerFactor.Location.LEFT, lampLeftSlider.getValue()), answerCallback, commandExceptionHandler);
								cp.sendCommand(cof.createComSetLampPowerFactor(SetLampPowerFactor.Location.RIGHT, lampRightSlider.getValue()), answerCallback, commandExceptionHandler);
							}
						});

						final Button resetScalingBtn = new Button("Reset Sliders");

						resetScalingBtn.getStyleClass().add("printergui-control-btn-2");

						// Resets scaling to 0 % and lamps to 100; like the live parameters reset,
						// nothing is sent until Send is pressed.
						resetScalingBtn.setOnAction((evn) -> {
							xSlider.setValue(0.0);
							ySlider.setValue(0.0);
							zSlider.setValue(0.0);
							lampBackSlider.setValue(100);
							lampFrontSlider.setValue(100);
							lampLeftSlider.setValue(100);
							lampRightSlider.setValue(100);
						});
						HBox.setMargin(resetScalingBtn, new Insets(0.0, 0.0, 0.0, 15.0));

						final Button calculateBtn = new Button("Calculate");
						calculateBtn.getStyleClass().add("printergui-control-btn-2");
						HBox.setMargin(calculateBtn, new Insets(0.0, 0.0, 0.0, 15.0));
						calculateBtn.setOnAction((evn) -> {
							// The current slider values are taken as factors when Calculate is
							// pressed, so moving the sliders afterwards does not change the
							// calculation.
							final double sxCurr = sanatizeScalingVal(xSlider.getValue());
							final double syCurr = sanatizeScalingVal(ySlider.getValue());
							final double szCurr = sanatizeScalingVal(zSlider.getValue());

							final Stage calculateStage = new Stage();
							final VBox calculateVBox = new VBox();

							calculateVBox.setSpacing(10);

							StackPane.setMargin(calculateVBox, new Insets(15));

							final Button calculateActual = new Button("Calculate new scaling factors");
							calculateActual.getStyleClass().add("printergui-control-btn-2");

							// All fields start at "1", so pressing calculate without edits gives
							// (old * 1 / 1 - 1) * 100, which is the current percentage unchanged.
							final TextField xExpectedTF = new TextField("1");
							final TextField yExpectedTF = new TextField("1");
							final TextField zExpectedTF = new TextField("1");
							final TextField xMesuredTF = new TextField("1");
							final TextField yMesuredTF = new TextField("1");
							final TextField zMesuredTF = new TextField("1");

							xExpectedTF.maxWidth(50);
							xExpectedTF.setPrefWidth(50);
							xExpectedTF.setPromptText("mm");

							yExpectedTF.maxWidth(50);
							yExpectedTF.setPrefWidth(50);
							yExpectedTF.setPromptText("mm");

							zExpectedTF.maxWidth(50);
							zExpectedTF.setPrefWidth(50);
							zExpectedTF.setPromptText("mm");

							xMesuredTF.maxWidth(50);
							xMesuredTF.setPrefWidth(50);
							xMesuredTF.setPromptText("mm");

							yMesuredTF.maxWidth(50);
							yMesuredTF.setPrefWidth(50);
							yMesuredTF.setPromptText("mm");

							zMesuredTF.maxWidth(50);
							zMesuredTF.setPrefWidth(50);
							zMesuredTF.setPromptText("mm");

							calculateActual.setOnAction((evnt) -> {
								// NumberFormatException must be caught before
								// IllegalArgumentException because it is a subclass. A non-numeric
								// field leaves the dialog open with no message, while an
								// out-of-range result shows the ±5% notice.
								try {
									double xExpected = Double.valueOf(xExpectedTF.getText());
									double xMesured = Double.valueOf(xMesuredTF.getText());
									double yExpected = Double.valueOf(yExpectedTF.getText());
									double yMesured = Double.valueOf(yMesuredTF.getText());
									double zExpected = Double.valueOf(zExpectedTF.getText());
									double zMesured = Double.valueOf(zMesuredTF.getText());

									// Each axis is computed from its own expected and measured
									// lengths; if any axis is out of range, the exception stops
									// all three slider updates.
									double xnewPerc = calcNewScalingPercentage(sxCurr, xExpected, xMesured);
									double ynewPerc = calcNewScalingPercentage(syCurr, yExpected, yMesured);
									double znewPerc = calcNewScalingPercentage(szCurr, zExpected, zMesured);

									xSlider.setValue(xnewPerc);
									ySlider.setValue(ynewPerc);
									zSlider.setValue(znewPerc);

									calculateStage.close();

								} catch (NumberFormatException e) {
									// ignore bad values
								} catch (IllegalArgumentException e) {
									ShowDialog.showAndLogInfo("Only a maximum"
											+ " digital scaling amout of +/- 5% is possible. If more should be necessary,"
											+ " please manually readjust the galvanometer scanners according to the calibration guide.");
								}

							});

							calculateVBox.getChildren().addAll(new Node[] {
									new Label("Calculate new scaling (accounts for currently set scaling):"),
									new HBox(new Node[] {new Label("    x expected: "), xExpectedTF, new Label("  x mesured: "), xMesuredTF}),
									new HBox(new Node[] {new Label("    y expected: "), yExpectedTF, new Label("  y mesured: "), yMesuredTF}),
									new HBox(new Node[] {new Label("    z expected: "), zExpectedTF, new Label("  z mesured: "), zMesuredTF}),
									new Label("    z scaling should be kept to a minimum"),
									calculateActual
							});

							final StackPane calculateRoot = new StackPane(new Node[] {calculateVBox});
							calculateRoot.setStyle("-fx-background-color:white;");

							final Scene calcualteScene = new Scene(calculateRoot, 500, 300);

							calculateStage.setScene(calcualteScene);
							calculateStage.setTitle("Calculate Digital Scaling");
							calculateStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/options.png")));
							calcualteScene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());

							// The calculate window is not modal and does not disable the
							// calibration window; it only closes itself after a successful
							// calculation.
							calculateStage.show();


						});
						stopCalibrationBtn.getStyleClass().add("printergui-control-btn-2");
						// Leaves calibration mode and closes the window whatever the reply, once a
						// reply arrives; a refused exit also flashes Close.
						stopCalibrationBtn.setOnAction((ev) -> {
							log.info("Close calibration button pressed");
							cp.sendCommand(cp.getSpec().getCof().createComExitCalibrationMode(), sigOps -> {
								if (sigOps instanceof OperationSuccessfulKit) {
									if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
										log.warn("S1 reported unsuccessful stop calibration");
										flashButtonRed(stopCalibrationBtn);
									} else {
										log.info("S1 reported successful stop calibration");
									}
								}
								// The stage is closed on the FX thread because the reply callback
								// may run elsewhere.
								Platform.runLater(() -> {
									stage.close();
									if (null != mainpane) {
										mainpane.disable(false);
									}
								});

							}, commandExceptionHandler);
						});

						final Button loadCalibrationSTL = new Button("Load");

						loadCalibrationSTL.getStyleClass().add("printergui-control-btn-2");
						// Copies the bundled calibration STL to a temp file, because
						// Print3DModel.fromSTL reads from a File, then hands the model to the
						// placing pane on the FX thread.
						loadCalibrationSTL.setOnAction((ev) -> {
							if (null != placingController) {
								log.info("loading STL file");
								try {
									File tmpFile = File.createTempFile("calibrate_A", "stl");
									FileUtils.copyInputStreamToFile(PrintPaneController.class.getResourceAsStream("/calibration_A.stl"), tmpFile);
									Print3DModel print3DModel = Print3DModel.fromSTL(tmpFile, "Calibration_A", false);
									Platform.runLater(() -> placingController.getPlacingPane().handoverPrint3DModel(print3DModel));
								} catch (IOException ex) {
									ShowDialog.showAndLogError(0, "File write error", ex, true);
								}
							} else {
								ShowDialog.showAndLogAssertionError("Could not find PlacingPaneController in lookup");
							}
							// Passing null is enough because stageCloseAction does not read the
							// event; it re-enables the main pane and exits calibration mode before
							// the window closes.
							stageCloseAction.handle(null);
							stage.close();
							if (null != showPlacingPaneAction) {
								showPlacingPaneAction.run();
							}
						});

						final Button getCalibrationSTLInfo = new Button("Get Info");
						HBox.setMargin(getCalibrationSTLInfo, new Insets(0.0, 0.0, 0.0, 15.0));

						getCalibrationSTLInfo.getStyleClass().add("printergui-control-btn-2");
						// Lets the user choose where to save the bundled calibration PDF. A
						// cancelled dialog returns null and nothing is written.
						getCalibrationSTLInfo.setOnAction((ev) -> {

							FileChooser fc = new FileChooser();
							fc.setInitialFileName("calibration_part_A.pdf");

							File file = fc.showSaveDialog(stage);

							if (null != file) {
								CentralExecutor executor = CentralExecutor.getDefaultExecutor();
								// The copy runs on the executor under the task name "Saving
								// calibration part", keeping file I/O off the FX thread.
								executor.submit(
										executor.runAsync(() -> {
											try {
												FileUtils.copyInputStreamToFile(PrintPaneController.class.getResourceAsStream("/calibration_part_A.pdf"), file);
											} catch (IOException e) {
												// The IOException is wrapped because the runnable
												// cannot throw checked exceptions.
												throw new RuntimeException("Unable to save calibration part", e);
											}
										})

										, "Saving calibration part");
							}

						});

						// Two growing spacers on either side centre the Close button in its row.
						final StackPane s1 = new StackPane();
						final StackPane s2 = new StackPane();
						HBox.setHgrow(s1, Priority.ALWAYS);
						HBox.setHgrow(s2, Priority.ALWAYS);

						final HBox closeBox = new HBox(new Node[] {s1, stopCalibrationBtn, s2});
						closeBox.setMaxWidth(Double.MAX_VALUE);

						// Stop starts hidden and unmanaged, so only Draw takes space until a
						// pattern is shown.
						stopDrawExtentsButton.setVisible(false);
						stopDrawExtentsButton.setManaged(false);
						
						final Label calibrationWizardLabel = new Label("Calibration wizard");
						final HBox calibrationWizardBox = new HBox(
								new Node[] { openCalibrationWizardButton });
						

						boolean isCalibrationEnabled;
						try {
							// A missing key reads as false through the default; a value that is
							// not a boolean throws ConversionException and is also treated as
							// false.
							isCalibrationEnabled = ConfigManager.getConfig().getBoolean("calibration.enabled", false);
						} catch(ConversionException e) {
							log.warn("Key {} found in settings with invalid format (expected boolean)", "calibration.enabled");
							isCalibrationEnabled = false;
						}

						// When calibration is disabled, the wizard label and box are hidden; when
						// it is enabled but the printer's factory is not a CommObjectFactoryS1m7,
						// they stay visible with a not-supported note. In both cases the Open
						// button is removed.
						if(!isCalibrationEnabled || !(propertyModel.getConnectedPrinter().getSpec().getCof() instanceof CommObjectFactoryS1m7)) {
							log.debug("Disabling calibration wizard button because calibration is either disabled (enabled: {}) or the printer (model {}) does not support it", 
								isCalibrationEnabled, propertyModel.getConnectedPrinter().getSpec().getModelNumber());	
							Label calibrationWizardInfoLabel = new Label();
							if(!isCalibrationEnabled) {
								calibrationWizardBox.setVisible(false);
								calibrationWizardBox.setManaged(false);
								calibrationWizardLabel.setVisible(false);
								calibrationWizardLabel.setManaged(false);
							} else {
								calibrationWizardInfoLabel.setText("Not supported by your printer model");
							}

							// Swapping the box contents for the info label removes the Open
							// button, so its handler cannot be reached in these cases.
							calibrationWizardBox.getChildren().clear();
							calibrationWizardBox.getChildren().add(calibrationWizardInfoLabel);
							calibrationWizardBox.setDisable(true);
						}	

						// Fixed sections come first; the lamp sliders are inserted before the send
						// row only when allowed, so the send and close rows always stay at the
						// bottom.
						vbox = new VBox(new Node[] {
								calibrationWizardLabel,
								calibrationWizardBox,
								new Label("Maximum print extents"),
								new HBox(
										new Node[] { stopDrawExtentsButton, startDrawExtentsButton }),
								new Label("Calibration Print"), new HBox(
										new Node[] { loadCalibrationSTL, getCalibrationSTLInfo }),
								new Label("Home Axes"), homeAllAxes, new Label("Digital Scaling"),
								xBox, yBox, zBox, calculateBtn });
						if (showHeatingLampSliders) {
							vbox.getChildren().addAll(new Node[] {new Label("Heating lamps intensities"), lampBackSlider, lampFrontSlider, lampLeftSlider, lampRightSlider});
						}
						vbox.getChildren().addAll(new Node[] {
								new Label("click send below, to upload scaling factors to your S1"),
								new HBox(new Node[] { sendBtn, resetScalingBtn }), closeBox,
								new Label() });
						vbox.setSpacing(10);
						StackPane.setMargin(vbox, new Insets(15));

						root = new StackPane(new Node[] { vbox });
						root.setStyle("-fx-background-color:white;");

						final Scene scene = new Scene(root, 450, 600);

						stage.setScene(scene);
						stage.setTitle("Calibrate");
						stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/options.png")));
						scene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());

						// The main pane stays disabled until stageCloseAction, the Close button or
						// the STL loading re-enables it.
						if (null != mainpane) {
							mainpane.disable(true);
						}
						stage.setOnCloseRequest(stageCloseAction);

						stage.show();
					}
							).thenCatch(
									((throwable, executionState) -> {
										// Catches failures from any step of the chain: a wrong
										// reply type surfaces as ClassCastException from the
										// casts, a null reply as NullPointerException. No window
										// is shown in these cases.
										if (throwable instanceof ClassCastException) {
											log.warn("received unexpected signal from printer (wrong class)", throwable);
										} else if (throwable instanceof NullPointerException) {
											log.warn("printer returned null signal", throwable);
										} else {
											log.warn("unexpected error in calibrate", throwable);
										}
									}));

			// The promise chain only runs once submitted to the executor under this task name.
			CentralExecutor.getDefaultExecutor().submit(
					showCalibrate, "show calibrate window");
		});

		// Error and warning lists both drive the same visibility, so each listener recomputes from
		// both lists rather than from the change it received.
		propertyModel.getErrors().addListener((InvalidationListener) change -> {
			printPane.setWarningsPaneManagedVisible(!propertyModel.getWarnings().isEmpty() || !propertyModel.getErrors().isEmpty());
		});
		propertyModel.getWarnings().addListener((InvalidationListener) change -> {
			printPane.setWarningsPaneManagedVisible(!propertyModel.getWarnings().isEmpty() || !propertyModel.getErrors().isEmpty());
		});

		// Sets the initial visibility, since the listeners only react to later changes.
		printPane.setWarningsPaneManagedVisible(!propertyModel.getWarnings().isEmpty() || !propertyModel.getErrors().isEmpty());

		// Opens a details window at once with the counts and a downloading notice, then fills in
		// the descriptions asynchronously.
		printPane.getWarningsBtn().setOnAction((ev) -> {

			Stage stage = new Stage();

			Button closeBtn = new Button("Close");
			closeBtn.getStyleClass().add("printergui-control-btn-2");

			closeBtn.setOnAction((evn) -> {
				stage.close();
			});

			ScrollPane scrollPane = new ScrollPane();
			TextFlow descriptionTextFlow = new TextFlow();

			Text downloadingText = new Text("Downloading error and warning descriptions...\n");

			scrollPane.setContent(new VBox(new Node[] { new Text(String.format("There are %d errors and %d warnings present\n", propertyModel.getErrors().size(), propertyModel.getWarnings().size())), downloadingText, descriptionTextFlow}));
			scrollPane.getStyleClass().add("edge-to-edge");
			VBox.setVgrow(scrollPane, Priority.ALWAYS);

			StackPane s1 = new StackPane();
			StackPane s2 = new StackPane();

			HBox.setHgrow(s1, Priority.ALWAYS);
			HBox.setHgrow(s2, Priority.ALWAYS);
			VBox vbox = new VBox(new Node[] {
				scrollPane,
				new HBox(new Node[] {s1, closeBtn, s2})
			}
					 );
			vbox.setSpacing(15.0);

			StackPane.setMargin(vbox, new Insets(15.0));

			final StackPane root = new StackPane(new Node[] {vbox});
			root.setStyle("-fx-background-color:white;");

			final Scene scene = new Scene(root, 450, 400);

			stage.setScene(scene);
			stage.setTitle("Error and Warning Details");
			stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/options.png")));
			scene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());

			stage.show();

			CentralExecutor executor = CentralExecutor.getDefaultExecutor();
			// Errors and warnings are merged into one set, so a code present in both lists is
			// fetched only once.
			Set<Integer> allCodes = new HashSet<>(propertyModel.getErrors());
			allCodes.addAll(propertyModel.getWarnings());

			// do not download data which had been downloaded before
			allCodes.removeAll(this.errorWarningDescriptions.keySet());

			// Runs on the executor. Each code gets its own try, so one failed lookup only leaves
			// that description out instead of cancelling the rest.
			Promise<?> promise = executor.<Map<Integer, String>>produceAsync(() -> {
				// query descriptions for error and warning codes from AWS
				Map<Integer, String> newDescriptions = new HashMap<>();
				for (Integer currentCode : allCodes) {
					// a failed query only skips that code's description
					try {
						String description = DynamoDBUnauthAccess.getProblemCodeDescription(currentCode);
						newDescriptions.put(currentCode, description);
					}
					catch(Exception ex) {
						log.warn("Could not obtain description of error/warning code {}, reason: {}", currentCode, ex.getMessage());
					}
				}
				return newDescriptions;
			}

					).<Map<Integer, String>>thenAcceptFX( (newDescriptions) -> {
						// Runs on the FX thread: new descriptions are merged into the cache, then
						// errors and warnings are listed from the current model lists, each under
						// a bold title.
						errorWarningDescriptions.putAll(newDescriptions);
						for (Integer errorCode: propertyModel.getErrors()) {
							Text title = new Text("Error " + errorCode + "\n");
							title.setStyle("-fx-font-weight: bold;");

							String errorDisplayDesc = errorWarningDescriptions.get(errorCode);

							descriptionTextFlow.getChildren().add(title);

							// A code without a description still gets its title line, followed by
							// a single blank line instead of text.
							if (errorDisplayDesc != null) {
								descriptionTextFlow.getChildren().add(new Text(errorDisplayDesc  + "\n\n"));
							}
							else {
								descriptionTextFlow.getChildren().add(new Text( "\n"));
							}
						}

						for (Integer warningCode: propertyModel.getWarnings()) {
							Text title = new Text("Warning " + warningCode + "\n");
							title.setStyle("-fx-font-weight: bold;");

							String warningDisplayDesc = errorWarningDescriptions.get(warningCode);

							descriptionTextFlow.getChildren().add(title);

							if (warningDisplayDesc != null) {
								descriptionTextFlow.getChildren().add(new Text( warningDisplayDesc  + "\n\n"));
							}
							else {
								descriptionTextFlow.getChildren().add(new Text( "\n"));
							}
						}

						// The downloading notice is hidden and unmanaged once the list is built,
						// so it no longer takes space.
						downloadingText.setVisible(false);
						downloadingText.setManaged(false);
					});
			executor.submit(promise, "Resolving error and warning descriptions");
		});

		keyhandlers = new HashSet<>(Arrays.asList(
				new TemporaryShortcut(KeyEvent.KEY_PRESSED, ke -> {
					if (ke.getCode().equals(KeyCode.F2)) {
						// Turning it back on shows the warnings pane only if warnings exist, and
						// shows the live parameters button only if the current state wants it;
						// turning it off hides both.
						liveSetParametersAllowed = !liveSetParametersAllowed;
						if (liveSetParametersAllowed) {
							if (!propertyModel.getWarnings().isEmpty()) {
								printPane.setWarningsPaneManagedVisible(true);
							}
							if (liveSetParametersShouldBeVisible && (!printPane.getSetLiveParametersButton().isVisible())) {
								printPane.getSetLiveParametersButton().setVisible(true);
								printPane.getSetLiveParametersButton().setManaged(true);
							}
						} else {
							if (!liveSetParametersAllowed && printPane.getSetLiveParametersButton().isVisible()) {
								printPane.getSetLiveParametersButton().setVisible(false);
								printPane.getSetLiveParametersButton().setManaged(false);
								printPane.setWarningsPaneManagedVisible(false);
							}
						}
					} else if (ke.getCode().equals(KeyCode.SPACE) && printPane.isPaneOpen()) {
						// swallow space presses while the print pane is open
						ke.consume();
					}}, "HACK hide/show custom params", "hides or shows custom parameters on S1 parameters pane")));
	}

	/**
	 * Sends `commandBin` to `cp`, blocks until the reply arrives and returns it.
	 * @param cp the connected printer to communicate with
	 * @param commandBin the command to be sent
	 * @return the resulting signal
	 */
	private Signal produceFromCommand(ConnectedPrinterS1 cp, CommandBin commandBin) {
		// Turns the callback-based sendCommand into a blocking call: the latch is released either
		// by the reply or by the error callback, so the wait ends in both cases.
		CountDownLatch c = new CountDownLatch(1);
		AtomicReference<Signal> signalRef = new AtomicReference<>();
		cp.sendCommand(commandBin, signal -> {
			signalRef.set(signal);
			c.countDown();
		}, error -> {
			// On a transmission error the latch is released without setting a signal, so the
			// caller receives null after the error has been reported.
			c.countDown();
			commandExceptionHandler.accept(error);
		});
		try {
			// Blocks the calling thread; an interrupt is turned into an unchecked exception so
			// that executor chains see it as a failure.
			c.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Null when the command failed, otherwise whatever signal the printer answered, which
		// callers cast to the type they expect.
		return signalRef.get();
	}

	/**
	 * Returns the shortcut set built in the constructor, not a copy.
	 */
	public Set<TemporaryShortcut> getKeyEventhandlers() {
		return this.keyhandlers;
	}

	/**
	 * 
	 * Newscaling = (oldScaling*target/mesure - 1) * 100
	 * 
	 * @param oldScaling currently set scaling factor
	 * @param target expected length
	 * @param mesure measured length
	 * @return new scaling in percent
	 * @throws IllegalArgumentException if the scaling factor is outside the
	 * specified maximum scaling factor
	 */
	private double calcNewScalingPercentage(double oldScaling, double target, double mesure) throws IllegalArgumentException {

		// Worked through: old factor 1.0, expected 100 mm, measured 98 mm gives (1.0 * 100 / 98 -
		// 1) * 100 ≈ 2.04 %. Old factor 1.02 with 50 expected and 51 measured gives 0 %.
		double newScalingPerc = (oldScaling * target / mesure - 1) * 100;

		// Anything beyond maxScalingPerc throws, e.g. measured 90 for expected 100 gives 11.1 %. A
		// measured 0 gives infinity and an expected 0 gives -100 %, and both throw too.
		if ((newScalingPerc < -maxScalingPerc) | (newScalingPerc > maxScalingPerc)) {
			throw new IllegalArgumentException();
		}

		return newScalingPerc;
	}

	/**
	 * Handles upload failures. A null exception shows an assertion dialog; otherwise the error
	 * dialog gets the exception's code and a semaphore.
	 */
	private final Consumer<TransmitionException> printJobExceptionHandler = (transmitionException) -> {

		if (null == transmitionException) {
			ShowDialog.showAndLogAssertionError("(PPC) Print Job Transmition Exception (null)");
			return;
		}

		// The semaphore starts with one permit and is passed to the dialog call; the acquire waits
		// only if that call has taken the permit.
		Semaphore block = new Semaphore(1);
		ShowDialog.showAndLogError(transmitionException.getErrorCode(), "Print Job Uploading Failed", transmitionException, true, block);
		try {
			block.acquire();
		} catch (InterruptedException e) {
			// do nothing
		}

	};

	/**
	 * Handles command transmission failures for all printer commands in this controller, including
	 * those made by produceFromCommand.
	 */
	private final Consumer<TransmitionException> commandExceptionHandler = (transmitionException) -> {

		if (null == transmitionException) {
			ShowDialog.showAndLogAssertionError("(PPC) Command Transmission Exception (null)");
			return;
		}

		switch (transmitionException.getErrorCode()) {
			// Code 63 is only logged; no dialog is shown and auto-connecting is not paused.
			case 63:
				log.warn("Encountered Error 63, ingoring it (assuming USB cable has been plugged)");
				break;
			default:
				Semaphore block = new Semaphore(1);
				// Auto-connecting is paused before the error dialog for every other code.
				ConnectionControl.pauseAutoConnecting();
				ShowDialog.showAndLogError(transmitionException.getErrorCode(), transmitionException.getMessage(),
					transmitionException, true, block);
				try {
					block.acquire();
				} catch (InterruptedException e) {
					// do nothing
				}
		}
	};

	/**
	 * 
	 * @param value scaling percentage to sanatize
	 * @return scaling factor (1 + value / 100) rounded to four decimals
	 */
	private double sanatizeScalingVal(double value) {
		// Turns a percentage into a factor rounded to four decimals, e.g. 2.345 gives 1.02345,
		// then 10234.5, rounded to 10235, which is about 1.0235.
		return Math.round((value * 0.01 + 1.0) * 10000.0) * 0.0001;
	}

	/**
	 * Sanitizes a value by rounding to suported temperature value.
	 * 
	 * @param value temperature value to sanatize
	 * @return sanatized valued temperature value
	 */
	private double sanatizeTemperatureVal(double value) {
		// Rounds to one decimal, e.g. 149.96 gives 1499.6, rounded to 1500, which is about 150.0.
		return Math.round(value * 10.0) * 0.1;
	}

	/**
	 * Must be set before Print can be pressed without a prepared job, because that path runs the
	 * action directly.
	 */
	public void setNotYetSlicedAction(Runnable r) {
		notYetSlicedAction = r;
	}

	/**
	 * Optional; when set, it runs after the calibration STL has been handed to the placing pane.
	 */
	public void setShowPlacingPaneAction(Runnable r) {
		showPlacingPaneAction = r;
	}

	/**
	 * Redraws the pane for a printer state. Every state-dependent control is hidden first and
	 * polling is stopped, so each case only turns on what it needs, and nothing from the previous
	 * state is left behind.
	 */
	private void evaluateState(int state) {

		printPane.getAbortButton().setVisible(false);
		printPane.getAbortButton().setManaged(false);
		printPane.setLayerPreviewVisible(false);
		printPane.getStartPrintButton().setVisible(false);
		printPane.getStartPrintButton().setManaged(false);
		printPane.getWarmUpButton().setVisible(false);
		printPane.getWarmUpButton().setManaged(false);
		printPane.getProgressBar().setVisible(false);
		printPane.getProgressBar().setManaged(false);
		printPane.getProgressPrecentageLbl().setManaged(false);
		printPane.getProgressPrecentageLbl().setVisible(false);
		printPane.getStopWarmupButton().setVisible(false);
		printPane.getStopWarmupButton().setManaged(false);
		printPane.getSkipWarmupButton().setVisible(false);
		printPane.getSkipWarmupButton().setManaged(false);
		printPane.getForceStartSinteringButton().setVisible(false);
		printPane.getForceStartSinteringButton().setManaged(false);
		printPane.getAbortPrintUploadButton().setVisible(false);
		printPane.getAbortPrintUploadButton().setManaged(false);
		printPane.getSkipToCooldownButton().setVisible(false);
		printPane.getSkipToCooldownButton().setManaged(false);
		//hide the live parameters button; the state below records whether it should be shown
		printPane.getSetLiveParametersButton().setVisible(false);
		printPane.getSetLiveParametersButton().setManaged(false);
		liveSetParametersShouldBeVisible = false;
		printPane.getCalibrateButton().setVisible(false);
		printPane.getCalibrateButton().setManaged(false);
		printPane.getErrorLbl().setVisible(false);
		printPane.getErrorLbl().setManaged(false);
		// Progress and countdown polling are off by default; only states 6 and 8 turn one of them
		// back on.
		propertyModel.pollProgress(false);
		propertyModel.pollWarmupCountdown(false);

		// Cleared only by the default branch, so a state number with no case here stops polling
		// and shows error 86.
		boolean stateFound = true;

		switch (state) {
			// States 0, 1, 2, 11 and 12 close the temperature log; states 6, 7 and 8 open it;
			// every other state leaves it as it is.
			case 0: {
				printPane.getStatusPrinterLabel().setText("No S1 connected");
				stopTemperatureLogging();
				break;
			}
			// The idle state shows warmup, print and calibrate. The live parameters button follows
			// the F2 flag, while liveSetParametersShouldBeVisible records that this state wants
			// it.
			case 1: {
				printPane.getProgressBar().setVisible(false);
				printPane.getProgressBar().setManaged(false);
				printPane.getWarmUpButton().setVisible(true);
				printPane.getWarmUpButton().setManaged(true);
				printPane.getStartPrintButton().setVisible(true);
				printPane.getStartPrintButton().setManaged(true);
				printPane.getCalibrateButton().setVisible(true);
				printPane.getCalibrateButton().setManaged(true);
				printPane.getSetLiveParametersButton().setVisible(liveSetParametersAllowed);
				printPane.getSetLiveParametersButton().setManaged(liveSetParametersAllowed);
				liveSetParametersShouldBeVisible = true;
				printPane.getStatusPrinterLabel().setText("Idle");
				stopTemperatureLogging();
				break;
			}
			case 2: {
				printPane.getStatusPrinterLabel().setText("S1 encountered an error ");
				printPane.getErrorLbl().setVisible(true);
				printPane.getErrorLbl().setManaged(true);
				stopTemperatureLogging();
				break;
			}

			// Calibration mode
			case 3: {
				printPane.getStatusPrinterLabel().setText("Calibration");
				printPane.getCalibrateButton().setVisible(true);
				printPane.getCalibrateButton().setManaged(true);
				break;
			}

			// If the pane is open while the printer is still in this mode, the exit command is
			// sent again on each such report and its answer is ignored.
			case 4: {
				if (printPane.isPaneOpen()) {
					printPane.getStatusPrinterLabel().setText("Exiting Powder Preparation Mode");
					log.info("Printer was still in powder prep mode but we are on print pane, sending exit powder prep again");
					propertyModel.getConnectedPrinter()
						.sendCommand(propertyModel.getConnectedPrinter().getSpec().getCof().createExitPowderPreparationModeKit(),
							answer -> {
							},
							commandExceptionHandler);
				} else {
					printPane.getStatusPrinterLabel().setText("Powder Preparation Mode");
				}
				break;
			}
			case 5: {
				printPane.getStartPrintButton().setVisible(true);
				printPane.getStartPrintButton().setManaged(true);
				printPane.getStopWarmupButton().setVisible(true);
				printPane.getStopWarmupButton().setManaged(true);
				printPane.getSetLiveParametersButton().setVisible(liveSetParametersAllowed);
				printPane.getSetLiveParametersButton().setManaged(liveSetParametersAllowed);
				liveSetParametersShouldBeVisible = true;
				printPane.getStatusPrinterLabel().setText("Heat Up");
				break;
			}
			// The percentage label is reused here for the warmup countdown, which is polled only
			// in this state.
			case 6: {
				printPane.getAbortButton().setVisible(true);
				printPane.getAbortButton().setManaged(true);
				printPane.getProgressPrecentageLbl().setText("");
				printPane.getProgressPrecentageLbl().textProperty().unbind();
				printPane.getProgressPrecentageLbl().setManaged(true);
				printPane.getProgressPrecentageLbl().setVisible(true);
				printPane.getSkipWarmupButton().setVisible(true);
				printPane.getSkipWarmupButton().setManaged(true);
				printPane.getSetLiveParametersButton().setVisible(liveSetParametersAllowed);
				printPane.getSetLiveParametersButton().setManaged(liveSetParametersAllowed);
				liveSetParametersShouldBeVisible = true;
				propertyModel.pollWarmupCountdown(true);
				printPane.getStatusPrinterLabel().setText("Printing, heating up ");
				startTemperatureLogging();
				break;
			}
			case 7: {
				printPane.getAbortButton().setVisible(true);
				printPane.getAbortButton().setManaged(true);
				printPane.getForceStartSinteringButton().setVisible(true);
				printPane.getForceStartSinteringButton().setManaged(true);
				printPane.getSetLiveParametersButton().setVisible(liveSetParametersAllowed);
				printPane.getSetLiveParametersButton().setManaged(liveSetParametersAllowed);
				liveSetParametersShouldBeVisible = true;
				printPane.getStatusPrinterLabel().setText("Printing, preparing powder");
				startTemperatureLogging();
				break;
			}
			// Resets layer labels and progress to empty or zero, so a new print does not show
			// values from the previous one, then starts progress polling.
			case 8: {
				printPane.getProgressPrecentageLbl().setText("0%");
				printPane.getCurrentLayerNrLbl().setText("");
				printPane.getTotalLayerNrLbl().setText("");
				printPane.getProgressBar().setProgress(0.0);
				printPane.getAbortButton().setVisible(true);
				printPane.getAbortButton().setManaged(true);
				printPane.getProgressBar().setVisible(true);
				printPane.getProgressBar().setManaged(true);
				printPane.setLayerPreviewVisible(true);
				printPane.getProgressPrecentageLbl().setManaged(true);
				printPane.getProgressPrecentageLbl().setVisible(true);
				printPane.getSkipToCooldownButton().setVisible(true);
				printPane.getSkipToCooldownButton().setManaged(true);
				printPane.getProgressBar().progressProperty().unbind();
				printPane.getProgressPrecentageLbl().textProperty().unbind();
				printPane.getStatusPrinterLabel().setText("Printing ");
				printPane.getSetLiveParametersButton().setVisible(liveSetParametersAllowed);
				printPane.getSetLiveParametersButton().setManaged(liveSetParametersAllowed);
				liveSetParametersShouldBeVisible = true;
				startTemperatureLogging();
				propertyModel.pollProgress(true);
				break;
			}
			case 9: {
				printPane.getAbortButton().setVisible(true);
				printPane.getAbortButton().setManaged(true);
				printPane.getStatusPrinterLabel().setText("Printing, cooldown");
				break;
			}
			case 10: {
				printPane.getStatusPrinterLabel().setText("Door is open");
				break;
			}

			case 11: {
				printPane.getStatusPrinterLabel().setText("Printer on Standby");
				stopTemperatureLogging();
				break;
			}

			case 12: {
				printPane.getErrorLbl().setVisible(true);
				printPane.getErrorLbl().setManaged(true);
				printPane.getStatusPrinterLabel().setText("Waiting on printer ");
				stopTemperatureLogging();
				break;
			}

			case 200: {
				printPane.getStatusPrinterLabel().setText("SD Card Error");
				break;
			}

			// The forced upload state shows an empty bar and the abort-upload button; progress
			// comes from the transfer listeners set up by the Print button.
			case STATE_FILE_TRANSFER: {
				printPane.getProgressPrecentageLbl().setText("");
				printPane.getProgressBar().setProgress(0.0);
				printPane.getProgressPrecentageLbl().setManaged(true);
				printPane.getProgressPrecentageLbl().setVisible(true);
				printPane.getProgressBar().setVisible(true);
				printPane.getProgressBar().setManaged(true);
				printPane.getAbortPrintUploadButton().setVisible(true);
				printPane.getAbortPrintUploadButton().setManaged(true);
				printPane.getStatusPrinterLabel().setText("Uploading Print Job ");
				break;
			}
			default: {
				stateFound = false;
				break;
			}
		}

		// Stops polling the printer's state, so an unknown state shows a single error dialog
		// instead of one per poll.
		if (!stateFound) {
			propertyModel.pollGeneralPrinterState(false);
			ShowDialog.showAndLogError(86, "Unknown Dalsavex S1 state", null, true);
		}
	}

	/**
	 * Calling this while a logger exists keeps that logger and only logs a warning, so repeated
	 * reports of states 6, 7 and 8 do not reopen the file.
	 */
	private void startTemperatureLogging() {
		if(temperatureLogger != null) {
			log.warn("Started temperature logging while a logger already existed, using existing one");
		} else {
			if(!ConfigManager.getConfig().containsKey(TEMPERATURE_LOG_SETTINGS_KEY)) {
				log.debug("No print temperature log file configured, no temperatures will be logged");
			} else {
				String temperatureLogFile = ConfigManager.getConfig().getString(TEMPERATURE_LOG_SETTINGS_KEY);
				log.debug("Print temperatures will be logged into file {}", temperatureLogFile);

				try {
					temperatureLogger = new TemperatureLogger(temperatureLogFile, propertyModel);
					temperatureLogger.log();
				} catch(IOException e) {
					log.error("Could not create print temperature log file, no temperatures will be logged", e);
				}
			}
		}
	}

	/**
	 * Safe to call when no logger exists; a close failure is logged and the logger is dropped
	 * anyway.
	 */
	private void stopTemperatureLogging() {
		if(temperatureLogger != null) {
			log.debug("Stopping print temperature logging");
			try {
				temperatureLogger.close();
			} catch(IOException e) {
				log.warn("Unexpected exception while closing temperature logger", e);
			}
			temperatureLogger = null;
		}
	}

	/**
	 * One shared red overlay and timeline serve all buttons; flashingPlaying tells whether a flash
	 * is still running.
	 */
	private boolean flashingInitialized = false;
	private final Timeline flashingTimeline = new Timeline();
	private final ColorInput flashingColorInput = new ColorInput(0.0, 0.0, 0.0, 0.0, Color.rgb(0xFF, 0, 0));
	private final Blend flashingBlend = new Blend(BlendMode.OVERLAY, new ColorAdjust(), flashingColorInput);
	private volatile boolean flashingPlaying = false;

	/**
	 * If a flash is still running, it is stopped and its finish handler is run by hand, which
	 * clears the old button's effect and restores opacity before the new button takes the overlay.
	 */
	private void flashButtonRed(Button toFlash) {
		if (!this.flashingInitialized) {
			this.initFlashingRed();
		}
		if (this.flashingPlaying) {
			this.flashingTimeline.stop();
			this.flashingTimeline.getOnFinished().handle(null);
		}
		this.flashingPlaying = true;
		// The red input is sized to the button at flash time, so a button resized later is still
		// fully covered on its next flash.
		this.flashingColorInput.setHeight(toFlash.getHeight());
		this.flashingColorInput.setWidth(toFlash.getWidth());
		toFlash.setEffect(this.flashingBlend);
		this.flashingTimeline.setOnFinished((ae) -> {
			toFlash.setEffect(null);
			this.flashingBlend.setOpacity(1.0);
			this.flashingPlaying = false;
		});
		this.flashingTimeline.play();

	}

	/**
	 * One 500 ms keyframe fades the blend opacity to 0 with a single cycle; the finish handler set
	 * in flashButtonRed resets it to 1 for the next flash.
	 */
	private void initFlashingRed() {
		flashingTimeline.setCycleCount(1);
		flashingTimeline.setAutoReverse(false);

		KeyValue kv = new KeyValue(flashingBlend.opacityProperty(), 0);
		KeyFrame kf = new KeyFrame(Duration.millis(500), kv);
		flashingTimeline.getKeyFrames().add(kf);
		this.flashingInitialized = true;
	}

	/**
	 * Min, default and max values for the four temperatures and laser speed, plus two flags;
	 * instances are either read from config or are the two built-in material presets.
	 */
	public static final class SonePrintParameters {
		public final double surfaceWarmupMin;
		public final double surfaceWarmupDef;
		public final double surfaceWarmupMax;
		public final double chamberWarmupMin;
		public final double chamberWarmupDef;
		public final double chamberWarmupMax;
		public final double surfacePrintMin;
		public final double surfacePrintDef;
		public final double surfacePrintMax;
		public final double chamberPrintMin;
		public final double chamberPrintDef;
		public final double chamberPrintMax;
		public final double laserspeedMin;
		public final double laserspeedDef;
		public final double laserspeedMax;
		public final boolean allowLaserKeyOff;
		public final boolean allowCustomParameters;

		/**
		 *
		 * @param config ImmutableConfiguration containing min, def and max values
		 * of temperatures for warm up time and print time, aswell as laser speed
		 */
		public SonePrintParameters(ImmutableConfiguration config) {

			// getDouble and getBoolean without defaults throw when a key is missing, so the config
			// must define all seventeen keys or construction fails.
			this.surfaceWarmupMin = config.getDouble("surfaceWarmupMin");
			this.surfaceWarmupDef = config.getDouble("surfaceWarmupDef");
			this.surfaceWarmupMax = config.getDouble("surfaceWarmupMax");

			this.chamberWarmupMin = config.getDouble("chamberWarmupMin");
			this.chamberWarmupDef = config.getDouble("chamberWarmupDef");
			this.chamberWarmupMax = config.getDouble("chamberWarmupMax");

			this.surfacePrintMin = config.getDouble("surfacePrintMin");
			this.surfacePrintDef = config.getDouble("surfacePrintDef");
			this.surfacePrintMax = config.getDouble("surfacePrintMax");

			this.chamberPrintMin = config.getDouble("chamberPrintMin");
			this.chamberPrintDef = config.getDouble("chamberPrintDef");
			this.chamberPrintMax = config.getDouble("chamberPrintMax");

			this.laserspeedMin = config.getDouble("laserspeedMin");
			this.laserspeedDef = config.getDouble("laserspeedDef");
			this.laserspeedMax = config.getDouble("laserspeedMax");

			this.allowLaserKeyOff = config.getBoolean("allowLaserKeyOff");
			this.allowCustomParameters = config.getBoolean("allowCustomParameters");
		}

		/**
		 * Used only for the built-in presets, which always have both flags false; a preset
		 * therefore never allows laser key off or custom parameters.
		 */
		private SonePrintParameters(double surfaceWarmupMin, double surfaceWarmupDef, double surfaceWarmupMax,
			double chamberWarmupMin, double chamberWarmupDef, double chamberWarmupMax, double surfacePrintMin,
			double surfacePrintDef, double surfacePrintMax, double chamberPrintMin, double chamberPrintDef,
			double chamberPrintMax, double laserspeedMin, double laserspeedDef, double laserspeedMax) {
			this.surfaceWarmupMin = surfaceWarmupMin;
			this.surfaceWarmupDef = surfaceWarmupDef;
			this.surfaceWarmupMax = surfaceWarmupMax;
			this.chamberWarmupMin = chamberWarmupMin;
			this.chamberWarmupDef = chamberWarmupDef;
			this.chamberWarmupMax = chamberWarmupMax;
			this.surfacePrintMin = surfacePrintMin;
			this.surfacePrintDef = surfacePrintDef;
			this.surfacePrintMax = surfacePrintMax;
			this.chamberPrintMin = chamberPrintMin;
			this.chamberPrintDef = chamberPrintDef;
			this.chamberPrintMax = chamberPrintMax;
			this.laserspeedMin = laserspeedMin;
			this.laserspeedDef = laserspeedDef;
			this.laserspeedMax = laserspeedMax;
			this.allowLaserKeyOff = false;
			this.allowCustomParameters = false;
		}

		/**
		 * Values in constructor order: surface warmup 140/150/180, chamber warmup 135/140/150,
		 * surface print 165/170/180, chamber print 135/140/150, laser speed 250/550/800.
		 */
		public static SonePrintParameters printparamsPA12 = new SonePrintParameters(
				140,
				150,
				180,
				135,
				140,
				150,
				165,
				170,
				180,
				135,
				140,
				150,
				250,
				550,
				800);

		/**
		 * Same order: surface warmup 80/90/100, chamber warmup 30/40/60, surface print 80/96/110,
		 * chamber print 30/40/60, laser speed 250/650/800.
		 */
		public static SonePrintParameters printparamsTPE = new SonePrintParameters(
				80,
				90,
				100,
				30,
				40,
				60,
				80,
				96,
				110,
				30,
				40,
				60,
				250,
				650,
				800
				);

		@Override
		public String toString() {
			return "SonePrintParameters{" + "surfaceWarmupMin=" + this.surfaceWarmupMin + ", surfaceWarmupDef=" + this.surfaceWarmupDef + ", surfaceWarmupMax=" + this.surfaceWarmupMax + ", chamberWarmupMin=" + this.chamberWarmupMin + ", chamberWarmupDef=" + this.chamberWarmupDef + ", chamberWarmupMax=" + this.chamberWarmupMax + ", surfacePrintMin=" + this.surfacePrintMin + ", surfacePrintDef=" + this.surfacePrintDef + ", surfacePrintMax=" + this.surfacePrintMax + ", chamberPrintMin=" + this.chamberPrintMin + ", chamberPrintDef=" + this.chamberPrintDef + ", chamberPrintMax=" + this.chamberPrintMax + ", laserspeedMin=" + this.laserspeedMin + ", laserspeedDef=" + this.laserspeedDef + ", laserspeedMax=" + this.laserspeedMax + ", allowLaserKeyOff=" + allowLaserKeyOff + '}';
		}
	}

	/**
	 * Writes one semicolon-separated row per change of chamber temperature, surface temperature or
	 * layer. It registers itself on those three properties when created and removes itself again
	 * in close.
	 */
	private static class TemperatureLogger implements Closeable, InvalidationListener {
		private final Writer writer;
		private final ConnectedPrinterPropertyModelS1 propertyModel;

		private static final DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		private TemperatureLogger(String logFilePath, ConnectedPrinterPropertyModelS1 propertyModel) throws IOException {
			// The file lives under the OS log path and is overwritten, not appended to, each time
			// logging starts, beginning with a header row.
			this.writer = new FileWriter(new File(OsFileTools.getLogPath64() + File.separator + logFilePath), false);
			this.writer.write("Date and time;Layer;Surface temperature;Chamber temperature\n");

			this.propertyModel = propertyModel;
			this.propertyModel.chamberTemperatureProperty().addListener(this);
			this.propertyModel.surfaceTemperatureProperty().addListener(this);
			this.propertyModel.printCurrentLayerProperty().addListener(this);
		}

		/**
		 * Each row holds the time, layer and both temperatures, e.g. "05.03.2021
		 * 14:02:11;12;170.000000;140.000000", and is flushed at once; a failed write is logged
		 * together with the row it lost.
		 */
		private void log() {
			String currentRow =  String.format("%s;%d;%f;%f\n", formatter.format(new Date()), propertyModel.printCurrentLayerProperty().get(), propertyModel.surfaceTemperatureProperty().get(), propertyModel.chamberTemperatureProperty().get());
			try {
				this.writer.write(currentRow);
				this.writer.flush();
			} catch(IOException e) {
				log.error("Unable to write print temperature log entry, would have been: " + currentRow, e);
			}
		}

		@Override
		public void close() throws IOException {
			// Listeners are removed before the writer closes, so no change can reach a closed
			// writer through this logger.
			this.propertyModel.chamberTemperatureProperty().removeListener(this);
			this.propertyModel.surfaceTemperatureProperty().removeListener(this);
			this.propertyModel.printCurrentLayerProperty().removeListener(this);

			this.writer.close();
		}

		/**
		 * Each invalidation writes a full row, so one change to any of the three properties adds
		 * one line.
		 */
		@Override
		public void invalidated(Observable observable) {
			// is called whenever the chamber/surface temperatures or the layers change
			this.log();
		}
	}
}
