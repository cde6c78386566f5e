/*
 * Shows error and warning dialogs over a wizard and logs each one, dimming the wizard through the
 * controller's counted overlay while a dialog is up. Errors take a non-blocking path that posts
 * the dialog to the JavaFX thread, so they can be raised from any thread. Warnings take a blocking
 * path that must already run on the JavaFX thread and returns the chosen button. Both paths show
 * the overlay before the dialog opens and hide it again from the dialog's close-request handler.
 */
package ch.dalsavex.central.tools.gui.wizard;

import com.sun.javafx.tk.Toolkit;

import java.util.Optional;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardAlertHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final WizardController wizardController;

    WizardAlertHandler(final WizardController wizardController) {
        this.wizardController = wizardController;
    }

    /**
     * The exception is attached to the log entry. When exitAfterAlert is set, the JavaFX platform
     * exits only once the user closes the dialog.
     */
    public void showAndLogError(final int errorNr,
                                @NonNull final String message, @NonNull final Exception exception,
                                final boolean exitAfterAlert) {
        log.error("Showing error #{} ({})", errorNr, message, exception);
        displayAlert(Alert.AlertType.ERROR, "Fatal error " + errorNr, message, (event) -> {
            if (exitAfterAlert) {
                Platform.exit();
            }
        });
    }

    /**
     * The given button types replace the default buttons only when at least one is passed. The
     * returned Optional carries the button the user pressed.
     */
    public Optional<ButtonType> showAndLogWarningBlocking(final int warningNr, final String message, final ButtonType... buttonTypes) {
        log.warn("Showing warning #{} ({})", warningNr, message);
        return displayAlertWithResult(Alert.AlertType.WARNING, "Warning " + warningNr, message,null,buttonTypes);
    }

    private void displayAlert(final Alert.AlertType type, final String headerText, final String contentText, final EventHandler<DialogEvent> closeCallback) {
        // The work is deferred to the JavaFX thread, so this method returns at once and the dialog
        // appears later. show() does not wait for the user.
        Platform.runLater(() -> {
            wizardController.showOverlay();

            final Alert alert = new Alert(type);
            alert.setHeaderText(headerText);
            alert.setContentText(contentText);
            alert.setOnCloseRequest((e) -> {
                wizardController.hideOverlay();
                if (closeCallback != null) {
                    closeCallback.handle(e);
                }
            });
            alert.show();
        });
    }

    private Optional<ButtonType> displayAlertWithResult(final Alert.AlertType type, final String headerText,
                                                        final String contentText, final EventHandler<DialogEvent> closeCallback, final ButtonType... buttonTypes) {
        // Throws IllegalStateException when called off the JavaFX thread, because showAndWait runs
        // a nested event loop on that thread.
        Toolkit.getToolkit().checkFxUserThread();
        wizardController.showOverlay();
        final Alert alert = new Alert(type);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        // Without this check, an empty varargs array would clear the default OK button and leave
        // the dialog with no buttons.
        if (buttonTypes != null && buttonTypes.length > 0) {
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(buttonTypes);
        }
        alert.setOnCloseRequest((e) -> {
            wizardController.hideOverlay();
            if (closeCallback != null) {
                closeCallback.handle(e);
            }
        });
        return alert.showAndWait();
    }
}
