/*
 * Builds a maximised window from the Wizard.fxml layout and hands the given steps to that layout's
 * controller. Show, close and step navigation are thin delegations to the controller. The alert
 * and loading helpers it creates share the same controller, so their overlays appear in this
 * window.
 */
package ch.dalsavex.central.tools.gui.wizard;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.NonNull;

public class Wizard {
    private final Stage stage;
    private final WizardController controller;

    public Wizard(
                  @NonNull final String wizardTitle,
                  @NonNull final String flowTitle,
                  @NonNull final WizardEntry... entries) {

        // At least one step is required so the controller can make index 0 active; with none the
        // active index would stay at -1.
        if (entries.length == 0) {
            throw new IllegalArgumentException("Expected at least one entry but got none");
        }

        // The layout is looked up on the class path from its root, not from this package. A load
        // failure is rethrown unchecked, so callers need not handle IOException.
        final FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("wizard/Wizard.fxml"));
        Parent rootPane;
        try {
            rootPane = loader.load();
        } catch (final IOException e) {
            throw new IllegalStateException("Unable to instantiate FXML components", e);
        }

        controller = loader.getController();

        stage = new Stage();
        stage.setMaximized(true);
        stage.setTitle(wizardTitle);
        stage.setScene(new Scene(rootPane));

        // The controller keeps this back reference so that moving past the last step can close
        // this window.
        controller.setWizard(this);
        controller.setTitle(wizardTitle);
        controller.setFlowTitle(flowTitle);
        controller.addEntries(entries);

        // Closing the window from its frame runs the active step's onExit, the same hook that
        // Finish triggers.
        stage.setOnCloseRequest(e -> controller.handleClose());
    }

    public void showAndWait() {
        stage.showAndWait();
    }

    public void show() {
        stage.show();
    }

    public void close() {
        stage.close();
    }

    public void moveNext() {
        controller.moveNext();
    }

    public void movePrevious() {
        controller.movePrevious();
    }

    public void moveToStart() {
        controller.moveToStart();
    }

    public void moveToEnd() {
        controller.moveToEnd();
    }

    public WizardAlertHandler createAlertHandler() {
        return new WizardAlertHandler(controller);
    }

    public WizardLoadingScreen createLoadingScreen() {
        return new WizardLoadingScreen(controller);
    }
}
