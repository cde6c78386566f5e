/*
 * Runs the step that lowers the printer platforms, showing a loading screen while the work runs
 * off the UI thread. It flashes the button red when lowering fails. setModel and setLoadingScreen
 * must be called before the button can fire lowerBeds.
 */
package ch.dalsavex.central.tools.calibration;

import ch.dalsavex.central.tools.gui.wizard.ButtonFlasher;
import ch.dalsavex.central.tools.gui.wizard.WizardLoadingScreen;
import ch.dalsavex.central.tools.gui.wizard.WizardStepController;

import java.util.concurrent.CompletableFuture;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationCardStepController implements WizardStepController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private CalibrationModel model;

    private WizardLoadingScreen loadingScreen;

    @FXML
    private Button lowerBedsButton;

    void setModel(CalibrationModel model) {
        this.model = model;
    }

    void setLoadingScreen(WizardLoadingScreen loadingScreen) {
        this.loadingScreen = loadingScreen;
    }

    @FXML
    public void lowerBeds(ActionEvent e) {
        loadingScreen.displayLoadingScreen();

        // runAsync with no executor runs preparePlatforms on the common fork-join pool.
        // whenComplete runs after both success and failure, so the loading screen is hidden either
        // way and only a failure flashes the button.
        CompletableFuture.runAsync(() -> model.getCalibrationControl().preparePlatforms())
                .whenComplete((result, throwable) -> {
                    if (throwable != null) {
                        log.error("Error while lowering platforms", throwable);
                        new ButtonFlasher().flashButtonRed(lowerBedsButton);
                    }
                    loadingScreen.hideLoadingScreen();
                });
    }
}
