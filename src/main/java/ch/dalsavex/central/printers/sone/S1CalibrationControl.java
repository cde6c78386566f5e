/*
 * Drives a calibration session on a connected laser printer: it lowers the print and reservoir
 * platforms, enters calibration mode, draws or engraves test patterns, points the laser at DAC
 * coordinates and uploads a correction table. Blocking methods send a command with success and
 * error callbacks and park the caller on a zero-permit semaphore until a callback releases it.
 * They then rethrow any IllegalStateException the callback stored. The measurement grid and
 * calculateExpectedDac share the same border and step arithmetic, so grid point i maps to the DAC
 * pair computed for index i. Every call looks up the current printer through the property model.
 */
package ch.dalsavex.central.printers.sone;

import ch.dalsavex.central.tools.calibration.MeasurementPoint;
import ch.dalsavex.central.tools.calibration.PrinterCalibrationControl;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.FileType;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m5;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m7;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.commands.MovePrintPlatformKit;
import ch.dalsavex.comm.sone.commands.MoveReservoirPlatformKit;
import ch.dalsavex.comm.sone.commands.SetLaserMousePointerS1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.geometry.Rectangle2D;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S1CalibrationControl implements PrinterCalibrationControl {
    /**
     * Intensity passed with every laser pointer command, on both the factory path and the direct
     * construction path.
     */
    private static final int POINTER_INTENSITY = 50;
    /**
     * The DAC range is symmetric, -4095 to 4095, so the full span used in the border scaling is 2
     * * 4095 = 8190 units.
     */
    private static final int DAC_MAX = 4095;
    private static final int DAC_MIN = -4095;
    /**
     * Relative distance given to both the print platform and the reservoir platform move commands.
     */
    private static final int PLATFORM_MOVEMENT_DISTANCE = -10;
    /**
     * Milliseconds slept after entering powder preparation mode and after each platform move.
     */
    private static final int PLATFORM_MOVEMENT_WAIT = 4000; // TODO: wait until platform movement is really completed instead of hard-coding a delay
    /**
     * Pattern IDs sent through the test-pattern command; ID 0 is what enterCalibrationMode sends.
     */
    private static final int PATTERN_ENGRAVE = 5;
    private static final int PATTERN_VISUALLY = 6;
    private static final int PATTERN_CALIBRATION = 0;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ConnectedPrinterPropertyModelS1 printerModel;

    /**
     * Set through setDisconnectedCallback and read only when the connected property changes, so it
     * can be assigned after construction.
     */
    private Runnable disconnectedCallback;

    public S1CalibrationControl(ConnectedPrinterPropertyModelS1 printerModel) {
        this.printerModel = printerModel;
        // Runs the callback only when the property changes to not connected; a null callback makes
        // the event a no-op.
        printerModel.connectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && disconnectedCallback != null) {
                disconnectedCallback.run();
            }
        });
    }

    @Override
    public void preparePlatforms() {
        // Zero permits, so the acquire below blocks until one callback path releases; the
        // AtomicReference carries a failure from the callback thread back to this caller.
        Semaphore semaphore = new Semaphore(0);
        AtomicReference<IllegalStateException> exception = new AtomicReference<>(null);
        getPrinter().sendCommand(getPrinter().getSpec().getCof().createGoPowderPreparationModeKit(), (Consumer<Signal>)sig -> {
            // Proceeds if the mode switch succeeded or if the general printer state already reads
            // 4; otherwise it records a failure and releases at once.
            if (((OperationSuccessful)sig).getSuccess() || printerModel.generalPrinterStateProperty().get() == 4) {
                // The pause is skipped when the state is already 4.
                if (printerModel.generalPrinterStateProperty().get() != 4) {
                    try {
                        Thread.sleep(PLATFORM_MOVEMENT_WAIT);
                    } catch (InterruptedException e) {
                        // pass
                    }
                }
                // The semaphore is released only after both platform moves report back, so
                // preparePlatforms returns after the moves. Exit from powder preparation mode is
                // requested whatever the outcome.
                movePlatformsDown(success -> {
                    if (!success) {
                        exception.set(new IllegalStateException("Unable to move platforms down"));
                    }
                    semaphore.release();
                    exitPowderPreparationMode();
                });
            } else {
                exception.set(new IllegalStateException("Could not enter powder preparation mode, unable to move platforms"));
                semaphore.release();
            }
        }, ex -> {
            exception.set(new IllegalStateException("Could not send enter powder preparation mode, unable to move platforms", ex));
            semaphore.release();
        });

        // If interrupted, the wait ends early and the exception slot may still be empty, so the
        // method can return normally without knowing the result.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for action to complete, cannot know if action will be successful", e);
        }
        IllegalStateException possibleException = exception.get();
        if (possibleException != null) {
            throw possibleException;
        }
    }

    /**
     * Moves the print platform first and the reservoir platform only after the print move
     * succeeds, sleeping after each move. outcomeCallback receives one value: true when both moves
     * succeed, false at the first failure or communication error.
     */
    private void movePlatformsDown(Consumer<Boolean> outcomeCallback) {
        MovePrintPlatformKit printPlatformCommand = getPrinter().getSpec().getCof().createMovePrintPlatform();
        printPlatformCommand.setDistance(PLATFORM_MOVEMENT_DISTANCE);
        printPlatformCommand.setPositioning(MovePrintPlatformKit.MovementType.RELATIVE);
        MoveReservoirPlatformKit reservoirPlatformCommand = getPrinter().getSpec().getCof().createMoveReservoirPlatform();
        reservoirPlatformCommand.setDistance(PLATFORM_MOVEMENT_DISTANCE);
        reservoirPlatformCommand.setPositioning(MoveReservoirPlatformKit.MovementType.RELATIVE);
        log.debug("Moving print platform down");

        getPrinter().sendCommand(printPlatformCommand, (Consumer<Signal>)printSignal -> {
            if (((OperationSuccessful)printSignal).getSuccess()) {
                log.debug("Print platform moved, waiting...");
                try {
                    Thread.sleep(PLATFORM_MOVEMENT_WAIT);
                } catch (InterruptedException ex) {
                    // pass
                }
                log.debug("Moving powder platform down");
                // Sent from inside the print platform callback, so the two moves never overlap.
                getPrinter().sendCommand(reservoirPlatformCommand, (Consumer<Signal>) powderSignal -> {
                    if (((OperationSuccessful) powderSignal).getSuccess()) {
                        try {
                            Thread.sleep(PLATFORM_MOVEMENT_WAIT);
                        } catch (InterruptedException ex) {
                            // pass
                        }
                        log.debug("All platforms prepared");
                        outcomeCallback.accept(true);
                    } else {
                        log.debug("Operation unsuccessful");
                        outcomeCallback.accept(false);
                    }
                }, ex -> {
                    log.error("Communication error while moving powder platform", ex);
                    outcomeCallback.accept(false);
                });
            } else {
                log.debug("Operation unsuccessful");
                outcomeCallback.accept(false);
            }
        }, ex -> {
            log.error("Communication error while moving print platform", ex);
            outcomeCallback.accept(false);
        });
    }

    @Override
    public void sendCalibration(int[][] dacValuesX, int[][] dacValuesY) throws IOException {
        // Checked only when assertions are enabled; S1CalibrationFile.verifyInput checks this and
        // more unconditionally.
        assert dacValuesX.length == dacValuesY.length;

        ByteBuffer calibrationFileBuffer = new S1CalibrationFile().createV1(dacValuesX, dacValuesY);

        // The table goes through a temporary file because sendFile takes a File; the file is
        // deleted when the JVM exits, not after the transfer.
        File tempFile = File.createTempFile("corfil", ".bin");
        tempFile.deleteOnExit();
        try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            outputStream.getChannel().write(calibrationFileBuffer);
        }

        Semaphore semaphore = new Semaphore(0);
        AtomicReference<IllegalStateException> exception = new AtomicReference<>();

        ConnectedPrinter.TransferControl transferControl = getPrinter().createTransferControl();
        // Completion handler: any result other than SUCCESS becomes the thrown exception. The
        // error consumer passed to sendFile covers communication errors.
        transferControl.setOnTransferCompletedAction(() -> {
            if (transferControl.getTransferResult() != ConnectedPrinter.TransferControl.TransferResult.SUCCESS) {
                exception.set(new IllegalStateException("Error while sending calibration file, result is " + transferControl.getTransferResult().name()));
            }
            semaphore.release();
        });

        getPrinter().sendFile(tempFile, FileType.CALIBRATION_FILE, transferControl, ex -> {
            exception.set(new IllegalStateException("Error while sending calibration file", ex));
            semaphore.release();
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for action to complete, cannot know if action will be successful", e);
        }
        IllegalStateException possibleException = exception.get();
        if (possibleException != null) {
            throw possibleException;
        }
    }

    @Override
    public void drawCalibrationPattern(boolean engrave) {
        // engrave selects pattern 5; otherwise pattern 6 draws the pattern visually.
        int pattern = engrave ? PATTERN_ENGRAVE : PATTERN_VISUALLY;
        Semaphore semaphore = new Semaphore(0);
        AtomicReference<IllegalStateException> exception = new AtomicReference<>(null);
        getPrinter().sendCommand(createTestPattern(pattern), (Consumer<Signal>)signal -> {
            if (!((OperationSuccessful)signal).getSuccess()) {
                exception.set(new IllegalStateException("Printer could not draw/engrave calibration pattern"));
            }
            semaphore.release();
        }, e -> {
            exception.set(new IllegalStateException("Could not send draw/engrave command", e));
            semaphore.release();
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for action to complete, cannot know if action will be successful", e);
        }
        IllegalStateException possibleException = exception.get();
        if (possibleException != null) {
            throw possibleException;
        }
    }

    @Override
    public void moveLaserToPosition(int dacX, int dacY) {
        // Fire-and-forget: returns before the printer answers, and failures are only logged.
        getPrinter().sendCommand(createSetLaserMousePointer(dacX, dacY), (Consumer<Signal>)sig -> {
            if (!((OperationSuccessful)sig).getSuccess()) {
                log.error("Could not change laser position");
            }
        }, ex -> {
            log.error("Could not send laser position command", ex);
        });
    }

    @Override
    public MeasurementPoint[] createMeasurementGrid(int pointCountX, int pointCountY) {
        // Points are ordered row by row, from the top row (y = pointCountY - 1) down to y = 0, and
        // each row runs from x = 0 upward; calculateExpectedDac relies on this order.
        MeasurementPoint[] result = new MeasurementPoint[pointCountX * pointCountY];
        PrinterSpec.PrintCube printCubeMax = getPrinter().getSpec().getPrintCubeMaxDimensions();
        PrinterSpec.PrintCube printCubePref = getPrinter().getSpec().getPrintCubePreferredDimensions();

        // The border is half the difference between the maximum and preferred extent, so grid
        // points stay inside the preferred area.
        float borderX = (printCubeMax.getXLength() - printCubePref.getXLength()) / 2.0f;
        float borderY = (printCubeMax.getYLength() - printCubePref.getYLength()) / 2.0f;

        // Converts the border to DAC units over the full 8190 span. Example: max length 100 and
        // preferred length 80 give border 10, dacBorderX = round(10 * 8190 / 100) = 819 and
        // dacMaxCalibrationX = 3276.
        int dacBorderX = Math.round(borderX * (DAC_MAX * 2.0f) / printCubeMax.getXLength());
        int dacBorderY = Math.round(borderY * (DAC_MAX * 2.0f) / printCubeMax.getYLength());
        int dacMaxCalibrationX = DAC_MAX - dacBorderX;
        int dacMaxCalibrationY = DAC_MAX - dacBorderY;

        float totalExtentsX = printCubeMax.getXLength();
        float totalExtentsY = printCubeMax.getYLength();

        int resultIndex = 0;
        for (int y = pointCountY - 1; y >= 0; y--) {
            for (int x = 0; x < pointCountX; x++) {
                // With 3 points in X for that example, positions are -40, 0 and 40, and DAC values
                // are -3276, 0 and 3276, a step of 2 * 3276 / 2. The DAC step uses integer
                // division, so a count of 1 throws ArithmeticException.
                result[resultIndex++] = new MeasurementPoint(
                        Math.round(
                                totalExtentsX / -2.0f + borderX + x * (totalExtentsX - 2.0f * borderX) / (pointCountX - 1)
                        ),
                        Math.round(
                                totalExtentsY / -2.0f + borderY + y * (totalExtentsY - 2.0f * borderY) / (pointCountY - 1)
                        ),
                        DAC_MIN + dacBorderX + x * (2 * dacMaxCalibrationX / (pointCountX - 1)),
                        DAC_MIN + dacBorderY + y * (2 * dacMaxCalibrationY / (pointCountY - 1))
                );
            }
        }
        return result;
    }

    @Override
    public Pair<Integer, Integer> calculateExpectedDac(int currentPoint, int pointCountX, int pointCountY) {
        PrinterSpec.PrintCube printCubeMax = getPrinter().getSpec().getPrintCubeMaxDimensions();
        PrinterSpec.PrintCube printCubePref = getPrinter().getSpec().getPrintCubePreferredDimensions();

        float borderX = (printCubeMax.getXLength() - printCubePref.getXLength()) / 2.0f;
        float borderY = (printCubeMax.getYLength() - printCubePref.getYLength()) / 2.0f;

        // Inverts the grid order of createMeasurementGrid. Example with a 3 by 3 grid: index 0
        // gives x = 0, y = 2, and index 4 gives x = 1, y = 1.
        int x = currentPoint % pointCountX;
        int y = (pointCountY - 1) - currentPoint / pointCountX;

        // Same border and step arithmetic as createMeasurementGrid, so the returned pair equals
        // the DAC values of the grid point at the same index.
        int dacBorderX = Math.round(borderX * (DAC_MAX * 2.0f) / printCubeMax.getXLength());
        int dacBorderY = Math.round(borderY * (DAC_MAX * 2.0f) / printCubeMax.getYLength());
        int dacMaxCalibrationX = DAC_MAX - dacBorderX;
        int dacMaxCalibrationY = DAC_MAX - dacBorderY;


        return new Pair<>(
                DAC_MIN + dacBorderX + x * (2 * dacMaxCalibrationX / (pointCountX - 1)),
                DAC_MIN + dacBorderY + y * (2 * dacMaxCalibrationY / (pointCountY - 1))
        );
    }

    @Override
    public void setDisconnectedCallback(Runnable callback) {
        this.disconnectedCallback = callback;
    }

    @Override
    public void enterCalibrationMode() {
        Semaphore semaphore = new Semaphore(0);
        AtomicReference<IllegalStateException> exception = new AtomicReference<>(null);
        // Calibration mode is entered by sending test pattern 0.
        getPrinter().sendCommand(createEnterCalibrationMode(), (Consumer<Signal>)sig -> {
            if (!((OperationSuccessful)sig).getSuccess()) {
                exception.set(new IllegalStateException("Could not enter calibration mode"));
            }
            semaphore.release();
        }, ex -> {
            exception.set(new IllegalStateException("Could not send enter calibration mode command"));
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for action to complete, cannot know if action will be successful", e);
        }
        IllegalStateException possibleException = exception.get();
        if (possibleException != null) {
            throw possibleException;
        }
    }

    /**
     * Fire-and-forget like moveLaserToPosition: there is no wait, and failures are only logged.
     */
    @Override
    public void exitCalibrationMode() {
        getPrinter().sendCommand(createExitCalibrationMode(), (Consumer<Signal>) sig -> {
            if (!((OperationSuccessful)sig).getSuccess()) {
                log.error("Could not exit calibration mode");
            }
        }, e -> {
            log.error("Error while sending exit calibration mode command", e);
        });
    }

    /**
     * The full symmetric DAC range on both axes, independent of the printer spec.
     */
    @Override
    public Pair<Integer, Integer> getCalibrationMinDac() {
        return new Pair<>(DAC_MIN, DAC_MIN);
    }

    @Override
    public Pair<Integer, Integer> getCalibrationMaxDac() {
        return new Pair<>(DAC_MAX, DAC_MAX);
    }

    /**
     * A rectangle centred on the origin with the preferred extent, the same area the measurement
     * grid spans.
     */
    @Override
    public Rectangle2D getCalibrationBounds() {
        PrinterSpec.PrintCube printCubePref = getPrinter().getSpec().getPrintCubePreferredDimensions();
        return new Rectangle2D(
                -printCubePref.getXLength() / 2.0,
                -printCubePref.getYLength() / 2.0,
                printCubePref.getXLength(),
                printCubePref.getYLength()
        );
    }

    /**
     * Called from the preparePlatforms callback after the platform moves; it returns at once and
     * only logs failures.
     */
    private void exitPowderPreparationMode() {
        getPrinter().sendCommand(getPrinter().getSpec().getCof().createExitPowderPreparationModeKit(), (Consumer<Signal>)signal -> {
            if (!((OperationSuccessful)signal).getSuccess()) {
                log.error("Could not exit powder preparation mode");
            }
        }, e -> log.error("Could not send exit powder preparation mode command", e));
    }

    private Command createExitCalibrationMode() {
        return getPrinter().getSpec().getCof().createComExitCalibrationMode();
    }

    /**
     * Factories of type CommObjectFactoryS1m7 build the command themselves; any other factory gets
     * a directly constructed SetLaserMousePointerS1.
     */
    private Command createSetLaserMousePointer(int dacX, int dacY) {
        CommObjectFactoryS1m5 cof = getPrinter().getSpec().getCof();
        if (cof instanceof CommObjectFactoryS1m7) {
            return ((CommObjectFactoryS1m7)cof).createSetLaserMousePointer(dacX, dacY, POINTER_INTENSITY);
        } else {
            return new SetLaserMousePointerS1(dacX, dacY, POINTER_INTENSITY);
        }
    }

    private Command createEnterCalibrationMode() {
        return createTestPattern(PATTERN_CALIBRATION);
    }

    private Command createTestPattern(int pattern) {
        return getPrinter().getSpec().getCof().createComTestPattern().setPatternID(pattern);
    }

    /**
     * Fetched on every call rather than cached, so each command goes to the printer the model
     * holds at that moment.
     */
    private ConnectedPrinterS1 getPrinter() {
        return printerModel.getConnectedPrinter();
    }
}
