/*
 * Drives the program's USB and connection-control start-up against a simulated printer and checks
 * connection, status polling, commands, uploads, firmware and protocol handling, and shutdown. The
 * simulated printer is set up through standin.* system properties, which each test sets before
 * plugging it in and clears afterwards, so a property left set would change every later
 * connection. ConnectionControl's list of connected printers is read through onFx, and waitFor
 * polls it until a printer appears or leaves. All tests share one connection and the messages
 * list, and each starts from the printer the previous one left, so the Order values must stay in
 * sequence.
 */
package ch.dalsavex.central.core.connection;

import static ch.dalsavex.central.testsupport.Fx.onFx;
import static ch.dalsavex.central.testsupport.Fx.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.build.processor.BuildProcessingTest;
import ch.dalsavex.central.comm.nio.host.usb.USBV_ShutdownAction;
import ch.dalsavex.central.comm.nio.host.usb.USBV_StartupAction;
import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.core.BuildProcessorFactory;
import ch.dalsavex.central.framework.GUIHandler;
import ch.dalsavex.central.printers.sone.ConnectedPrinterPropertyModelS1;
import ch.dalsavex.central.printers.sone.config.presets.S1PA12CB_Z100;
import ch.dalsavex.central.testsupport.Fx;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.ConnectedPrinter.TransferControl;
import ch.dalsavex.comm.ConnectedPrinter.TransferControl.TransferResult;
import ch.dalsavex.comm.FileType;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.kit.ConnectedPrinterKit;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.PrintJobS1;
import ch.dalsavex.comm.sone.commands.AbortPrintKit;
import ch.dalsavex.comm.sone.commands.RequestLampScalingParametersS1;
import ch.dalsavex.comm.sone.commands.RequestLiveParameters1;
import ch.dalsavex.comm.sone.commands.SetTargetTemperatures1Kit;
import ch.dalsavex.comm.sone.commands.StartRegularPrintKit;
import ch.dalsavex.comm.sone.commands.WarmUpModeKit;
import ch.dalsavex.comm.sone.signals.LiveParameters1Kit;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.printer.SimulatedPrinter;

/**
 * The program's USB and connection start-up with the stand-in printer on the bus; the tests run in
 * order, each with the printer the one before left connected.
 */
@TestMethodOrder(OrderAnnotation.class)
class PrinterConnectionTest {

    /**
     * JUnit creates one directory for the whole class because the field is static; test 5 writes
     * its calibration file here.
     */
    @TempDir
    static File dir;
    /** What the connectors told the user. */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * The order matters: the properties come before plugIn so the first connection already has
     * model 7 and the raised codes, and connection control starts after the USB layer it relies
     * on. The handler sends error and info texts to messages, and it drops confirmation requests
     * without running either answer.
     */
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("standin.model", "7");
        // Test 2 waits for exactly these codes, 61 and 7, to reach the property model, then clears
        // both properties.
        System.setProperty("standin.errors", "61");
        System.setProperty("standin.warnings", "7");
        System.setProperty("standin.timeScale", "10");
        // The device is on the bus before the USB start-up runs, so the start-up itself finds it
        // and test 1 needs no replug.
        SimulatedPrinter.plugIn();
        Fx.start();
        new USBV_StartupAction().startUpAction();
        new ConnectionControlStartup().startUpAction();
        // Start and stop both report success, so connection control can go on without a real
        // window.
        ConnectionControl.setGUIHandler(new GUIHandler() {
            public boolean startGUI() {
                return true;
            }

            public boolean stopGUI() {
                return true;
            }

            public void showAndLogError(int errorCode, String message, Exception exception, boolean fatal) {
                messages.add(message);
            }

            public void showAndLogInfo(String message) {
                messages.add(message);
            }

            public void showAndLogConfirmation(String question, Runnable ifYes, Runnable ifNo, Semaphore lock) {
            }
        });
    }

    /**
     * This takes the first printer in the list and assumes only one is connected. It waits with a
     * limit of 20 because the connection is made asynchronously after plug-in.
     */
    static ConnectedPrinter connectedPrinter() throws Exception {
        waitFor("a connected printer", () -> !ConnectionControl.getConnectedPrinters().isEmpty(), 20);
        return onFx(() -> ConnectionControl.getConnectedPrinters().get(0));
    }

    /** The answer to a command, or the transmission error. */
    static Object send(ConnectedPrinter printer, Command command) throws Exception {
        // The answer callback and the error callback both complete the same future, so the result
        // is either the answer signal or the TransmitionException, and callers cast it to the type
        // they expect.
        CompletableFuture<Object> answer = new CompletableFuture<>();
        printer.sendCommand(command, answer::complete, answer::complete);
        // This throws a TimeoutException after 10 seconds if neither callback runs.
        return answer.get(10, TimeUnit.SECONDS);
    }

    /**
     * This swaps the connected printer for a fresh one of the given model. Any other standin.*
     * properties the caller set before the call still apply to the new plug-in.
     */
    static void replug(String model) throws Exception {
        // This is null when no printer is connected, as after tests 6 and 8, and then the removal
        // step is skipped.
        ConnectedPrinter old = onFx(() -> ConnectionControl.getConnectedPrinters().isEmpty() ? null : ConnectionControl.getConnectedPrinters().get(0));
        SimulatedPrinter.unplug();
        if (old != null) {
            // the next transfer finds the cable pulled and disconnects
            send(old, new RequestLiveParameters1());
            // The new printer is plugged in only after the old one has left the list, so
            // connectedPrinter cannot return the old connection.
            waitFor("the printer removed", () -> ConnectionControl.getConnectedPrinters().isEmpty(), 10);
        }
        // The model is set after the removal and before plugIn, so only the new connection sees
        // it.
        System.setProperty("standin.model", model);
        SimulatedPrinter.plugIn();
    }

    @Test
    @Order(1)
    void anS1ConnectsAtStart() throws Exception {
        ConnectedPrinter printer = connectedPrinter();
        // Model 7 gets the S1 connection class; test 6 shows model 4 getting the kit class.
        assertTrue(printer instanceof ConnectedPrinterS1);
        assertEquals(7, printer.getSpec().getModelNumber());
    }

    @Test
    @Order(2)
    void pollingFetchesTheRaisedErrorAndWarning() throws Exception {
        ConnectedPrinterS1 printer = (ConnectedPrinterS1) connectedPrinter();
        // The model is created and bound to the printer on the FX thread; waitFor then reads its
        // properties until they match.
        ConnectedPrinterPropertyModelS1 model = onFx(ConnectedPrinterPropertyModelS1::new);
        onFx(() -> {
            model.managePrinter(printer);
            return null;
        });
        // Every condition must hold in the same poll: general state 2, which the description calls
        // the error state, a 25 °C chamber, and both raised codes.
        waitFor("the error state, 25 °C, the error and warning codes", () -> model.generalPrinterStateProperty().get() == 2
                && model.chamberTemperatureProperty().get() == 25 && model.getErrors().contains(61) && model.getWarnings().contains(7), 10);
        // The codes are cleared and the printer replugged so that test 3 starts with a model 7
        // that has no raised error or warning.
        System.clearProperty("standin.errors");
        System.clearProperty("standin.warnings");
        replug("7");
    }

    @Test
    @Order(3)
    void commandsGetTheirAnswersAndPollingFollowsTheHeating() throws Exception {
        ConnectedPrinterS1 printer = (ConnectedPrinterS1) connectedPrinter();
        ConnectedPrinterPropertyModelS1 model = onFx(ConnectedPrinterPropertyModelS1::new);
        onFx(() -> {
            model.managePrinter(printer);
            model.pollWarmupCountdown(true);
            return null;
        });
        // The four targets are 160, 130, 175 and 135. The live parameters read back three of them,
        // surface warm-up 160, chamber warm-up 130 and chamber print 135, each with a tolerance of
        // 1e-9.
        Object answer = send(printer, new SetTargetTemperatures1Kit().setTargets(160, 130, 175, 135));
        assertTrue(((OperationSuccessful) answer).getSuccess());
        LiveParameters1Kit live = (LiveParameters1Kit) send(printer, new RequestLiveParameters1());
        assertEquals(160, live.getSurfaceWarmupTarget(), 1e-9);
        assertEquals(130, live.getChamberWarmupTarget(), 1e-9);
        assertEquals(135, live.getChamberPrintTarget(), 1e-9);

        // The same command object is sent twice, first to turn warm-up on and at the end to turn
        // it off, so that test 4 does not start on a heating printer; the second answer is not
        // checked.
        WarmUpModeKit warmUp = new WarmUpModeKit();
        warmUp.setWarmupMode(true);
        assertTrue(((OperationSuccessful) send(printer, warmUp)).getSuccess());
        // This expects state 5, which the description calls heating up, and a surface temperature
        // above 30, and it relies on the warm-up polling enabled above.
        waitFor("heating up", () -> model.generalPrinterStateProperty().get() == 5 && model.surfaceTemperatureProperty().get() > 30, 10);
        warmUp.setWarmupMode(false);
        send(printer, warmUp);
    }

    @Test
    @Order(4)
    void printJobIsSentAndPrintedAndAnAbortedUploadStops() throws Exception {
        ConnectedPrinterS1 printer = (ConnectedPrinterS1) connectedPrinter();
        // The job holds one box processed by the default build processor with the S1PA12CB_Z100
        // preset, and both uploads below send this same job.
        PrintJobS1 job = new PrintJobS1();
        job.setBuild(new BuildProcessorFactory().createDefaultInstance()
                .process(List.of(BuildProcessingTest.box(0, 0, 10, 10, 10)), new S1PA12CB_Z100()));

        // Because the control is cancelled before the upload starts, the transfer must end as
        // HOST_ABORTED and not as SUCCESS.
        TransferControl aborted = printer.createTransferControl();
        aborted.cancelTransfer();
        onFx(() -> {
            // The upload is started on the FX thread, and any error code goes into messages with
            // an "upload error" prefix.
            printer.sendPrintJob(job, aborted, ex -> messages.add("upload error " + ex.getErrorCode()));
            return null;
        });
        waitFor("the aborted upload", aborted::isCompleted, 20);
        assertEquals(TransferResult.HOST_ABORTED, aborted.getTransferResult());

        // A new TransferControl is needed because the cancelled one has already completed.
        TransferControl upload = printer.createTransferControl();
        onFx(() -> {
            printer.sendPrintJob(job, upload, ex -> messages.add("upload error " + ex.getErrorCode()));
            return null;
        });
        waitFor("the upload", upload::isCompleted, 20);
        assertEquals(TransferResult.SUCCESS, upload.getTransferResult());
        // A finished upload reports progress 1.0, within 1e-9.
        assertEquals(1.0, upload.getProgress(), 1e-9);

        // This model is bound only after the upload and polls print progress.
        ConnectedPrinterPropertyModelS1 model = onFx(ConnectedPrinterPropertyModelS1::new);
        onFx(() -> {
            model.managePrinter(printer);
            model.pollProgress(true);
            return null;
        });
        // The print is left running at the end of this test; test 5 aborts it first.
        assertTrue(((OperationSuccessful) send(printer, new StartRegularPrintKit())).getSuccess());
        // This waits for state 8, described as printing, and a current layer above 0.
        waitFor("printing layer by layer", () -> model.generalPrinterStateProperty().get() == 8 && model.printCurrentLayerProperty().get() > 0, 20);
    }

    @Test
    @Order(5)
    void calibrationFileIsSent() throws Exception {
        ConnectedPrinter printer = connectedPrinter();
        // not while it prints
        assertTrue(((OperationSuccessful) send(printer, new AbortPrintKit())).getSuccess());
        File calibration = new File(dir, "calibration.bin");
        // The file is 2000 zero bytes, and the test checks only the transfer result, not the
        // content. Unlike sendPrintJob, sendFile is called here from the test thread.
        Files.write(calibration.toPath(), new byte[2000]);
        TransferControl upload = printer.createTransferControl();
        printer.sendFile(calibration, FileType.CALIBRATION_FILE, upload, ex -> messages.add("upload error " + ex.getErrorCode()));
        waitFor("the calibration upload", upload::isCompleted, 20);
        assertEquals(TransferResult.SUCCESS, upload.getTransferResult());
    }

    @Test
    @Order(6)
    void aKitConnectsAfterReplugAndRefusesAnS1Command() throws Exception {
        // Model 4 connects as a ConnectedPrinterKit, and it answers the kit's own
        // RequestLiveParameters1 with the kit's LiveParameters1Kit.
        replug("4");
        ConnectedPrinter printer = connectedPrinter();
        assertTrue(printer instanceof ConnectedPrinterKit);
        assertTrue(send(printer, new ch.dalsavex.comm.kit.commands.RequestLiveParameters1()) instanceof ch.dalsavex.comm.kit.signals.LiveParameters1Kit);

        // Sending the S1 lamp-scaling request to the kit returns error code 74, and the printer
        // then leaves the list, so test 7's replug finds nothing to remove.
        Object answer = send(printer, new RequestLampScalingParametersS1());
        assertEquals(74, ((TransmitionException) answer).getErrorCode());
        waitFor("the printer removed", () -> ConnectionControl.getConnectedPrinters().isEmpty(), 10);
    }

    @Test
    @Order(7)
    void outdatedFirmwareIsFlashedThroughRecoveryModeAndThePrinterConnects() throws Exception {
        // The list is cleared so that the count below covers only this replug.
        messages.clear();
        // The firmware property is cleared right after the plug-in, so later plug-ins report
        // normal firmware.
        System.setProperty("standin.firmware", "10");
        replug("7");
        System.clearProperty("standin.firmware");
        ConnectedPrinter printer = connectedPrinter();
        assertEquals(7, printer.getSpec().getModelNumber());
        // the recovery boot loader first, then, identified by its chip id, the model's firmware
        assertEquals(2, messages.stream().filter(m -> m.contains("firmware has been successfully updated")).count(), messages.toString());
    }

    @Test
    @Order(8)
    void aNewerProtocolAsksForASoftwareUpdate() throws Exception {
        messages.clear();
        // With protocol 9 the printer is never added to the list; only the update message appears,
        // and later tests see an empty list.
        System.setProperty("standin.protocol", "9");
        replug("7");
        System.clearProperty("standin.protocol");
        waitFor("the update message", () -> messages.stream().anyMatch(m -> m.contains("software update is needed")), 20);
        assertTrue(onFx(() -> ConnectionControl.getConnectedPrinters().isEmpty()));
    }

    @Test
    @Order(9)
    void platformHeightsArePolledOnModel8() throws Exception {
        // The list is empty after test 8, so replug skips the removal step and only plugs in model
        // 8.
        replug("8");
        ConnectedPrinterS1 printer = (ConnectedPrinterS1) connectedPrinter();
        ConnectedPrinterPropertyModelS1 model = onFx(ConnectedPrinterPropertyModelS1::new);
        onFx(() -> {
            model.managePrinter(printer);
            model.pollPlatformHeights(true);
            return null;
        });
        // All three conditions must hold together: a known position, a maximum of 130000 and a
        // current position of 130000.
        waitFor("the platform positions", () -> model.getPrinterPlatformProperties().isPlatformPositionKnown()
                && model.getPrinterPlatformProperties().getPlatformPositionMax() == 130000
                && model.getPrinterPlatformProperties().getPlatformPosition() == 130000, 10);
    }

    @Test
    @Order(10)
    void exitDisconnectsThePrinter() throws Exception {
        replug("7");
        ConnectedPrinter printer = connectedPrinter();
        // Shutdown runs in the reverse order of start-up, connection control before the USB layer,
        // and the printer must report disconnected right after.
        new ConnectionControlExit().exitAction();
        new USBV_ShutdownAction().exitAction();
        assertFalse(printer.isConnected());
        // the interface is released: the printer can be claimed again
        Thread.sleep(500);
        assertTrue(SimulatedPrinter.pluggedIn().claim());
    }
}
