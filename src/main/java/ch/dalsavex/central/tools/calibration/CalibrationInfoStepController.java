/*
 * Lets the user save a bundled PDF calibration card to a chosen file and open a web form in the
 * system browser. The save handler builds a file chooser, shows it over the step's window, copies
 * the classpath resource to the picked file, and reports any IOException through the alert
 * handler. The alert handler must therefore be set before a save can fail.
 */
package ch.dalsavex.central.tools.calibration;

import ch.dalsavex.central.tools.gui.wizard.WizardAlertHandler;
import ch.dalsavex.central.tools.gui.wizard.WizardStepController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationInfoStepController implements WizardStepController {

    /**
     * The leading slash makes getResourceAsStream resolve this path from the classpath root, not
     * from this class's package.
     */
    private static final String FILE_NAME = "/calibration-wizard/Dalsavex_CalibrationCard.pdf";

    private static final int ERROR_SAVE_FAILED = 102;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private WizardAlertHandler alertHandler;

    /**
     * Used only to reach the window that owns the save dialog.
     */
    @FXML
    private Node stepRoot;

    /**
     * showSaveDialog blocks until the user picks a file or cancels.
     */
    @FXML
    public void saveCalibrationCard(ActionEvent e) {
        // A null target means the dialog was cancelled, so nothing is written.
        File targetPath = createSaveDialog().showSaveDialog(stepRoot.getScene().getWindow());
        if (targetPath != null) {
            // The PDF is copied from the classpath resource to the chosen file, replacing any file
            // already there.
            try {
                FileUtils.copyInputStreamToFile(
                        getClass().getResourceAsStream(FILE_NAME),
                        targetPath
                );
                log.info("Wrote calibration card file to {}", targetPath);
            } catch (IOException ex) {
                alertHandler.showAndLogError(ERROR_SAVE_FAILED, "Unable to save calibration card file", ex, false);
            }
        }
    }

    /**
     * Called by whoever builds the step, before the user can press save.
     */
    void setAlertHandler(WizardAlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    private FileChooser createSaveDialog() {
        FileChooser dialog = new FileChooser();
        dialog.setTitle("Save calibration card");
        // This name is only a suggestion that the user can change.
        dialog.setInitialFileName("Vendor_CalibrationCard.pdf");
        return dialog;
    }

    @FXML
    public void openBuyCardLink(ActionEvent actionEvent) {
        // If the browser cannot be opened, this is only logged and the user sees no alert.
        try {
            Desktop.getDesktop().browse(new URI("http://vendor.example/about/contact/form"));
        } catch (IOException | URISyntaxException e) {
            log.warn("Could not open buy Calibration Card link.");
        }
    }
}
