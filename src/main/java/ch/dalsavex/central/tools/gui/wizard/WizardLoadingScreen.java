/*
 * Shows and hides the wizard's loading indicator from any thread. On the JavaFX thread the
 * controller call runs directly; from any other thread it is posted there.
 */
package ch.dalsavex.central.tools.gui.wizard;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardLoadingScreen {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final WizardController wizardController;

    WizardLoadingScreen(final WizardController wizardController) {
        this.wizardController = wizardController;
    }

    /**
     * Each call should be paired with hideLoadingScreen, because the controller counts calls and
     * hides the indicator only when the count returns to zero.
     */
    public void displayLoadingScreen() {
        if (Platform.isFxApplicationThread()) {
            wizardController.showLoadingImage();
        } else {
            Platform.runLater(wizardController::showLoadingImage);
        }
    }

    public void hideLoadingScreen() {
        if (Platform.isFxApplicationThread()) {
            wizardController.hideLoadingImage();
        } else {
            Platform.runLater(wizardController::hideLoadingImage);
        }
    }
}
