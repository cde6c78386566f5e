/*
 * Drives the print control pane for a connected kit printer. It listens to the printer property
 * model and, through evaluateState, shows only the buttons and indicators that fit the reported
 * printer state. Button handlers send commands through the connected printer and handle the
 * replies in callbacks: a success usually forces a local state, and a failure flashes the button
 * red. Starting a print chains three steps: warm-up mode on, print job transfer, then start print,
 * and transmittingPrintJob holds back state-driven layout while the upload runs. It also opens the
 * live parameter, calibration and error-description windows, and keeps a temperature log during
 * the printing states.
 */
package ch.dalsavex.central.printers.kit.gui;

import static ch.dalsavex.central.gui.windowapi.ShowDialog.showAndLogAssertionError;
import static ch.dalsavex.central.gui.windowapi.ShowDialog.showAndLogConfirmation;
import static ch.dalsavex.central.gui.windowapi.ShowDialog.showAndLogError;
import static ch.dalsavex.central.gui.windowapi.ShowDialog.showAndLogInfo;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.aws.DynamoDBUnauthAccess;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.printers.kit.ConnectedPrinterPropertyModelKit;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.WarmUpMode;
import ch.dalsavex.comm.kit.CommObjectFactoryKit;
import ch.dalsavex.comm.kit.ConnectedPrinterKit;
import ch.dalsavex.comm.kit.signals.LiveParameters1Kit;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;
import ch.dalsavex.comm.kit.signals.ScalingParameters1Kit;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.tools.file.OsFileTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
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
import javafx.collections.ListChangeListener.Change;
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

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is bound to one pane and one property model for its whole life. All wiring happens
 * in the constructor; afterwards the only inputs are the two Runnable setters.
 */
public class PrintPaneController {

    private static final Logger log = LoggerFactory.getLogger(PrintPaneController.class);
    /**
     * Kept false, so the USB connect screen follows the connected property alone and is shown
     * exactly while the printer is not connected.
     */
    private static final boolean FORCE_HIDE_USB_SCREEN = false;

    /**
     * Client-only state used while a print job uploads. The state listener never stores it in
     * lastReportedState, and evaluateState has its own case for it.
     */
    private static final int STATE_FILE_TRANSFER = 999989;
    /**
     * A surface warm-up target strictly above this (°C, as the slider labels show) asks for
     * confirmation before sending. The default surface warm-up of 150 sits exactly on it, so reset
     * values are sent without a prompt.
     */
    private static final double SURFACE_WARMUP_WARNING_THRESHOLD = 150;

    /**
     * Configuration key whose value is a file name placed under the OS log path. When the key is
     * absent, no temperature log is written.
     */
    private static final String TEMPERATURE_LOG_SETTINGS_KEY = "print.temperatureLogFile";
    
    private final PrintPane printPane;
    /**
     * True from the moment an upload starts until it is cancelled, warm-up fails, the transfer
     * fails or the start-print reply arrives. While it is set, the state listener records states
     * but does not redraw the pane, so the upload view stays on screen.
     */
    private boolean transmittingPrintJob = false;
    /**
     * Invoked directly when Start is pressed with no sliced job, so it has to be set through
     * setNotYetSlicedAction before that case can occur.
     */
    private Runnable notYetSlicedAction;
    private final ConnectedPrinterPropertyModelKit propertyModel;
    /**
     * Transfer of the job now uploading, or null. The abort-upload button cancels and clears it,
     * and every outcome of the start sequence (warm-up refused, transfer failed, start reply
     * received) clears it too.
     */
    private ConnectedPrinter.TransferControl currentTransferControl;
    /**
     * Last printer-reported state other than the upload state. It is restored when entering
     * warm-up mode for an upload is refused.
     */
    private int lastReportedState = 0;
    /**
     * May be null; the calibration Load button checks it before handing over the calibration
     * model.
     */
    private final PlacingPaneControllerKit placingController;
    /**
     * Non-null only while a temperature log file is open. It is created by startTemperatureLogging
     * and cleared by stopTemperatureLogging.
     */
    private TemperatureLogger temperatureLogger;

    /**
     * Cache of code descriptions, filled by the warnings window. A code whose lookup failed is
     * never stored, so it is fetched again the next time the window opens.
     */
    private final HashMap<Integer, String> errorWarningDescriptions = new HashMap<>();

    /*
     * Digital scaling is always 1 +/- x e-2, this is the max x
     */
    private double maxScalingPerc = 5.0005;

    /**
     * Run after the calibration Load button hands over its model; skipped when null.
     */
    private Runnable showPlacingPaneAction;

    /**
     * Given to sendPrintJob. A null exception is reported as an assertion error; otherwise the
     * error code and exception are shown in an error dialog titled as an upload failure.
     */
    private final Consumer<TransmitionException> printJobExceptionHandler = transmitionException -> {

        if (null == transmitionException) {
            showAndLogAssertionError("(PPC) Print Job Transmition Exception (null)");
        } else {
            // A one-permit semaphore is handed to the dialog helper and then acquired, so when
            // this callback returns depends on how the helper uses that permit. An interrupt ends
            // the wait silently.
            Semaphore block = new Semaphore(1);
            showAndLogError(transmitionException.getErrorCode(), "Print Job Uploading Failed", transmitionException,
                    true, block);
            try {
                block.acquire();
            } catch (InterruptedException e) {
            }
        }
    };

    /**
     * Shared failure handler for every command sent from this class, including those sent from the
     * live parameter and calibration windows.
     */
    private final Consumer<TransmitionException> commandExceptionHandler = transmitionException -> {

        if (null == transmitionException) {
            showAndLogAssertionError("(PPC) Command Transmition Exception (null)");
        } else {
            switch (transmitionException.getErrorCode()) {
                // Code 63 is only logged: no dialog opens and auto-connecting is not paused,
                // following the assumption stated in the log message.
                case 63:
                    log.warn("Encountered Error 63, ingoring it (assuming USB cable has been plugged)");
                    break;
                default:
                    Semaphore block = new Semaphore(1);
                    // Auto-connecting is paused before the dialog is raised, and nothing in this
                    // handler resumes it.
                    ConnectionControl.pauseAutoConnecting();
                    showAndLogError(transmitionException.getErrorCode(), transmitionException.getMessage(),
                            transmitionException, true, block);
                    try {
                        block.acquire();
                    } catch (InterruptedException e) {
                    }

            }
        }
    };

    /**
     * All listeners and button handlers are registered here. The two asserts only act when
     * assertions are enabled, and placingController may legitimately be null.
     */
    public PrintPaneController(ConnectedPrinterPropertyModelKit propertyModelKit, PrintPane printControlPane,
            PlacingPaneControllerKit placingController) {

        assert null != propertyModelKit;
        assert null != printControlPane;

        propertyModel = propertyModelKit;
        this.placingController = placingController;

        printPane = printControlPane;
        // The non-short-circuit & on two booleans gives the same result as &&. Both operands are
        // cheap and have no side effects.
        printPane.setConnectUSBVisible(!propertyModel.connectedProperty().get() & !FORCE_HIDE_USB_SCREEN);
        propertyModel.connectedProperty().addListener((obs, oldValue, newValue) -> {
            printPane.setConnectUSBVisible(!newValue.booleanValue() & !FORCE_HIDE_USB_SCREEN);
        });

        // Reacts to warnings alone. The listeners near the end of the constructor recompute the
        // same pane's visibility from warnings and errors together.
        propertyModel.getWarnings().addListener((Observable observable) -> {
            if (!propertyModel.getWarnings().isEmpty()) {
                printPane.getWarningsPane().managedProperty().set(true);
                printPane.getWarningsPane().visibleProperty().set(true);
            } else {
                printPane.getWarningsPane().managedProperty().set(false);
                printPane.getWarningsPane().visibleProperty().set(false);
            }
        });
        // Each time the pane opens, a quick state request is sent so the layout catches up with
        // the printer.
        printPane.setOnPaneOpened(() -> propertyModel.quikRequestPrinterState());

        // Chamber and surface readings are passed to the pane unchanged on every change.
        propertyModel.chamberTemperatureProperty().addListener((ChangeListener<? super Number>) (obs, old, newValue) -> printPane
                .setChamberTemperature(((Number) newValue).doubleValue()));

        propertyModel.surfaceTemperatureProperty().addListener((ChangeListener<? super Number>) (obs, old, newValue) -> printPane
                .setSurfaceTemperature(((Number) newValue).doubleValue()));

        // Central state hook. Every reported state except the upload state is remembered, and the
        // pane is laid out again through evaluateState unless an upload is in progress.
        propertyModel.generalPrinterStateProperty().addListener((ChangeListener<? super Number>) (observable, oldState, newState) -> {

            int iNewState = newState.intValue();
            if (iNewState != STATE_FILE_TRANSFER) {
                lastReportedState = iNewState;
            }
            // During upload, state changes are recorded but not shown, so the progress bar and the
            // abort-upload button stay visible.
            if (transmittingPrintJob) {
                return;
            }
            evaluateState(iNewState);

        });

        // The error label text is rebuilt whenever the error list changes: errors [13, 42] give
        // "(code 13, 42)", and an empty list gives "(code )".
        printPane.getErrorLbl().textProperty().bind(
                Bindings.createStringBinding(
                () -> "(code " + String.join(", ", propertyModel.getErrors().stream().map(Object::toString).toArray(String[]::new)) + ")",
                        propertyModel.getErrors()));

        // Sets the layer label first, then redraws the preview with the active job's cross-section
        // for that layer and shows the highest Z as the total. For example, layer 12 of a build
        // with maximum Z 340 gives "12" and " /340".
        propertyModel.printCurrentLayerProperty().addListener((ChangeListener<? super Number>) (observable, oldLayerNr, newLayerNr) -> {

            printPane.getCurrentLayerNrLbl().setText(newLayerNr.toString());
            // Without an active job only the label changes. Any failure while reading the build or
            // painting is only logged, and the previous preview stays.
            if (null != propertyModel.getConnectedPrinter().getActivePrintJob()) {
                try {
                    Build build = propertyModel.getConnectedPrinter().getActivePrintJob().getBuild();
                    printPane.getPreviewWorld2D()
                            .setVectorIteratorSupplier(() -> build.crossSectionVectorIterator(newLayerNr.intValue()));
                    printPane.getPreviewWorld2D().getCanvas().paintCrossSections();
                    printPane.getTotalLayerNrLbl().setText(" /" + build.findMaximumZ());

                } catch (Exception e) {
                    log.warn("Couldn't access or draw print preview layer.");
                }
            }
        });

        // The model holds whole percent values: 42 becomes 0.42 on the bar and "42%" on the label.
        propertyModel.printProgressPercentageProperty().addListener((ChangeListener<? super Number>) (observable, oldProgress, newProgress) -> {
            printPane.getProgressBar().setProgress((newProgress.doubleValue() / 100d));
            printPane.getProgressPrecentageLbl().setText(newProgress.toString() + "%");
        });

        // Shares the percentage label with print progress. Countdown polling is only turned on in
        // state 6, where evaluateState also shows this label.
        propertyModel.warmupcountdownProperty().addListener((ChangeListener<? super Number>) (obs, o, n) -> {

            log.debug("got updated");

            int secs = n.intValue();

            int hours = secs / 3600;
            // Minutes are rounded up by adding one to the truncated remainder. For 3725 s, hours
            // is 1 and min is (125/60)+1 = 3, shown as "1h 3min"; 59 s shows "1min".
            int min = ((secs - (3600 * hours)) / 60) + 1;

            if (hours != 0) {
                printPane.getProgressPrecentageLbl().setText(hours + "h " + min + "min");
            } else {
                printPane.getProgressPrecentageLbl().setText(min + "min");
            }

        });

        // Abort is sent only when a printer object exists. A success reply forces idle state 1
        // locally without waiting for the next state report; a refusal flashes the button.
        printPane.getAbortButton().setOnAction(e -> {

            log.info("Print abort pressed");
            if (null != propertyModel.getConnectedPrinter()) {
                propertyModel.getConnectedPrinter().sendCommand(
                        propertyModel.getConnectedPrinter().getSpec().getCof().createComAbortPrint(), sig -> {
                            assert sig instanceof OperationSuccessfulKit;
                            if (!((OperationSuccessfulKit) sig).getSuccess()) {
                                log.warn("Printer reported abort print unsuccessful");
                                flashButtonRed(printPane.getAbortButton());
                            } else {
                                log.info("Printer reported abort print successful");
                                propertyModel.forceSetPrinterState(1);
                            }
                        }, commandExceptionHandler);
            }
        });

        // Turns warm-up mode on; a success forces state 5, which evaluateState shows as Heat Up
        // with the Start and Stop Warmup buttons.
        printPane.getWarmUpButton().setOnAction(e -> {
            log.info("Warm up button pressed");
            ConnectedPrinter cp = propertyModel.getConnectedPrinter();

            WarmUpMode warmupComm = cp.getSpec().getCof().createComWarmUpMode();
            warmupComm.setWarmupMode(true);

            cp.sendCommand(warmupComm, sig -> {

                assert sig instanceof OperationSuccessfulKit;
                if (!((OperationSuccessfulKit) sig).getSuccess()) {
                    log.warn("Printer reported setting warmup mode unsuccessful");
                    flashButtonRed(printPane.getWarmUpButton());
                } else {
                    log.info("Printer reported setting warmup mode successful");
                    propertyModel.forceSetPrinterState(5);
                }

            }, commandExceptionHandler);
        });

        // Turns warm-up mode off; a success forces idle state 1.
        printPane.getStopWarmupButton().setOnAction(e -> {

            log.info("Stop warmup button pressed");

            ConnectedPrinter cp = propertyModel.getConnectedPrinter();

            WarmUpMode warmupComm = cp.getSpec().getCof().createComWarmUpMode();
            warmupComm.setWarmupMode(false);

            cp.sendCommand(warmupComm, sig -> {

                assert sig instanceof OperationSuccessfulKit;
                if (!((OperationSuccessfulKit) sig).getSuccess()) {
                    log.warn("Printer reported unsucessful stop warmup mode");
                    flashButtonRed(printPane.getStopWarmupButton());
                } else {
                    log.info("Printer reported successful stop warmup mode");
                    propertyModel.forceSetPrinterState(1);
                }
            }, commandExceptionHandler);
        });

        // The command is sent only after the user confirms. A success forces state 7, the powder
        // preparation stage of a print, where the force-start-sintering button appears.
        printPane.getSkipWarmupButton().setOnAction(e -> {

            log.info("Skip warmup button pressed");
            showAndLogConfirmation("Skipping a sufficiently long warm up time may lead to a print failure. Are you sure you want to skip?", () -> {
                ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
                cp.sendCommand(cp.getSpec().getCof().createComForceStartSurfaceWarmup(), sig -> {

                    assert sig instanceof OperationSuccessfulKit;
                    if (!((OperationSuccessfulKit) sig).getSuccess()) {
                        log.warn("Printer reported unsucessful skip print warmup mode");
                        flashButtonRed(printPane.getSkipWarmupButton());
                    } else {
                        log.info("Printer reported successful skip print warmup mode");
                        propertyModel.forceSetPrinterState(7);
                    }
                }, commandExceptionHandler);
            }, ()-> { /* nothing do to if cancel is pressed */ });
        });

        // A success forces state 8, which shows the progress bar and layer preview and starts
        // progress polling.
        printPane.getForceStartSinteringButton().setOnAction(e -> {

            log.info("Force start sintering button pressed");

            ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
            cp.sendCommand(cp.getSpec().getCof().createComForceStartSintering(), sig -> {

                assert sig instanceof OperationSuccessfulKit;
                if (!((OperationSuccessfulKit) sig).getSuccess()) {
                    log.warn("Printer reported unsucessful force start sintering");
                    flashButtonRed(printPane.getForceStartSinteringButton());
                } else {
                    log.info("Printer reported successful force start sintering");
                    propertyModel.forceSetPrinterState(8);
                }
            }, commandExceptionHandler);
        });

        // Unlike the other controls, a success changes no local state; the pane changes only with
        // the next reported state.
        printPane.getSkipToCooldownButton().setOnAction(e -> {

            log.info("Skip to cooldown button pressed");

            ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
            cp.sendCommand(cp.getSpec().getCof().createComForceStopSinteringGoCooldown(), sig -> {

                assert sig instanceof OperationSuccessfulKit;
                if (!((OperationSuccessfulKit) sig).getSuccess()) {
                    log.warn("Printer reported unsucessful force start cooldwon");
                    flashButtonRed(printPane.getSkipToCooldownButton());
                } else {
                    log.info("Printer reported successful force start cooldwon");
                }
            }, commandExceptionHandler);
        });

        // The flag is cleared before cancelling so that the next state change redraws the pane.
        // With no transfer in progress, the button only flashes.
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

        printPane.getStartPrintButton().setOnAction(e -> {

            log.info("Start print button pressed");

            // The job comes from the shared preparing-job holder. Without one, the button flashes
            // and the not-yet-sliced action runs.
            PrintJob printJob = CurrentPrintJobKit.getCurrentPreparingPrintJob();
            if (null == printJob) {
                log.warn("Print button pressed but no print job available");
                flashButtonRed(printPane.getStartPrintButton());
                notYetSlicedAction.run();
                return;
            }

            // These checks only log and flash the button. No state is changed, so the pane keeps
            // its current layout.
            ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
            if (null == cp) {
                log.error("Print button pressable even though ConnectedPrinter null");
                flashButtonRed(printPane.getStartPrintButton());
                return;
            } else if (!cp.isConnected()) {
                log.error("Print button pressable even though ConnectedPrinter is disconnected");
                flashButtonRed(printPane.getStartPrintButton());
                return;
            }

            // The state is forced before the flag is raised. The state listener returns early
            // while the flag is set, so this order lets it still lay out the upload view when it
            // reacts to this change.
            propertyModel.forceSetPrinterState(STATE_FILE_TRANSFER);
            transmittingPrintJob = true;

            // The listeners and the completion action are attached here, before the job is handed
            // to sendPrintJob. That hand-off happens only later, in the warm-up callback.
            ConnectedPrinter.TransferControl transferControl = cp.createTransferControl();
            currentTransferControl = transferControl;

            // The first listener logs progress; the second mirrors it on the pane. Progress is a
            // fraction scaled by 100 and truncated, so 0.375 shows "37%".
            transferControl.progressProperty()
                    .addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {
                        log.debug("Print job transfer progress {}%", (int) (newValue.doubleValue() * 100.0d));
                    });

            transferControl.progressProperty()
                    .addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {
                        double d = newValue.doubleValue();
                        printPane.getProgressBar().setProgress(d);
                        printPane.getProgressPrecentageLbl().setText((int) (newValue.doubleValue() * 100d) + "%");
                    });

            // Completion step. After a successful transfer the start-print command follows. After
            // a failed one, warm-up is turned off, and idle state 1 is forced once that command
            // succeeds.
            transferControl.setOnTransferCompletedAction(() -> {

                log.info("Print job transfer completed, success '{}'", transferControl.transferSuccess());
                if (transferControl.transferSuccess()) {
                    log.info("Sending start print");

                    // Send Print Start
                    cp.sendCommand(cp.getSpec().getCof().createComStartRegularPrint(), t -> {

                        assert t instanceof OperationSuccessfulKit;
                        // A refused start is answered by turning warm-up off, in the same way as
                        // the stop-warmup button.
                        if (!((OperationSuccessfulKit) t).getSuccess()) {

                            log.warn("Printer reported starting print failed, sending stop warmup");

                            WarmUpMode warmupCom1 = cp.getSpec().getCof().createComWarmUpMode();
                            warmupCom1.setWarmupMode(false);

                            cp.sendCommand(warmupCom1, s -> {

                                // A reply of another type is skipped here rather than asserted, so
                                // only an OperationSuccessfulKit reply can force idle.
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
                            // success call back
                            log.debug("Printer reported starting print success");
                            transmittingPrintJob = false;
                            // State 6 is the heat-up stage of a running print; evaluateState
                            // starts countdown polling and temperature logging for it.
                            propertyModel.forceSetPrinterState(6);
                        }

                        // Reached for both outcomes, so the flag and the transfer control are
                        // always cleared once the start reply arrives, and the state listener
                        // resumes laying out the pane.
                        transmittingPrintJob = false;
                        currentTransferControl = null;

                    }, commandExceptionHandler);
                } else {

                    log.info("Sending stop warm up");

                    // Cleared before sending stop warm-up so that the states the printer reports
                    // afterwards are shown again.
                    transmittingPrintJob = false;
                    currentTransferControl = null;

                    // Send stop warmup Mode
                    WarmUpMode warmupComm = cp.getSpec().getCof().createComWarmUpMode();
                    warmupComm.setWarmupMode(false);

                    cp.sendCommand(warmupComm, sig -> {
                        assert sig instanceof OperationSuccessfulKit;
                        if (!((OperationSuccessfulKit) sig).getSuccess()) {
                            log.warn("Printer reported unsucessful stop warmup mode");
                        } else {
                            log.info("Printer reported successful stop warmup mode");
                            propertyModel.forceSetPrinterState(1);
                        }
                    }, commandExceptionHandler);
                }
            });

            // First link of the chain: only a successful warm-up reply hands the job to
            // sendPrintJob. A refusal restores the last printer-reported state and drops the
            // transfer control.
            Consumer<Signal> warmupModeCallback = t -> {

                assert t instanceof OperationSuccessfulKit;
                if (!((OperationSuccessfulKit) t).getSuccess()) {
                    log.warn("Sending printer to warmup mode failed");
                    // Cleared before the state is forced below, so the state listener lays out the
                    // restored state instead of skipping it.
                    transmittingPrintJob = false;
                    propertyModel.forceSetPrinterState(lastReportedState); // TODO
                                                                           // make
                                                                           // sure
                                                                           // this
                                                                           // is
                                                                           // a
                                                                           // valid
                                                                           // state
                    flashButtonRed(printPane.getStartPrintButton());
                    currentTransferControl = null;
                } else {
                    log.debug("Setting warmup mode success, sending print job");
                    cp.sendPrintJob(printJob, transferControl, printJobExceptionHandler);
                }
            };

            log.debug("Sending go warm up then starting print job transfer");
            // Turning warm-up mode on is the first command of a print start. The upload and the
            // start command both follow from its callback only.
            WarmUpMode warmupCom = cp.getSpec().getCof().createComWarmUpMode();
            warmupCom.setWarmupMode(true);

            cp.sendCommand(warmupCom, warmupModeCallback, commandExceptionHandler);
        });

        printPane.getSetLiveParametersButton().setOnAction(e -> {
            log.info("Set live parameters button pressed");

            ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();

            if (null == cp) {
                flashButtonRed(printPane.getSetLiveParametersButton());
                return;
            }

            // The current parameters are requested first so the sliders open at the printer's
            // values. A null or wrong reply flashes the button and opens no window.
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

                // runLater builds the window on the JavaFX application thread, which creating
                // stages and nodes requires.
                javafx.application.Platform.runLater(() -> {

                    StackPane root = new StackPane();
                    MainPane mainpane = MainPane.getDefault();
                    root.setStyle("-fx-background-color:white;");

                    // "#.0" keeps one decimal: 152.34 shows "152.3", and 0.5 shows ".5".
                    DecimalFormat df = new DecimalFormat("#.0");

                    // The default values are used only by the Reset button. The maximum values are
                    // the upper bounds of the sliders, and each temperature slider starts its
                    // range at 0.
                    double surfaceWarmupDef = 150.0;
                    double surfaceWarmupMax = 180.0;
                    double chamberWarmupDef = 140.0;
                    double chamberWarmupMax = 150.0;
                    double surfacePrintDef = 170.0;
                    double surfacePrintMax = 180.0;
                    double chamberPrintDef = 140.0;
                    double chamberPrintMax = 150.0;

                    double laserspeedDef = 650.0d;
                    double laserspeedMax = 1000.0d;

                    Slider surfaceWarmupSlider = new Slider(0.0, surfaceWarmupMax, lp.getSurfaceWarmupTarget());
                    // A block increment of 0.1 moves a temperature slider by a tenth of a degree
                    // per keyboard step, matching the one-decimal rounding applied on send.
                    surfaceWarmupSlider.setBlockIncrement(0.1);
                    surfaceWarmupSlider.setPrefWidth(350);
                    Label surfaceWarmupLbl = new Label();
                    surfaceWarmupLbl.setText(df.format(lp.getSurfaceWarmupTarget()));
                    surfaceWarmupSlider.valueProperty()
                            .addListener((obs, o, n) -> surfaceWarmupLbl.setText(df.format(n.doubleValue())));
                    Insets sliderInsets = new Insets(0, 0, 0, 5);
                    HBox.setMargin(surfaceWarmupSlider, sliderInsets);
                    surfaceWarmupLbl.setStyle("-fx-font-weight:bold;");
                    HBox surfaceWarmupBox = new HBox(//
                            surfaceWarmupSlider, //
                            new Label(" Powder Surface: "), //
                            surfaceWarmupLbl, //
                            new Label(" °C"));

                    Slider chamberWarmupSlider = new Slider(0.0, chamberWarmupMax, lp.getChamberWarmupTarget());
                    chamberWarmupSlider.setBlockIncrement(0.1);
                    chamberWarmupSlider.setPrefWidth(350);
                    Label chamberWarmupLbl = new Label();
                    chamberWarmupLbl.setText(df.format(lp.getChamberWarmupTarget()));
                    chamberWarmupSlider.valueProperty()
                            .addListener((obs, o, n) -> chamberWarmupLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(chamberWarmupSlider, sliderInsets);
                    chamberWarmupLbl.setStyle("-fx-font-weight:bold;");
                    HBox chamberWarmupBox = new HBox(//
                            chamberWarmupSlider, //
                            new Label(" Chamber: "), //
                            chamberWarmupLbl, //
                            new Label(" °C"));

                    Slider surfacePrintSlider = new Slider(0.0, surfacePrintMax, lp.getSurfacePrintTarget());
                    surfacePrintSlider.setBlockIncrement(0.1);
                    surfacePrintSlider.setPrefWidth(350);
                    Label surfacePrintLbl = new Label();
                    surfacePrintLbl.setText(df.format(lp.getSurfacePrintTarget()));
                    surfacePrintSlider.valueProperty()
                            .addListener((obs, o, n) -> surfacePrintLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(surfacePrintSlider, sliderInsets);
                    surfacePrintLbl.setStyle("-fx-font-weight:bold;");
                    HBox surfacePrintBox = new HBox(//
                            surfacePrintSlider, //
                            new Label(" Powder Surface: "), //
                            surfacePrintLbl, //
                            new Label(" °C"));

                    Slider chamberPrintSlider = new Slider(0.0, chamberPrintMax, lp.getChamberPrintTarget());
                    chamberPrintSlider.setBlockIncrement(0.1);
                    chamberPrintSlider.setPrefWidth(350);
                    Label chamberPrintLbl = new Label();
                    chamberPrintLbl.setText(df.format(lp.getChamberPrintTarget()));
                    chamberPrintSlider.valueProperty()
                            .addListener((obs, o, n) -> chamberPrintLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(chamberPrintSlider, sliderInsets);
                    chamberPrintLbl.setStyle("-fx-font-weight:bold;");
                    HBox chamberPrintBox = new HBox(//
                            chamberPrintSlider, //
                            new Label(" Chamber: "), //
                            chamberPrintLbl, //
                            new Label(" °C"));

                    // Laser speed ranges from 1 to the maximum in whole steps; the value is
                    // truncated to an int when sent.
                    Slider laserspeedSlider = new Slider(1.0, laserspeedMax, lp.getLaserspeed());
                    laserspeedSlider.setBlockIncrement(1);
                    laserspeedSlider.setPrefWidth(350);
                    Label laserspeedLbl = new Label();
                    laserspeedLbl.setText(df.format(lp.getLaserspeed()));
                    laserspeedSlider.valueProperty()
                            .addListener((obs, o, n) -> laserspeedLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(laserspeedSlider, sliderInsets);
                    laserspeedLbl.setStyle("-fx-font-weight:bold;");
                    HBox laserspeedBox = new HBox(//
                            laserspeedSlider, //
                            new Label(" Speed: "), //
                            laserspeedLbl, //
                            new Label(" mm/s"));

                    Slider contourspeedSlider = new Slider(1.0, laserspeedMax, lp.getLaserspeed());
                    contourspeedSlider.setBlockIncrement(1);
                    contourspeedSlider.setPrefWidth(350);
                    Label contourspeedLbl = new Label();
                    contourspeedLbl.setText(df.format(lp.getLaserspeed()));
                    contourspeedSlider.valueProperty()
                            .addListener((obs, o, n) -> contourspeedLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(contourspeedSlider, sliderInsets);
                    contourspeedLbl.setStyle("-fx-font-weight:bold;");
                    HBox contourspeedBox = new HBox(//
                            contourspeedSlider, //
                            new Label(" Speed: "), //
                            contourspeedLbl, //
                            new Label(" mm/s"));

                    // Created before the send handler so that the handler can close it once both
                    // parameter commands succeed.
                    Stage calibrateStage = new Stage();
                    Button sendBtn = new Button("Send parameters to Dalsavex Kit");
                    sendBtn.getStyleClass().add("printergui-control-btn-2");
                    sendBtn.setOnAction(ev -> {
                        log.info("Live Parameters send button pressed");

                        CommObjectFactoryKit cof = cp.getSpec().getCof();

                        // Counts confirmed commands. The send issues two, temperatures and laser
                        // speed, so reaching 2 re-enables the main pane and closes the window. A
                        // failed reply never increments it, so the window stays open.
                        SimpleIntegerProperty counter = new SimpleIntegerProperty(0);
                        counter.addListener((obs, o, n) -> {
                            // temperatures and laser speed both confirmed
                            if (n.intValue() >= 2) {
                                log.info("All parameters set successfully");
                                if (null != mainpane) {
                                    mainpane.disable(false);
                                }
                                calibrateStage.close();
                            }
                        });

                        // Shared reply handler for both commands. Only a successful
                        // OperationSuccessfulKit advances the counter, and it does so through
                        // runLater, so the listener that closes the window runs on the JavaFX
                        // thread.
                        Consumer<Signal> sigHandler = sigSentParam -> {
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
                                    Platform.runLater(() -> counter.set(counter.get() + 1));
                                }
                            } else {
                                log.error("Sending Parameter, received wrong signal");
                                flashButtonRed(sendBtn);
                            }
                        };

                        // Values are read and rounded when Send is pressed, before any
                        // confirmation dialog, so slider moves made while that dialog is open are
                        // not sent. 152.347 becomes about 152.3.
                        double sw = sanatizeTemperatureVal(surfaceWarmupSlider.getValue());
                        double cw = sanatizeTemperatureVal(chamberWarmupSlider.getValue());
                        double sp = sanatizeTemperatureVal(surfacePrintSlider.getValue());
                        double cpt = sanatizeTemperatureVal(chamberPrintSlider.getValue());
                        // The cast truncates: 650.9 mm/s is sent as 650.
                        int ls = (int) laserspeedSlider.getValue();

                        // Both commands are sent back to back without waiting for either reply;
                        // the counter, not the call order, decides when the window closes.
                        Runnable performUpdate = () -> {
                            log.info("Sending surface warmup target {}°C", df.format(sw));
                            log.info("Sending chamber warmup target {}°C", df.format(cw));
                            log.info("Sending surface print target {}°C", df.format(sp));
                            log.info("Sending chamber print target {}°C", df.format(cpt));
                            cp.sendCommand(cof.createComSetTargetTemperatures1Kit().setTargets(sw, cw, sp, cpt), sigHandler,
                                    commandExceptionHandler);

                            log.info("Sending laser speed {}mm/s", df.format(ls));
                            cp.sendCommand(cof.createComSetLaserGeneralSpeed().setGeneralLaserSpeed(ls), sigHandler,
                                    commandExceptionHandler);                            
                        };

                        // Only the surface warm-up target is checked: 155.0 prompts and 150.0 is
                        // sent directly. Cancelling sends nothing and leaves the window open.
                        if (sw > SURFACE_WARMUP_WARNING_THRESHOLD) {
                            showAndLogConfirmation(String.format("Powder surface heat up temperature is set to more than %.1f°. The powder might melt during heat up. Do you want to continue with the configured temperature?", SURFACE_WARMUP_WARNING_THRESHOLD) , performUpdate, () -> {});

                        } else {
                            performUpdate.run();
                        }

                    });

                    // Restores the default values on the sliders only; nothing reaches the printer
                    // until Send is pressed.
                    Button resetBtn = new Button("Reset Sliders");
                    resetBtn.setOnAction(ev -> {
                        surfaceWarmupSlider.setValue(surfaceWarmupDef);
                        chamberWarmupSlider.setValue(chamberWarmupDef);
                        surfacePrintSlider.setValue(surfacePrintDef);
                        chamberPrintSlider.setValue(chamberPrintDef);
                        laserspeedSlider.setValue(laserspeedDef);
                    });
                    resetBtn.getStyleClass().add("printergui-control-btn-2");
                    HBox.setMargin(resetBtn, new Insets(0, 0, 0, 15));

                    VBox vbox = new VBox(//
                            new Label("Kit Heat Up Temperature Targets"),//
                            surfaceWarmupBox, //
                            chamberWarmupBox, //
                            new Label("Kit Print Temperature Targets"),//
                            surfacePrintBox, //
                            chamberPrintBox,//
                            new Label("Kit Laser Speed"),//
                            laserspeedBox, //
                            new Label(""), //
                            new HBox(sendBtn, resetBtn));
                    vbox.setSpacing(10);
                    StackPane.setMargin(vbox, new Insets(15));
                    root.getChildren().add(vbox);

                    Scene scene = new Scene(root, 700, 400);
                    calibrateStage.setScene(scene);
                    calibrateStage.getIcons().add(new Image(getClass().getResourceAsStream("/options.png")));
                    calibrateStage.setTitle("Live Parameters");
                    scene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());
                    // The main pane stays disabled while this window is open. It is re-enabled by
                    // the user's close request or by a fully successful send.
                    if (null != mainpane) {
                        mainpane.disable(true);
                    }
                    // Only a user-initiated close goes through this handler. The programmatic
                    // close after a successful send re-enables the main pane itself.
                    calibrateStage.setOnCloseRequest(we -> {
                        if (null != mainpane) {
                            mainpane.disable(false);
                        }
                    });
                    calibrateStage.show();
                });

            }, commandExceptionHandler);
        });

        printPane.getCalibrateButton().setOnAction(ev -> {

            ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
            // With no printer object the button does nothing at all, not even a flash.
            if (null == cp) {
                return;
            }
            
            // The current scaling factors are fetched first so the scaling sliders open at the
            // printer's values. A null or wrong reply flashes the button and opens no window.
            cp.sendCommand(cp.getSpec().getCof().createcomRequestScalingParameters1Kit(), sig -> {
                if (null == sig) {
                    log.error("Received null signal (expected {})", ScalingParameters1Kit.class.getSimpleName());
                    flashButtonRed(printPane.getCalibrateButton());
                    return;
                }
                if (!(sig instanceof ScalingParameters1Kit)) {
                    log.error("Received wrong signal (expected {})", ScalingParameters1Kit.class.getSimpleName());
                    flashButtonRed(printPane.getCalibrateButton());
                    return;
                }
                
                ScalingParameters1Kit sp = (ScalingParameters1Kit) sig;
                Platform.runLater(() -> {
                    
                    MainPane mainpane = MainPane.getDefault();
                    
                    // Used for the window's close request and after Load. It re-enables the main
                    // pane and asks the kit to leave calibration mode; the reply is only logged.
                    final EventHandler<WindowEvent> stageCloseAction = we -> {
                        if (null != mainpane) {
                            mainpane.disable(false);
                        }
                        cp.sendCommand(cp.getSpec().getCof().createComExitCalibrationMode(), sigOPS -> {
                            if (null != sigOPS && sigOPS instanceof OperationSuccessfulKit) {
                                if (!((OperationSuccessfulKit) sigOPS).getSuccess()) {
                                    log.warn("Kit reported unsucessfull stop calibration");
                                } else {
                                    log.info("Kit reported sucessfull stop calibration");
                                }
                            }
                        }, commandExceptionHandler);
                    };
                            
                    // Create UI
                    Stage stage = new Stage();
                    
                    // Each pattern row holds a Show and a Stop button. Exactly one of each pair is
                    // visible and managed at a time, and the reply handlers below swap them.
                    Button stopCalibrationBtn = new Button("Close");
                    Button showCalibratePattern1Btn = new Button("Show on Kit");
                    
                    Button showCalibratePatter0nBtn1 = new Button("Stop");
                    Button showCalibratePatter0nBtn2 = new Button("Stop");
                    Button showCalibratePattern2Btn = new Button("Show on Kit");
                    
                    /* Calibration pattern */
                    showCalibratePattern1Btn.getStyleClass().add("printergui-control-btn-2");
                    // A pattern 1 success switches row one to Stop and resets row two to Show, so
                    // at most one row offers Stop.
                    showCalibratePattern1Btn.setOnAction(evt -> {
                        log.info("Show calibration pattern button pressed");
                        cp.sendCommand(cp.getSpec().getCof().createComTestPattern().setPatternID(1), sigOps -> {
                            if (null != sigOps && sigOps instanceof OperationSuccessfulKit) {
                                if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
                                    log.warn("Kit reported unsucessfull show calibration pattern 1");
                                    flashButtonRed(showCalibratePattern1Btn);
                                } else {
                                    log.info("Kit reported sucessfull show calibration pattern 1");
                                    showCalibratePattern2Btn.setVisible(true);
                                    showCalibratePattern2Btn.setManaged(true);
                                    showCalibratePatter0nBtn2.setVisible(false);
                                    showCalibratePatter0nBtn2.setManaged(false);
                                    showCalibratePattern1Btn.setVisible(false);
                                    showCalibratePattern1Btn.setManaged(false);
                                    showCalibratePatter0nBtn1.setVisible(true);
                                    showCalibratePatter0nBtn1.setManaged(true);
                                }
                            }
                        }, commandExceptionHandler);
                       
                    });
                    
                    showCalibratePattern2Btn.getStyleClass().add("printergui-control-btn-2");
                    // Mirror of the pattern 1 handler: row two switches to Stop and row one goes
                    // back to Show.
                    showCalibratePattern2Btn.setOnAction(evt -> {                        
                        log.info("Show calibration pattern 2 button pressed");
                        cp.sendCommand(cp.getSpec().getCof().createComTestPattern().setPatternID(2), sigOps2 -> {
                            if (null != sigOps2 && sigOps2 instanceof OperationSuccessfulKit) {
                                if (!((OperationSuccessfulKit) sigOps2).getSuccess()) {
                                    log.warn("Kit reported unsucessfull show calibration pattern 2");
                                    flashButtonRed(showCalibratePattern2Btn);
                                } else {
                                    log.info("Kit reported sucessfull show calibration pattern 2");
                                    showCalibratePattern2Btn.setVisible(false);
                                    showCalibratePattern2Btn.setManaged(false);
                                    showCalibratePatter0nBtn2.setVisible(true);
                                    showCalibratePatter0nBtn2.setManaged(true);
                                    showCalibratePattern1Btn.setVisible(true);
                                    showCalibratePattern1Btn.setManaged(true);
                                    showCalibratePatter0nBtn1.setVisible(false);
                                    showCalibratePatter0nBtn1.setManaged(false);
                                }
                            }
                        }, commandExceptionHandler);
                    });
                    
                    showCalibratePatter0nBtn1.getStyleClass().add("printergui-control-btn-2");
                    // A pattern 0 success puts both rows back to Show. Both Stop buttons share
                    // this handler.
                    showCalibratePatter0nBtn1.setOnAction(evt -> {
                        log.info("Show calibration pattern 0 button pressed");
                        cp.sendCommand(cp.getSpec().getCof().createComTestPattern().setPatternID(0), sigOps3 -> {
                            if (null != sigOps3 && sigOps3 instanceof OperationSuccessfulKit) {
                                if (!((OperationSuccessfulKit) sigOps3).getSuccess()) {
                                    log.warn("Kit reported unsucessfull show calibration pattern 0");
                                    flashButtonRed(showCalibratePatter0nBtn1);
                                } else {
                                    log.info("Kit reported sucessfull show calibration pattern 0");
                                    showCalibratePattern2Btn.setVisible(true);
                                    showCalibratePattern2Btn.setManaged(true);
                                    showCalibratePatter0nBtn2.setVisible(false);
                                    showCalibratePatter0nBtn2.setManaged(false);
                                    showCalibratePattern1Btn.setVisible(true);
                                    showCalibratePattern1Btn.setManaged(true);
                                    showCalibratePatter0nBtn1.setVisible(false);
                                    showCalibratePatter0nBtn1.setManaged(false);
                                }
                            }
                        }, commandExceptionHandler);
                    });
                    
                    showCalibratePatter0nBtn2.getStyleClass().add("printergui-control-btn-2");
                    // Copies the handler set just above, so this line has to stay after that
                    // setOnAction call; placed earlier, getOnAction would return null.
                    showCalibratePatter0nBtn2.setOnAction(showCalibratePatter0nBtn1.getOnAction());
                    
                    Button getPatternPDFBtn = new Button("Get Pattern PDF");
                    getPatternPDFBtn.getStyleClass().add("printergui-control-btn-2");
                    // Copies a bundled PDF to the chosen file on the default executor, off the
                    // JavaFX thread. If the chooser is cancelled it returns null and nothing is
                    // saved.
                    getPatternPDFBtn.setOnAction(ev2 -> {
                        
                        FileChooser fc=new FileChooser();
                        fc.setInitialFileName("calibrationPatternV2.pdf");
                        File file = fc.showSaveDialog(stage);
                        if (null != file) {
                            CentralExecutor executor = CentralExecutor.getDefaultExecutor();
                            executor.submit(executor.runAsync(() -> {
                                try {
                                    FileUtils.copyInputStreamToFile(PrintPaneController.class.getResourceAsStream("/calibrationPatern2.pdf"), file);
                                } catch (IOException e) {
                                    throw new RuntimeException("Unable to save calibration card", e);
                                }
                            }), "Saving calibration card");
                        }
                    });
                    
                    Button homeAllAxes = new Button("Home all axes");
                    homeAllAxes.getStyleClass().add("printergui-control-btn-2");
                    // Sends test pattern command 4; a success resets both rows to Show, as the
                    // Stop handler does.
                    homeAllAxes.setOnAction(evt -> {
                        log.info("Home all axes button pressed");
                        cp.sendCommand(cp.getSpec().getCof().createComTestPattern().setPatternID(4), sigOps3 -> {
                            if (null != sigOps3 && sigOps3 instanceof OperationSuccessfulKit) {
                                if (!((OperationSuccessfulKit) sigOps3).getSuccess()) {
                                    log.warn("Kit reported unsucessfull home all axes");
                                    flashButtonRed(homeAllAxes);
                                } else {
                                    log.info("Kit reported sucessfull home all axes");
                                    showCalibratePattern2Btn.setVisible(true);
                                    showCalibratePattern2Btn.setManaged(true);
                                    showCalibratePatter0nBtn2.setVisible(false);
                                    showCalibratePatter0nBtn2.setManaged(false);
                                    showCalibratePattern1Btn.setVisible(true);
                                    showCalibratePattern1Btn.setManaged(true);
                                    showCalibratePatter0nBtn1.setVisible(false);
                                    showCalibratePatter0nBtn1.setManaged(false);
                                }
                            }
                        }, commandExceptionHandler);
                    });
                    
                    /* SCALING */
                    double xMin = -5.0;
                    double xMax = +5.0;
                    double yMin = -5.0;
                    double yMax = +5.0;
                    double zMin = -5.0;
                    double zMax = +5.0;
                    // Factors are shown as percent deviation from 1: 1.02 gives 2.0 and 0.99 gives
                    // -1.0, within the ±5 slider range.
                    double initX = (sp.getX() - 1.0) * 100.0d;
                    double initY = (sp.getY() - 1.0) * 100.0d;
                    double initZ = (sp.getZ() - 1.0) * 100.0d;
                    
                    // Positive values get an explicit sign and two decimals: 2 shows "+2.00", and
                    // -0.98 shows "-0.98".
                    DecimalFormat df = new DecimalFormat("+#0.00;-#");
                    Slider xSlider = new Slider(xMin, xMax, initX);
                    // Keyboard steps of 0.01 percent match the four-decimal rounding of the factor
                    // that is sent.
                    xSlider.setBlockIncrement(0.01);
                    xSlider.setPrefWidth(200);
                    Label xLbl = new Label();
                    xLbl.setText(df.format(initX));
                    xSlider.valueProperty()
                            .addListener((obs, o, n) -> xLbl.setText(df.format(n.doubleValue())));
                    Insets sliderInsets = new Insets(0, 0, 0, 5);
                    HBox.setMargin(xSlider, sliderInsets);
                    xLbl.setStyle("-fx-font-weight:bold;");
                    HBox xBox = new HBox(//
                            xSlider, //
                            new Label(" x "), //
                            xLbl, //
                            new Label(" %"));
                    
                    Slider ySlider = new Slider(yMin, yMax, initY);
                    ySlider.setBlockIncrement(0.01);
                    ySlider.setPrefWidth(200);
                    Label yLbl = new Label();
                    yLbl.setText(df.format(initY));
                    ySlider.valueProperty()
                            .addListener((obs, o, n) -> yLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(ySlider, sliderInsets);
                    yLbl.setStyle("-fx-font-weight:bold;");
                    HBox yBox = new HBox(//
                            ySlider, //
                            new Label(" y "), //
                            yLbl, //
                            new Label(" %"));
                    
                    Slider zSlider = new Slider(zMin, zMax, initZ);
                    zSlider.setBlockIncrement(0.01);
                    zSlider.setPrefWidth(200);
                    Label zLbl = new Label();
                    zLbl.setText(df.format(initZ));
                    zSlider.valueProperty()
                            .addListener((obs, o, n) -> zLbl.setText(df.format(n.doubleValue())));
                    HBox.setMargin(zSlider, sliderInsets);
                    zLbl.setStyle("-fx-font-weight:bold;");
                    HBox zBox = new HBox(//
                            zSlider, //
                            new Label(" z "), //
                            zLbl, //
                            new Label(" %"));
                    
                    Button sendScaling = new Button("Send scaling to Kit");
                    sendScaling.getStyleClass().add("printergui-control-btn-2");
                    sendScaling.setOnAction(ev2 -> {
                        
                        log.info("Send scaling button pressed");
                        // Slider percents are converted to factors here, so -0.98 becomes 0.9902.
                        double sx = sanatizeScalingVal(xSlider.getValue());
                        double sy = sanatizeScalingVal(ySlider.getValue());
                        double sz = sanatizeScalingVal(zSlider.getValue());
                        log.info("Sending scaling, sx{}, sy{}, sz{}", sx, sy, sz);

                        // A success reply is only logged; a failure flashes the button. The
                        // sliders keep their values either way.
                        cp.sendCommand(cp.getSpec().getCof().createComSetScalingParameters1().setScaling(sx, sy, sz), sigOps -> {
                            if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
                                log.warn("Kit reports scaling set unsucecssfully");
                                flashButtonRed(sendScaling);
                            } else {
                                log.info("Kit reports scaling set sucecssfully");
                            }
                        }, commandExceptionHandler);
                        
                    });
                    
                    Button resetScalingBtn = new Button("Reset Sliders");
                    resetScalingBtn.getStyleClass().add("printergui-control-btn-2");
                    // Zero percent means a factor of 1.0. This only moves the sliders; nothing is
                    // sent.
                    resetScalingBtn.setOnAction(ev2 -> {
                        xSlider.setValue(0.0);
                        ySlider.setValue(0.0);
                        zSlider.setValue(0.0);
                    });
                    HBox.setMargin(resetScalingBtn, new Insets(0, 0, 0, 15));
                    
                    Button calculateBtn = new Button("Calculate");
                    calculateBtn.getStyleClass().add("printergui-control-btn-2");
                    HBox.setMargin(calculateBtn, new Insets(0, 0, 0, 15));
                    calculateBtn.setOnAction(ev2 -> {
                        
                        // The current factors are captured when Calculate is pressed, so later
                        // slider moves do not change the base that the calculation window uses.
                        double sxCurr=sanatizeScalingVal(xSlider.getValue());
                        double syCurr=sanatizeScalingVal(ySlider.getValue());
                        double szCurr=sanatizeScalingVal(zSlider.getValue());
                        
                        Stage calculateStage = new Stage();
                        
                        VBox calculateVBox = new VBox();                        
                        calculateVBox.setSpacing(10);
                        StackPane.setMargin(calculateVBox, new Insets(15));
                        
                        Button calculateActual = new Button("Calculate new scaling factors");
                        calculateActual.getStyleClass().add("printergui-control-btn-2");
                        
                        // Expected and measured lengths both default to 1, so calculating without
                        // edits returns the current setting unchanged.
                        TextField xExpectedTF = new TextField("1");
                        TextField yExpectedTF = new TextField("1");
                        TextField zExpectedTF = new TextField("1");
                        TextField xMesuredTF = new TextField("1");
                        TextField yMesuredTF = new TextField("1");
                        TextField zMesuredTF = new TextField("1");
                        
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
                         
                        // All six fields are parsed and all three axes computed before any slider
                        // is touched. One bad field or one out-of-range axis therefore leaves
                        // every slider unchanged and the window open.
                        calculateActual.setOnAction(evt -> {

                            try {
                                double xExpected = Double.valueOf(xExpectedTF.getText());
                                double xMesured = Double.valueOf(xMesuredTF.getText());

                                double yExpected = Double.valueOf(yExpectedTF.getText());
                                double yMesured = Double.valueOf(yMesuredTF.getText());

                                double zExpected = Double.valueOf(zExpectedTF.getText());
                                double zMesured = Double.valueOf(zMesuredTF.getText());
                                
                                double xnewPerc = calcNewScalingPercentage(sxCurr, xExpected, xMesured);
                                double ynewPerc = calcNewScalingPercentage(syCurr, yExpected, yMesured);
                                double znewPerc = calcNewScalingPercentage(szCurr, zExpected, zMesured);
                                
                                xSlider.setValue(xnewPerc);
                                ySlider.setValue(ynewPerc);
                                zSlider.setValue(znewPerc);
                                
                                calculateStage.close();

                            } catch (NumberFormatException e1) {
                                // NumberFormatException extends IllegalArgumentException, so its
                                // catch has to come before the range-error catch; Java rejects the
                                // reverse order. Double.valueOf accepts only a point as the
                                // decimal separator.
                                showAndLogInfo("Please enter all expected and measured lengths as numbers in mm, using a point as decimal separator.");
                            } catch (IllegalArgumentException e1) {                                
                                // Reached when calcNewScalingPercentage rejects an axis outside
                                // ±maxScalingPerc.
                                showAndLogInfo("Only a maximum digital scaling amout of +/- 5% is possible. If more should be necessary, "
                                        + "please manually readjust the galvanometer scanners according to the calibration guide.");
                            }
                        });
                        
                        calculateVBox.getChildren().addAll(new Node[] {
                                new Label("Calculate new scaling (accounts for currently set scaling):"),
                                
                                new HBox(new Label("    x expected: "), xExpectedTF, new Label("  x mesured: "), xMesuredTF),
                                new HBox(new Label("    y expected: "), yExpectedTF, new Label("  y mesured: "), yMesuredTF),
                                new HBox(new Label("    z expected: "), zExpectedTF, new Label("  z mesured: "), zMesuredTF),
                                new Label("    z scaling should be kept to a minimum"),
                                calculateActual
                        });
                        
                        StackPane root = new StackPane(calculateVBox);
                        root.setStyle("-fx-background-color:white;");
                        Scene calcualteScene = new Scene(root, 500, 300);
                        calculateStage.setScene(calcualteScene);
                        calculateStage.setTitle("Calculate Digital Scaling");
                        calculateStage.getIcons().add(new Image(getClass().getResourceAsStream("/options.png")));
                        calcualteScene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());
                        calculateStage.show();
                    
                    });
                    
                    /* CLOSE BTN */
                    stopCalibrationBtn.getStyleClass().add("printergui-control-btn-2");
                    // The window closes after any reply, success or not, and the main pane is
                    // re-enabled on the JavaFX thread through runLater. A refusal also flashes the
                    // button just before the window goes away.
                    stopCalibrationBtn.setOnAction(evt -> {
                        
                        log.info("Close calibration button pressed");
                        cp.sendCommand(cp.getSpec().getCof().createComExitCalibrationMode(), sigOps -> {
                            if (null != sigOps && sigOps instanceof OperationSuccessfulKit) {
                                if (!((OperationSuccessfulKit) sigOps).getSuccess()) {
                                    log.warn("Kit reported unsucessfull stop calibration");
                                    flashButtonRed(stopCalibrationBtn);
                                } else {
                                    log.info("Kit reported sucessfull stop calibration");
                                }
                            }
                            
                            Platform.runLater(() -> {
                                stage.close();
                                if (null != mainpane) {
                                    mainpane.disable(false);
                                }
                            });
                            
                        }, commandExceptionHandler);
                    });
                    
                    Button loadCalibrationSTL = new Button("Load");
                    loadCalibrationSTL.getStyleClass().add("printergui-control-btn-2");
                    loadCalibrationSTL.setOnAction(evt -> {
                        if (null != placingController) {
                            log.info("loading STL file");
                            try {
                                // The bundled STL is copied to a temporary file because the model
                                // is read from a File. An IOException shows an error dialog, and
                                // the window still closes below.
                                File tmpFile = File.createTempFile("calibrate_A", "stl");
                                FileUtils.copyInputStreamToFile(
                                        PrintPaneController.class.getResourceAsStream("/calibration_A.stl"), tmpFile);
                                Print3DModel print3DModel = Print3DModel.fromSTL(tmpFile, "Calibration_A", false);
                                // The hand-over to the placing pane is queued on the JavaFX
                                // thread.
                                Platform.runLater(() -> placingController.getPlacingPane().handoverPrint3DModel(print3DModel));
                            } catch (IOException ex) {
                                showAndLogError(0, "File write error", ex, true);
                            }
                        } else {
                            showAndLogAssertionError("Could not find PlacingPaneController in lookup");
                        }
                        // stage.close() does not fire the close-request event, so the close action
                        // is invoked directly to re-enable the main pane and leave calibration
                        // mode. The null event is not used by that handler.
                        stageCloseAction.handle(null);
                        stage.close();
                        if (null != showPlacingPaneAction) {
                            showPlacingPaneAction.run();
                        }
                    });
                    
                    Button getCalibrationSTLInfo = new Button("Get Info");
                    HBox.setMargin(getCalibrationSTLInfo, new Insets(0, 0, 0, 15));
                    getCalibrationSTLInfo.getStyleClass().add("printergui-control-btn-2");
                    // Same save flow as the pattern PDF, with a different bundled file. A
                    // cancelled chooser saves nothing.
                    getCalibrationSTLInfo.setOnAction(evt -> {
                        
                        FileChooser fc=new FileChooser();
                        fc.setInitialFileName("calibration_part_A.pdf");
                        File file = fc.showSaveDialog(stage);
                        if (null != file) {
                            CentralExecutor executor = CentralExecutor.getDefaultExecutor();
                            executor.submit(executor.runAsync(() -> {
                                try {
                                    FileUtils.copyInputStreamToFile(PrintPaneController.class.getResourceAsStream("/calibration_part_A.pdf"), file);
                                } catch (IOException e) {
                                    throw new RuntimeException("Unable to save calibration part", e);
                                }
                            }), "Saving calibration part");
                        }
                    });
                    
                    // Two growing spacers centre the Close button.
                    StackPane springL = new StackPane();
                    StackPane springR = new StackPane();
                    HBox.setHgrow(springL, Priority.ALWAYS);
                    HBox.setHgrow(springR, Priority.ALWAYS);
                    HBox closeBox = new HBox(springL, stopCalibrationBtn, springR);
                    closeBox.setMaxWidth(Double.MAX_VALUE);
                    
                    // Both rows start in the Show position.
                    showCalibratePatter0nBtn1.setVisible(false);
                    showCalibratePatter0nBtn1.setManaged(false);
                    
                    showCalibratePatter0nBtn2.setVisible(false);
                    showCalibratePatter0nBtn2.setManaged(false);                    
                    
                    HBox.setMargin(getPatternPDFBtn, new Insets(0, 0, 0, 15));
                    VBox vbox = new VBox(//
                            new Label("Calibration Pattern"),//
                            new HBox(showCalibratePatter0nBtn1, showCalibratePattern1Btn, getPatternPDFBtn), //
                            new Label("Center Point"),//
                            new HBox(showCalibratePatter0nBtn2, showCalibratePattern2Btn), //
                            new Label("Calibration Print"),//
                            new HBox(loadCalibrationSTL, getCalibrationSTLInfo), //
                            new Label("Home Axes"),//
                            homeAllAxes,//
                            new Label("Digital Scaling"),//
                            xBox, //
                            yBox, //
                            zBox, //
                            new Label("   click send below, to upload scaling factors to your Kit"), //
                            new HBox(sendScaling, calculateBtn, resetScalingBtn),
                            new Label(), //
                            closeBox
                            );
                    vbox.setSpacing(10);
                    StackPane.setMargin(vbox, new Insets(15));
                    StackPane root = new StackPane(vbox);
                    root.setStyle("-fx-background-color:white;");
                    Scene scene = new Scene(root, 450, 600);
                    stage.setScene(scene);
                    stage.setTitle("Calibrate");
                    stage.getIcons().add(new Image(getClass().getResourceAsStream("/options.png")));
                    scene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());
                    if (null != mainpane) {
                        mainpane.disable(true);
                    }
                    // Only a user close request runs stageCloseAction; the Close button sends its
                    // own exit command and does its own cleanup.
                    stage.setOnCloseRequest(stageCloseAction);
                    stage.show();

                });
                
            }, commandExceptionHandler);

        });

        // warnings
        propertyModel.getErrors().addListener((InvalidationListener) change -> {
            // The pane shows when either list is non-empty. The same check runs on changes to
            // either list and once at construction.
            printPane.setWarningsPaneManagedVisible(!propertyModel.getWarnings().isEmpty() || !propertyModel.getErrors().isEmpty());
        });

        propertyModel.getWarnings().addListener((InvalidationListener) change -> {
            printPane.setWarningsPaneManagedVisible(!propertyModel.getWarnings().isEmpty() || !propertyModel.getErrors().isEmpty());
        });

        printPane.setWarningsPaneManagedVisible(!propertyModel.getWarnings().isEmpty() || !propertyModel.getErrors().isEmpty());

        printPane.getWarningsBtn().setOnAction(ev -> {

            Stage stage = new Stage();

            Button closeBtn = new Button("Close");
            closeBtn.getStyleClass().add("printergui-control-btn-2");
            closeBtn.setOnAction(evt -> {
                stage.close();
            });

            ScrollPane scrollPane = new ScrollPane();
            TextFlow descriptionTextFlow = new TextFlow();
            // A placeholder, hidden once the descriptions are rendered.
            Text downloadingText = new Text("Downloading error and warning descriptions...\n");
            // The counts are taken when the window opens; the detailed list is built from the
            // lists as they are when the lookup finishes.
            scrollPane.setContent(new VBox(
                    new Text(String.format("There are %d errors and %d warnings present\n",
                            propertyModel.getErrors().size(), propertyModel.getWarnings().size())),
                    downloadingText, descriptionTextFlow));
            scrollPane.getStyleClass().add("edge-to-edge");
            VBox.setVgrow(scrollPane, Priority.ALWAYS);

            StackPane s1 = new StackPane();
            StackPane s2 = new StackPane();
            HBox.setHgrow(s1, Priority.ALWAYS);
            HBox.setHgrow(s2, Priority.ALWAYS);

            VBox vbox = new VBox(scrollPane, new HBox(s1, closeBtn, s2));
            vbox.setSpacing(15);
            StackPane.setMargin(vbox, new Insets(15));
            StackPane root = new StackPane(vbox);
            root.setStyle("-fx-background-color:white;");
            Scene scene = new Scene(root, 450, 400);
            stage.setScene(scene);
            stage.setTitle("Error and Warning Details");
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/options.png")));
            scene.getStylesheets().add(PrintPaneController.class.getResource("/KitGui.css").toExternalForm());

            // The window is shown before the lookup starts, so it can be used while the
            // descriptions download.
            stage.show();

            CentralExecutor executor = CentralExecutor.getDefaultExecutor();

            // The union of the current error and warning codes minus those already cached. For
            // example, errors {13} and warnings {4} with 13 cached leaves {4}. The copy gives the
            // background step its own set.
            Set<Integer> allCodes = new HashSet<>(propertyModel.getErrors());
            allCodes.addAll(propertyModel.getWarnings());
            allCodes.removeAll(errorWarningDescriptions.keySet());

            // Resolve descriptions for error and warning codes and display with names
            Promise<?> promise = executor
                    .produceAsync(() -> {

                        // Each code is looked up on its own; a failed lookup is logged and
                        // skipped, so the others still resolve.
                        Map<Integer, String> newDescriptions = new HashMap<>();
                        for (Integer currentCode : allCodes) {
                            try {
                                String description = DynamoDBUnauthAccess.getProblemCodeDescription(currentCode);
                                newDescriptions.put(currentCode, description);
                            } catch (Exception ex) {
                                log.warn("Could not obtain description of error/warning code {}, reason: {}",
                                        currentCode, ex.getMessage());
                            }
                        }

                        return newDescriptions;

                    })
                    .thenAcceptFX(newDescriptions -> {

                        // Newly resolved descriptions join the cache before rendering, so the
                        // loops below read cached and new ones alike.
                        errorWarningDescriptions.putAll(newDescriptions);

                        // Build scrollpane with titles "Error 13" bold and 
                        // description below
                        for (Integer errorCode : propertyModel.getErrors()) {

                            // A code without a description still gets its bold title, followed by
                            // a blank line in place of text.
                            Text title = new Text("Error " + String.valueOf(errorCode) + "\n");
                            title.setStyle("-fx-font-weight: bold;");
                            String errorDisplayDesc = errorWarningDescriptions.get(errorCode);

                            descriptionTextFlow.getChildren().add(title);
                            if (errorDisplayDesc != null) {
                                descriptionTextFlow.getChildren().add(new Text(errorDisplayDesc + "\n\n"));
                            } else {
                                descriptionTextFlow.getChildren().add(new Text("\n"));
                            }

                        }

                        // Warnings follow all errors, in list order, formatted the same way.
                        for (Integer warningCode : propertyModel.getWarnings()) {

                            Text title = new Text("Warning " + String.valueOf(warningCode) + "\n");
                            title.setStyle("-fx-font-weight: bold;");
                            String warningDisplayDesc = errorWarningDescriptions.get(warningCode);

                            descriptionTextFlow.getChildren().add(title);
                            if (warningDisplayDesc != null) {
                                descriptionTextFlow.getChildren().add(new Text(warningDisplayDesc + "\n\n"));
                            } else {
                                descriptionTextFlow.getChildren().add(new Text("\n"));
                            }

                        }

                        downloadingText.setVisible(false);
                        downloadingText.setManaged(false);

                    });

            // The promise goes to the executor under a label; all rendering happens in the
            // thenAcceptFX step above.
            executor.submit(
                    promise, //
                    "Resolving error and warning descriptions");

        });

    }

    // Throws if the resulting scaling lies outside of +/- maxScalingPerc
    private double calcNewScalingPercentage(double oldScaling, double target, double mesure) throws IllegalArgumentException {
        
        // oldScaling is a factor, not a percent. With factor 1.01, expected 100 and measured 102
        // mm, 1.01*100/102 is about 0.9902, giving about -0.98 percent. A zero measurement with a
        // nonzero target gives an infinite value, which fails the range check.
        double newScalingPerc=(oldScaling*target/mesure-1)*100;
        // The bounds are strict and slightly wider than the ±5 sliders, so a result of exactly
        // ±5.0 is accepted.
        if (newScalingPerc < -maxScalingPerc | newScalingPerc > maxScalingPerc) {
            throw new IllegalArgumentException();
        }
        return newScalingPerc;
    }

    private double sanatizeTemperatureVal(double value) {
        // Rounds to one decimal: 152.347 gives 1523 tenths, returned as about 152.3, since
        // multiplying by 0.1 can leave a tiny binary error.
        return Math.round((value * 10)) * 0.1;
    }
    
    private double sanatizeScalingVal(double value) {
        // Converts a percent to a factor rounded to four decimals: -0.98 gives 0.9902, 5 gives
        // 1.05 and 0 gives 1.0.
        return Math.round(((value*0.01+1) * 10000)) * 0.0001;
    }

    /**
     * Required before Start can be pressed while no sliced job exists.
     */
    public void setNotYetSlicedAction(Runnable r) {
        notYetSlicedAction = r;
    }

    /**
     * Optional; the calibration Load button runs it only when it is set.
     */
    public void setShowPlacingPaneAction(Runnable r) {
        showPlacingPaneAction = r;
    }

    /**
     * Resets the pane to a blank layout and stops progress and countdown polling, then each case
     * turns on only its own controls. A state not listed here stops general state polling and
     * shows an error dialog.
     */
    private void evaluateState(int state) {
        printPane.getAbortButton().setVisible(false);
        printPane.getAbortButton().setManaged(false);
        printPane.setLayerPreviewVisible(false);
        printPane.getStartPrintButton().setVisible(false);
        printPane.getStartPrintButton().setManaged(false);
        printPane.getProgressBar().setVisible(false);
        printPane.getProgressBar().setManaged(false);
        printPane.getWarmUpButton().setVisible(false);
        printPane.getWarmUpButton().setManaged(false);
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
        printPane.getSetLiveParametersButton().setVisible(false);
        printPane.getSetLiveParametersButton().setManaged(false);
        printPane.getCalibrateButton().setVisible(false);
        printPane.getCalibrateButton().setManaged(false);
        printPane.getErrorLbl().setVisible(false);
        printPane.getErrorLbl().setManaged(false);
        // Polling is switched off for every state; only cases 6 and 8 turn their poll back on.
        propertyModel.pollProgress(false);
        propertyModel.pollWarmupCountdown(false);

        boolean stateFound = false;
        switch (state) {
            case 0:
                stateFound = true;
                // No printer connected
                printPane.getStatusPrinterLabel().setText("No Kit connected");
                stopTemperatureLogging();
                break;
            case 1:
                stateFound = true;
                // Everything ready
                printPane.getWarmUpButton().setVisible(true);
                printPane.getWarmUpButton().setManaged(true);
                printPane.getStartPrintButton().setVisible(true);
                printPane.getStartPrintButton().setManaged(true);
                printPane.getCalibrateButton().setVisible(true);
                printPane.getCalibrateButton().setManaged(true);
                printPane.getSetLiveParametersButton().setVisible(true);
                printPane.getSetLiveParametersButton().setManaged(true);
                printPane.getStatusPrinterLabel().setText("Idle");
                stopTemperatureLogging();
                break;
            case 2:
                stateFound = true;
                // Error state
                printPane.getStatusPrinterLabel().setText("Kit encountered an error ");
                printPane.getErrorLbl().setVisible(true);
                printPane.getErrorLbl().setManaged(true);
                stopTemperatureLogging();
                break;
            // Calibration, powder preparation, heat-up, door-open, SD card and upload states leave
            // temperature logging as it was.
            case 3:
                stateFound = true;
                // Calibration
                printPane.getStatusPrinterLabel().setText("Calibration");
                printPane.getCalibrateButton().setVisible(true);
                printPane.getCalibrateButton().setManaged(true);
                break;
            case 4:
                stateFound = true;
                // Powder preparation mode
                // don't set anything here, also leave progress invisible
                printPane.getStatusPrinterLabel().setText("Powder Preparation Mode");
                break;
            case 5:
                stateFound = true;
                // Build chamber warmup mode
                printPane.getStartPrintButton().setVisible(true);
                printPane.getStartPrintButton().setManaged(true);
                printPane.getStopWarmupButton().setVisible(true);
                printPane.getStopWarmupButton().setManaged(true);
                printPane.getSetLiveParametersButton().setVisible(true);
                printPane.getSetLiveParametersButton().setManaged(true);
                printPane.getStatusPrinterLabel().setText("Heat Up");
                break;
            // Heat-up stage of a running print: countdown polling starts, and the percent label
            // shows the remaining time.
            case 6:
                stateFound = true;
                printPane.getAbortButton().setVisible(true);
                printPane.getAbortButton().setManaged(true);
                // The label is cleared and unbound, because setText on a bound property throws,
                // and the countdown listener writes into it.
                printPane.getProgressPrecentageLbl().setText("");
                printPane.getProgressPrecentageLbl().textProperty().unbind();
                printPane.getProgressPrecentageLbl().setManaged(true);
                printPane.getProgressPrecentageLbl().setVisible(true);
                printPane.getSkipWarmupButton().setVisible(true);
                printPane.getSkipWarmupButton().setManaged(true);
                printPane.getSetLiveParametersButton().setVisible(true);
                printPane.getSetLiveParametersButton().setManaged(true);
                propertyModel.pollWarmupCountdown(true);
                printPane.getStatusPrinterLabel().setText("Printing, heating up ");
                startTemperatureLogging();
                break;
            case 7:
                stateFound = true;
                // STATE_IS_PRINTING_PREPARING_POWDER
                printPane.getAbortButton().setVisible(true);
                printPane.getAbortButton().setManaged(true);
                printPane.getForceStartSinteringButton().setVisible(true);
                printPane.getForceStartSinteringButton().setManaged(true);
                printPane.getSetLiveParametersButton().setVisible(true);
                printPane.getSetLiveParametersButton().setManaged(true);
                printPane.getStatusPrinterLabel().setText("Printing, preparing powder");
                startTemperatureLogging();
                break;
            case 8:
                stateFound = true;
                // The progress display is reset to zero and unbound before progress polling
                // starts, so the progress listener writes into unbound controls.
                printPane.getProgressPrecentageLbl().setText("0%");
                printPane.getCurrentLayerNrLbl().setText("");
                printPane.getTotalLayerNrLbl().setText("");
                printPane.getProgressBar().setProgress(0.0d);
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
                printPane.getSetLiveParametersButton().setVisible(true);
                printPane.getSetLiveParametersButton().setManaged(true);
                startTemperatureLogging();
                propertyModel.pollProgress(true);
                break;

            case 9:
                stateFound = true;
                // These states should not have any buttons, with the exception of the abort button
                printPane.getAbortButton().setVisible(true);
                printPane.getAbortButton().setManaged(true);
                printPane.getStatusPrinterLabel().setText("Printing, cooldown");
                stopTemperatureLogging();
                break;
            case 10:
                stateFound = true;
                printPane.getStatusPrinterLabel().setText("Door is open");
                break;
            case 11:
                stateFound = true;
                printPane.getStatusPrinterLabel().setText("Printer on Standby");
                stopTemperatureLogging();
                break;
            case 200:
                stateFound = true;
                printPane.getStatusPrinterLabel().setText("SD Card Error");
                break;

            // Upload view: the bar starts at 0, and the transfer progress listeners in the Start
            // handler fill it.
            case STATE_FILE_TRANSFER:
                stateFound = true;
                printPane.getProgressPrecentageLbl().setText("");
                printPane.getProgressBar().setProgress(0.0d);
                printPane.getProgressPrecentageLbl().setManaged(true);
                printPane.getProgressPrecentageLbl().setVisible(true);
                printPane.getProgressBar().setVisible(true);
                printPane.getProgressBar().setManaged(true);
                printPane.getAbortPrintUploadButton().setVisible(true);
                printPane.getAbortPrintUploadButton().setManaged(true);
                printPane.getStatusPrinterLabel().setText("Uploading Print Job ");
                break;
        }
        // An unknown code stops general state polling, so no further states are evaluated until
        // something turns that polling back on.
        if (!stateFound) {
            propertyModel.pollGeneralPrinterState(false);
            showAndLogError(86, "Unkown Dalsavex Kit state", null, true);
        }

    }

    /**
     * Opens a log only when none exists and the config key is present. The first row is written at
     * once, and later rows follow each change of the watched properties. A failed open leaves
     * temperatureLogger null, so the next printing state tries again.
     */
    private void startTemperatureLogging() {
        if (temperatureLogger != null) {
            
            log.warn("Started temperature logging while a logger already existed, using existing one");

        } else if (!ConfigManager.getConfig().containsKey(TEMPERATURE_LOG_SETTINGS_KEY)) {

            log.debug("No print temperature log file configured, no temperatures will be logged");

        } else {

            String temperatureLogFile = ConfigManager.getConfig().getString(TEMPERATURE_LOG_SETTINGS_KEY);

            log.debug("Print temperatures will be logged into file {}", temperatureLogFile);

            try {
                temperatureLogger = new TemperatureLogger(temperatureLogFile, propertyModel);
                temperatureLogger.log();
            } catch (IOException e) {
                log.error("Could not create print temperature log file, no temperatures will be logged", e);
            }
        }
    }

    /**
     * Closes and drops the logger. It is set to null even when closing throws, so a later start
     * creates a fresh file.
     */
    private void stopTemperatureLogging() {
        if (temperatureLogger != null) {

            log.debug("Stopping print temperature logging");
            try {
                temperatureLogger.close();
            } catch (IOException e) {
                log.warn("Unexpected exception while closing temperature logger", e);
            }
            temperatureLogger = null;
        }
    }

    /**
     * Writes one semicolon-separated row each time the layer, surface or chamber property is
     * invalidated; it owns the writer until close().
     */
    private static class TemperatureLogger implements Closeable, InvalidationListener {

        private final Writer writer;
        private final ConnectedPrinterPropertyModelKit propertyModel;

        /**
         * Static formatter shared by all instances for the timestamp column: day first, 24-hour
         * time.
         */
        private final static DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        private TemperatureLogger(String logFilePath, ConnectedPrinterPropertyModelKit propertyModel) throws IOException {
            // The file sits under the OS log path and is overwritten, not appended to, each time
            // logging starts.
            writer = new FileWriter(new File(OsFileTools.getLogPath64() + File.separator + logFilePath), false);
            writer.write("Date and time;Layer;Surface temperature;Chamber temperature\n");

            this.propertyModel = propertyModel;
            // Registered as an invalidation listener on all three properties. log() reads each one
            // with get(), which makes it valid again, so every later change fires a new
            // invalidation.
            this.propertyModel.chamberTemperatureProperty().addListener(this);
            this.propertyModel.surfaceTemperatureProperty().addListener(this);
            this.propertyModel.printCurrentLayerProperty().addListener(this);
        }

        private void log() {
            // For layer 12, surface 170.25 and chamber 140 the row is
            // "<timestamp>;12;170.250000;140.000000". %f prints six decimals, with the default
            // locale's decimal separator.
            String currentRow = String.format("%s;%d;%f;%f\n", formatter.format(new Date()), //
                    propertyModel.printCurrentLayerProperty().get(),
                    propertyModel.surfaceTemperatureProperty().get(),
                    propertyModel.chamberTemperatureProperty().get());
            try {
                writer.write(currentRow);
                // Flushed after each row so the file stays current during a print; a write failure
                // is logged together with the lost row.
                writer.flush();
            } catch (IOException e) {
                log.error("Unable to write print temperature log entry, would have been: " + currentRow, e);
            }
        }

        @Override
        public void close() throws IOException {
            // The listeners are removed before the writer closes, so no later property change
            // reaches log() with a closed writer.
            propertyModel.chamberTemperatureProperty().removeListener(this);
            propertyModel.surfaceTemperatureProperty().removeListener(this);
            propertyModel.printCurrentLayerProperty().removeListener(this);
            writer.close();
        }

        @Override
        public void invalidated(Observable observable) {
            log();
        }

    }

    /**
     * Tints a button red and fades the tint out over 500 ms, using one shared timeline and blend.
     * Starting a new flash ends the running one first.
     */
    private void flashButtonRed(Button toFlash) {

        if (!flashingInitialized) {
            initFlashingRed();
        }

        if (flashingPlaying) {
            flashingTimeline.stop();
            // The previous finish handler is run by hand to clear the earlier button's effect and
            // reset the opacity, because stop() does not fire onFinished.
            flashingTimeline.getOnFinished().handle(null);
        }

        flashingPlaying = true;
        // The colour input is sized to the button so the red layer covers all of it.
        flashingColorInput.setHeight(toFlash.getHeight());
        flashingColorInput.setWidth(toFlash.getWidth());
        toFlash.setEffect(flashingBlend);
        // The finish handler is replaced for each flash and captures the button being flashed now.
        flashingTimeline.setOnFinished(ae -> {
            toFlash.setEffect(null);
            flashingBlend.setOpacity(1.0);
            flashingPlaying = false;
        });
        flashingTimeline.play();

    }

    /**
     * Runs once and adds a single 500 ms key frame that fades the blend's opacity to 0. The start
     * value is the current opacity, which each finish resets to 1.0.
     */
    private void initFlashingRed() {

        flashingTimeline.setCycleCount(1);
        flashingTimeline.setAutoReverse(false);
        KeyValue kv = new KeyValue(flashingBlend.opacityProperty(), 0);
        KeyFrame kf = new KeyFrame(Duration.millis(500), kv);
        flashingTimeline.getKeyFrames().add(kf);

        flashingInitialized = true;

    }

    /**
     * Set by initFlashingRed, so the key frame is added only once.
     */
    private boolean flashingInitialized = false;
    private final Timeline flashingTimeline = new Timeline();

    /**
     * A red input with zero size at creation; flashButtonRed sizes it for each button.
     */
    private final ColorInput flashingColorInput = new ColorInput(0.0, 0.0, 0.0, 0.0, Color.rgb(255, 0, 0));
    /**
     * The bottom input is the button's own rendering through a neutral ColorAdjust, and the top
     * input is the red fill. The timeline animates the blend's opacity.
     */
    private final Blend flashingBlend = new Blend(
            BlendMode.OVERLAY,
            new ColorAdjust(),
            flashingColorInput);

    /**
     * Tells whether a flash is running so that a new one can end it first; volatile makes writes
     * visible across threads.
     */
    private volatile boolean flashingPlaying = false;

}
