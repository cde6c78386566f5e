/*
 * Drives the Kit window of the running program against a SimulatedPrinter configured as model 4
 * and not plugged in at start. The tests run in @Order and build on each other: the first plugs
 * the printer in, later ones reuse the window, the placed cube, the sliced job and the connected
 * printer. Run alone or out of order, most of them fail. Each step goes through the Fx helpers,
 * which click on the JavaFX thread and poll until a condition holds or time runs out. The
 * simulated printer reads the standin.* system properties, so a test sets them just before a
 * replug and clears them right after.
 */
package ch.dalsavex.central.printers.kit.gui;

import static ch.dalsavex.central.testsupport.Fx.click;
import static ch.dalsavex.central.testsupport.Fx.confirmDialog;
import static ch.dalsavex.central.testsupport.Fx.labeled;
import static ch.dalsavex.central.testsupport.Fx.nodes;
import static ch.dalsavex.central.testsupport.Fx.onFx;
import static ch.dalsavex.central.testsupport.Fx.showing;
import static ch.dalsavex.central.testsupport.Fx.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.printers.kit.config.presets.KitExpertConfig;
import ch.dalsavex.central.printers.kit.config.presets.KitTPE_Z100;
import ch.dalsavex.central.testsupport.Fx;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.kit.commands.RequestLiveParameters1;
import ch.dalsavex.comm.kit.signals.LiveParameters1Kit;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.printer.SimulatedPrinter;

/**
 * The Kit window of the running program, with the stand-in printer as a Kit model 4; the tests run
 * in order, each on the window the one before left.
 */
@TestMethodOrder(OrderAnnotation.class)
class KitWindowTest {

    /**
     * Static, so JUnit gives all tests of the class one folder; it holds the cube STL and the
     * newer-version config file.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Set before startProgram so the program's first printer check already sees these values.
        System.setProperty("standin.model", "4");
        System.setProperty("standin.timeScale", "20");
        // No printer at start, so the first test can see the window without one.
        System.setProperty("standin.plugged", "false");
        Fx.startProgram();
    }

    @Test
    @Order(1)
    void opensFromTheOverviewWithItsUsbOverlayAndWhenAKitConnects() throws Exception {
        click("Dalsavex Kit");
        waitFor("the Kit window", () -> showing(TopPaneKit.class), 10);
        // Without a connected printer, the Print tab is covered by the USB overlay.
        click("4. Print");
        waitFor("the USB overlay", () -> showing(ConnnectUsbPaneKit.class), 10);

        // Back to the overview first, so plugging in must open the Kit window by itself.
        click("Overview");
        waitFor("the overview", () -> !showing(TopPaneKit.class), 10);
        // Cleared before plugIn, which reads the properties as they are now; left set, it would
        // keep the printer unplugged.
        System.clearProperty("standin.plugged");
        SimulatedPrinter.plugIn();
        // Needs both the Kit window and a registered connection, since the window alone was
        // already shown before.
        waitFor("the Kit window of the connected Kit", () -> showing(TopPaneKit.class) && !ConnectionControl.getConnectedPrinters().isEmpty(), 20);
        waitFor("the USB overlay gone", () -> !showing(ConnnectUsbPaneKit.class), 10);
    }

    @Test
    @Order(2)
    void customParametersAreValidatedAndKeptAndAnEmptyPlateAsksForAModel() throws Exception {
        // saved by an earlier start with 0 perimeters
        new KitExpertConfig(100, 0, 200, 100, 200).saveToXML();
        // The saved config above holds 0 perimeters, which the custom fields must load.
        click("2. Parameters");
        waitFor("the custom option", () -> !nodes("#customRBtn").isEmpty(), 10);
        onFx(() -> {
            ((ToggleButton) nodes("#customRBtn").get(0)).fire();
            return null;
        });
        waitFor("the custom fields", () -> !nodes("#layerHeightTxt").isEmpty(), 10);
        // Before any edit, the field shows the value from the saved file.
        assertEquals("200", onFx(() -> ((TextField) nodes("#perimeterOffsetTxt").get(0)).getText()));
        // Two non-numbers, a valid count and a zero; the asserts below show the zero is also
        // rejected, since the infill field falls back to 200.
        onFx(() -> {
            ((TextField) nodes("#layerHeightTxt").get(0)).setText("abc");
            ((TextField) nodes("#perimeterOffsetTxt").get(0)).setText("abc");
            ((TextField) nodes("#perimeterTxt").get(0)).setText("3");
            ((TextField) nodes("#infillSpacingTxt").get(0)).setText("0");
            return null;
        });
        click("Continue");
        // The plate is still empty, so Continue stops with this dialog; its OK is pressed.
        confirmDialog("Please add a 3D model");
        // invalid values fall back to the saved ones, the valid count is kept for the next start
        assertEquals("100", onFx(() -> ((TextField) nodes("#layerHeightTxt").get(0)).getText()));
        assertEquals("200", onFx(() -> ((TextField) nodes("#perimeterOffsetTxt").get(0)).getText()));
        assertEquals("200", onFx(() -> ((TextField) nodes("#infillSpacingTxt").get(0)).getText()));
        // The valid count 3 was written to disk, so the loaded config has three boundary offsets.
        assertEquals(3, KitExpertConfig.loadFromXML().getBoundaryStrategy().getBoundaryOffsets().length);
        // a file saved by a newer version is not read, and is left for that version
        File newer = new File(dir, "newer.xml");
        Files.writeString(newer.toPath(), "<config version=\"3\"/>");
        // A version 3 file is not read (null) and, as the next line checks, not deleted either.
        assertNull(KitExpertConfig.loadFromXML(newer));
        assertTrue(newer.exists());
    }

    @Test
    @Order(3)
    void continueSlicesThePlateAndPowderMovesThePlatform() throws Exception {
        // The cube from here stays on the plate for the later slicing and printing tests.
        Fx.placeCube(dir);
        click("2. Parameters");
        // coming back keeps Custom chosen
        assertTrue(onFx(() -> ((ToggleButton) nodes("#customRBtn").get(0)).isSelected()));
        // High quality replaces Custom, so this slice does not use the edited values.
        onFx(() -> {
            ((ToggleButton) nodes("#highQualityRBtn").get(0)).fire();
            return null;
        });
        click("Continue");
        // Up to 30 s, since slicing runs before the Powder tab appears.
        waitFor("the sliced job and the powder tab", () -> CurrentPrintJobKit.getCurrentPreparingPrintJob() != null && showing(PowderPaneKit.class), 30);

        // A lowered platform reads as a smaller position than this one.
        int before = SimulatedPrinter.pluggedIn().printPlatformPosition();
        click("Apply");
        waitFor("the platform lowered", () -> SimulatedPrinter.pluggedIn().printPlatformPosition() < before, 10);
    }

    @Test
    @Order(4)
    void thePreviewShowsEachLayer() throws Exception {
        // The 10 mm cube gives 100 layers; the preview goes to layer 40 and back to layer 1.
        Fx.sliceAndPreview(100, 40);
    }

    @Test
    @Order(5)
    void printUploadsStartsAndAborts() throws Exception {
        Fx.printAndAbort();
    }

    @Test
    @Order(6)
    void liveParametersAreReadChangedAndSent() throws Exception {
        // above 150 °C the heat-up target needs a confirmation
        Fx.sendLiveParameters("Send parameters to Dalsavex Kit", 155, "The powder might melt");
        // The first connected printer, taken on the FX thread like the other ConnectionControl
        // reads.
        ConnectedPrinter printer = onFx(() -> ConnectionControl.getConnectedPrinters().get(0));
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // Both the reply and the failure complete the same future, so a failure shows up as a
        // failed cast below instead of a 10 s timeout.
        printer.sendCommand(new RequestLiveParameters1(), answer::complete, answer::complete);
        // Reads back the 155 sent through the dialog, so the value really reached the printer.
        assertEquals(155, ((LiveParameters1Kit) answer.get(10, TimeUnit.SECONDS)).getSurfaceWarmupTarget(), 1e-9);
    }

    @Test
    @Order(7)
    void calibrateShowsATestPatternAndClosingLeavesCalibration() throws Exception {
        click("Calibrate");
        click("Show on Kit");
        waitFor("calibration mode", () -> labeled("Calibration") != null, 10);
        click("Close");
        // Closing the test pattern must bring the printer back to Idle.
        waitFor("idle again", () -> labeled("Idle") != null, 10);
    }

    @Test
    @Order(8)
    void raisedErrorsAndWarningsAreListed() throws Exception {
        // Read by the simulated printer at the replug; cleared right after so later plug-ins come
        // without them.
        System.setProperty("standin.errors", "61");
        System.setProperty("standin.warnings", "7");
        Fx.replug();
        System.clearProperty("standin.errors");
        System.clearProperty("standin.warnings");
        click("Errors or warnings present");
        // One error (61) and one warning (7) give this count.
        waitFor("the list", () -> Fx.textShown("There are 1 errors and 1 warnings present"), 10);
    }

    @Test
    @Order(9)
    void switchingToTpeAsksTwiceAndSendsItsTemperatures() throws Exception {
        Fx.switchToTpe();
        // All three confirmations done, the current print config becomes the TPE preset.
        waitFor("the TPE config", () -> CurrentPrintJobKit.currentPrintConfigProperty().get() instanceof KitTPE_Z100, 10);
    }
}
