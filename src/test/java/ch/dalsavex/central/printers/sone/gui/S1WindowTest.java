/*
 * Drives the S1 window of the running program against a SimulatedPrinter configured as model 7 and
 * plugged in from the start. Calibration is switched on in the public config before start. The
 * tests run by @Order, not by their order in the file: the live parameters test (5) runs before
 * the powder test (6). Each builds on the window, the placed cube, the job and the connection left
 * by the one before. Printer states such as an open door or a warning are set as standin.*
 * properties, applied by Fx.replug and cleared right after, so they last for one plug-in only.
 */
package ch.dalsavex.central.printers.sone.gui;

import static ch.dalsavex.central.testsupport.Fx.click;
import static ch.dalsavex.central.testsupport.Fx.labeled;
import static ch.dalsavex.central.testsupport.Fx.nodes;
import static ch.dalsavex.central.testsupport.Fx.onFx;
import static ch.dalsavex.central.testsupport.Fx.showing;
import static ch.dalsavex.central.testsupport.Fx.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.testsupport.Fx;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.printer.SimulatedPrinter;

/**
 * The S1 window of the running program, with the stand-in printer as an S1 model 7 connected at
 * start; the tests run in order, each on the window the one before left.
 */
@TestMethodOrder(OrderAnnotation.class)
class S1WindowTest {

    /**
     * Shared by all tests of the class; placeCube writes the cube STL here.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Set before startProgram, and with no standin.plugged, so the printer is connected when
        // the program starts.
        System.setProperty("standin.model", "7");
        System.setProperty("standin.timeScale", "20");
        // Saved before start, so the program starts with calibration on; the calibration wizard
        // test runs with this setting.
        ConfigManager.saveValueToPublicConfig("calibration.enabled", true);
        Fx.startProgram();
    }

    @Test
    @Order(1)
    void opensWhenAnS1IsConnectedAtStart() throws Exception {
        // Up to 30 s, since the window opens only once the connection at start is made.
        waitFor("the S1 window", () -> showing(TopPaneSone.class) && !ConnectionControl.getConnectedPrinters().isEmpty(), 30);
    }

    @Test
    @Order(2)
    void continueSlicesThePlateAndThePreviewShowsItsLayers() throws Exception {
        Fx.placeCube(dir);
        // With the default parameters the 10 mm cube gives 100 layers; the preview goes to layer
        // 50 and back to layer 1.
        Fx.sliceAndPreview(100, 50);
    }

    /** Call on the FX thread: the first field of the custom research parameters, the layer thickness. */
    static TextField layerThicknessField() {
        // Depends on the layout: the second child of the custom box is an HBox whose first child
        // is this field; moving the fields breaks this lookup.
        VBox custom = (VBox) nodes("#customparamBox").get(0);
        return (TextField) ((HBox) custom.getChildren().get(1)).getChildren().get(0);
    }

    @Test
    @Order(3)
    void customResearchParametersSliceAndAreKept() throws Exception {
        click("2. Parameters");
        waitFor("the custom option", () -> !nodes("#customRBtn").isEmpty(), 10);
        onFx(() -> {
            ((ToggleButton) nodes("#customRBtn").get(0)).fire();
            return null;
        });
        waitFor("the custom fields", () -> !nodes("#customparamBox").isEmpty(), 10);
        onFx(() -> {
            // With 200 the same cube gives 50 layers, as the wait below checks, instead of the 100
            // of the default.
            layerThicknessField().setText("200");
            return null;
        });
        click("Continue");
        waitFor("the preview of 50 layers", () -> labeled("Layer 1/50") != null, 30);
        // coming back keeps Custom chosen; choosing it again reads the values from disk
        click("2. Parameters");
        waitFor("the custom option", () -> !nodes("#customRBtn").isEmpty(), 10);
        assertTrue(onFx(() -> ((ToggleButton) nodes("#customRBtn").get(0)).isSelected()));
        // The field is cleared, then Custom is chosen again; the 200 that comes back can only have
        // come from disk.
        onFx(() -> {
            layerThicknessField().setText("");
            ((ToggleButton) nodes("#highQualityRBtn").get(0)).fire();
            ((ToggleButton) nodes("#customRBtn").get(0)).fire();
            return null;
        });
        assertEquals("200", onFx(() -> layerThicknessField().getText()));
        // High quality is left chosen so later tests slice with the preset.
        onFx(() -> {
            ((ToggleButton) nodes("#highQualityRBtn").get(0)).fire();
            return null;
        });
    }

    @Test
    @Order(4)
    void printUploadsAndStarts() throws Exception {
        Fx.printAndAbort();
    }

    @Test
    @Order(6)
    void powderStepsThePrintPlatformDownAndAppliesALayer() throws Exception {
        click("3. Powder");
        // After the print was aborted, the powder tab first waits for the printer to go idle; its
        // label must be gone.
        waitFor("powder preparation", () -> SimulatedPrinter.pluggedIn() != null && labeled("Waiting on S1 to go idle") == null, 20);
        int start = SimulatedPrinter.pluggedIn().printPlatformPosition();
        onFx(() -> {
            // The step button is found by its tooltip, since it shows no text.
            nodes(".button").stream().map(n -> (Button) n)
                    .filter(b -> b.getTooltip() != null && b.getTooltip().getText().equals("move platform one step down"))
                    .findFirst().orElseThrow().fire();
            return null;
        });
        // One step down moves the position by 5000; Apply then lowers it 150 more, 5150 in all.
        waitFor("a step down", () -> SimulatedPrinter.pluggedIn().printPlatformPosition() == start - 5000, 10);
        click("Apply");
        waitFor("a layer applied", () -> SimulatedPrinter.pluggedIn().printPlatformPosition() == start - 5150, 10);
    }

    static void pressF2() throws Exception {
        onFx(() -> {
            // F2 is fired at the root of the main stage, where the program's shortcuts receive it.
            MainPane.getDefault().getPrimaryStage().getScene().getRoot().fireEvent(
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F2, false, false, false, false));
            return null;
        });
    }

    @Test
    @Order(5)
    void liveParametersComeWithF2AndAskAbove150Degrees() throws Exception {
        waitFor("the live parameters button", () -> labeled("Parameters") != null, 10);
        pressF2();
        // F2 toggles the Parameters button, so the second press brings it back for the dialog.
        waitFor("the button hidden by F2", () -> labeled("Parameters") == null, 10);
        pressF2();
        // 160 is above 150, so sending asks a confirmation whose text contains "150".
        Fx.sendLiveParameters("Send parameters to your S1", 160, "150");
    }

    @Test
    @Order(7)
    void anOpenDoorSwitchesToThePrintTab() throws Exception {
        click("3. Powder");
        waitFor("the powder tab", () -> showing(PowderPaneS1.class), 10);
        // The door flag takes effect only at the replug; the program must then leave the Powder
        // tab for the Print tab by itself.
        System.setProperty("standin.doorOpen", "true");
        Fx.replug();
        System.clearProperty("standin.doorOpen");
        waitFor("the print tab", () -> showing(PrintPaneS1.class) && !showing(PowderPaneS1.class), 20);
    }

    @Test
    @Order(8)
    void theNotCalibratedWarningLeadsToTheCalibrationWizard() throws Exception {
        // Warning 99 on the next plug-in brings the dialog that the printer is not yet calibrated;
        // its OK opens the wizard.
        System.setProperty("standin.warnings", "99");
        Fx.replug();
        System.clearProperty("standin.warnings");
        Fx.confirmDialog("not yet calibrated");
        waitFor("the calibration wizard", () -> labeled("Calibration Wizard") != null, 20);
        // The wizard page offers the calibration card as a PDF.
        assertTrue(onFx(() -> labeled("Save calibration card (PDF)") != null));
    }

    @Test
    @Order(9)
    void liveParametersKeepTheTpeTemperatures() throws Exception {
        // Leaves TPE as the current material, so the live parameters take their values from it.
        Fx.switchToTpe();
        click("4. Print");
        click("Parameters");
        // The first slider is the surface heat-up target; TPE sets it to 90.
        waitFor("the live parameters", () -> labeled("Send parameters to your S1") != null, 10);
        // the surface heat-up target of TPE
        assertEquals(90, onFx(() -> ((Slider) nodes(".slider").get(0)).getValue()), 1e-9);
    }
}
