/*
 * Shows JavaFX alerts for errors, assertion failures, warnings, info and confirmations, and logs
 * each message through SLF4J first. Each alert goes through dialogOpened, and except where it ends
 * in Platform.exit, also through dialogClosed. These share an atomic counter and keep the default
 * MainPane disabled while the count is above zero. The overloads that take a Semaphore let
 * background threads show dialogs one at a time: the permit is taken before showing and released
 * from the close callback. Alerts are built on the FX thread through Platform.runLater, except in
 * the Runnable-based confirmation, which must already run there.
 */
package ch.dalsavex.central.gui.windowapi;

import ch.dalsavex.central.gui.windowapi.error.ErrorDescription;
import ch.dalsavex.central.gui.windowapi.error.ErrorDescriptionsLoader;
import ch.dalsavex.central.gui.windowapi.error.ErrorDescriptionsLoaderProvider;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShowDialog {

    private static final Logger log = LoggerFactory.getLogger(ShowDialog.class);

    /**
     * Loaded lazily by showErrorDescription. It stays null after a failed load, so the next Help
     * click tries again.
     */
    private static ErrorDescriptionsLoader errorDescriptionsLoader;

    /**
     * Fallback that showErrorDescription uses when the loader returns an empty Optional for a
     * code.
     */
    private static ErrorDescription errorNotFound = new ErrorDescription() {
        @Override
        public int getErrorCode() {
            return -1;
        }

        @Override
        public String getTitle() {
            return "Error Description not found";
        }

        @Override
        public String getDescription() {
            return "There is no description available for the error that occcured.";
        }

        @Override
        public String getInstructions() {
            return "Please contact support";
        }
    };

    /**
     * Count of dialogs currently open. Only the changes from 0 to 1 and from 1 to 0 change the
     * main pane's disabled state.
     */
    private static final AtomicInteger openedDialogCntr = new AtomicInteger(0);

    /**
     * Static utility; the constructor throws even when reached through reflection.
     */
    private ShowDialog() {
        throw new AssertionError();
    }

    /**
     * Error dialog whose close callback does nothing beyond the counter handling.
     */
    public static void showAndLogError(int errorNr, String message, Exception e, boolean crashLater) {
        showAndLogError(errorNr, message, e, crashLater, () -> {
        });
    }

    public static void showAndLogError(int errorNr, String message, Exception e, boolean crashLater, Semaphore block) {
        // On the FX thread the permit is not awaited, because blocking there would stall the very
        // close handlers that release it. An interrupted wait also falls back to the variant that
        // releases nothing.
        if (Platform.isFxApplicationThread() || !acquirePermit(block)) {
            showAndLogError(errorNr, message, e, crashLater);
        } else {
            // The permit is released in onClose, after the alert and any Help window have closed,
            // which lets the next waiting thread show its dialog.
            showAndLogError(errorNr, message, e, crashLater, () -> block.release());
        }
    }

    /**
     * Waits for the permit that keeps dialogs from background threads one at a time. An interrupt
     * ends the wait without a permit, and the thread keeps its interrupt flag.
     */
    private static boolean acquirePermit(Semaphore block) {
        try {
            block.acquire(); // make sure only one modal dialog is open
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void showAndLogError(int errorNr, String message, Exception e, boolean crashLater, Runnable onClose) {
        // SLF4J fills the two placeholders and logs e, the trailing throwable, with its stack
        // trace.
        log.error("Showing Error, CODE {} ({})", errorNr, message, e);
        // Counted on the caller's thread before the alert exists, so the main pane is already
        // disabled while the runLater task is still pending.
        dialogOpened();
        ButtonType help = new ButtonType("Help", ButtonBar.ButtonData.HELP);
        ButtonType ok = ButtonType.OK;
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    message + "\n\nClick on Help to find out more.",
                    ok,
                    help);
            alert.setHeaderText("Fatal Error " + errorNr);
            Optional<ButtonType> result = alert.showAndWait();
            // Closing without a button choice counts as OK. Help opens the description window,
            // which blocks until it is closed, so onClose runs only afterwards.
            if (result.orElse(ok) == help) {
                showErrorDescription(errorNr);
            }
            onClose.run();
            // With crashLater the counter is not decremented, so the main pane stays disabled
            // until the application exits.
            if (crashLater) {
                Platform.exit();
            } else {
                dialogClosed();
            }
        });
    }

    /**
     * Closing this alert always ends the application, so the count is never lowered here. show()
     * does not block, so the method returns once the task is queued.
     */
    public static void showAndLogAssertionError(String message) {
        log.error("Showing assertion error error ({})", message);
        dialogOpened();
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Assertion Error");
            alert.setContentText(message);
            alert.setOnCloseRequest((event -> Platform.exit()));
            alert.show();
        });
    }

    public static void showAndLogAssertionError(String message, Semaphore block) {
        // Same permit rule as for errors: there is no waiting on the FX thread, and an interrupt
        // falls back to the variant without a release.
        if (Platform.isFxApplicationThread() || !acquirePermit(block)) {
            showAndLogAssertionError(message);
        } else {
            // Releases the permit in the close handler; the overload below then exits the
            // application.
            showAndLogAssertionError(message, (event) -> block.release());
        }
    }

    public static void showAndLogAssertionError(String message, EventHandler<DialogEvent> onClose) {
        log.error("Showing assertion error error ({})", message);
        dialogOpened();
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Assertion Error");
            alert.setContentText(message);
            // The finally block makes Platform.exit run even when onClose throws.
            alert.setOnCloseRequest(event -> {
                try {
                    onClose.handle(event);
                } finally {
                    Platform.exit();
                }
            });
            alert.show();
        });
    }

    public static void showAndLogWarning(int warningNr, String contentText) {
        log.warn("Showing warning alert, #{} ({})", warningNr, contentText);
        dialogOpened();
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText("Warning " + warningNr);
            alert.setContentText(contentText);
            // The alert does not block the caller; the counter drops only when the user closes it.
            alert.setOnCloseRequest(event -> dialogClosed());
            alert.show();
        });
    }

    public static void showAndLogWarning(int warningNr, String contetText, Semaphore block) {
        if (Platform.isFxApplicationThread() || !acquirePermit(block)) {
            showAndLogWarning(warningNr, contetText);
        } else {
            showAndLogWarning(warningNr, contetText, (event) -> block.release());
        }
    }

    public static void showAndLogWarning(int warningNr, String contetText, EventHandler<DialogEvent> onClose) {
        log.warn("Showing warning alert, #{} ({})", warningNr, contetText);
        dialogOpened();
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText("Warning " + warningNr);
            alert.setContentText(contetText);
            alert.setOnCloseRequest(onClose);
            // Decrements the counter first and then passes the event to onClose.
            alert.setOnCloseRequest((event) -> {
                dialogClosed();
                onClose.handle(event);
            });
            alert.show();
        });
    }

    /**
     * Info alert with an empty close handler; the counter is still decremented on close.
     */
    public static void showAndLogInfo(String contentText) {
        showAndLogInfo(contentText, (event) -> {
        });
    }

    public static void showAndLogInfo(String contentText, Semaphore block) {
        if (Platform.isFxApplicationThread() || !acquirePermit(block)) {
            showAndLogInfo(contentText);
        } else {
            showAndLogInfo(contentText, (event) -> block.release());
        }
    }

    public static void showAndLogInfo(String contentText, EventHandler<DialogEvent> onClose) {
        log.info("Showing info alert ({})", contentText);
        // Resolves the main pane on the calling thread; the result is not kept here.
        MainPane.getDefault();
        dialogOpened();
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("Info");
            alert.setContentText(contentText);
            alert.setOnCloseRequest(event -> {
                dialogClosed();
                // A null onClose is tolerated.
                if (null != onClose) {
                    onClose.handle(event);
                }
            });
            alert.show();
        });
    }

    public static void showAndLogConfirmation(String contentText, Runnable onOK, Runnable onCancel) {
        showAndLogConfirmation(contentText, onOK, onCancel, (event) -> {
        });
    }

    public static void showAndLogConfirmation(String contentText, Runnable onOK, Runnable onCancel, Semaphore block) {
        // On the FX thread the dialog is shown directly, without a permit. From other threads, the
        // blocking overload is posted with runLater, because showAndWait has to run on the FX
        // thread.
        if (Platform.isFxApplicationThread()) {
            showAndLogConfirmation(contentText, onOK, onCancel);
        } else if (acquirePermit(block)) {
            // The permit is taken on the background thread and released when the alert's close
            // request fires.
            Platform.runLater(() -> showAndLogConfirmation(contentText, onOK, onCancel, (event -> block.release())));
        } else {
            Platform.runLater(() -> showAndLogConfirmation(contentText, onOK, onCancel));
        }
    }

    /**
     * Must be called on the FX thread, since showAndWait runs a nested event loop there and JavaFX
     * rejects it on other threads.
     */
    public static void showAndLogConfirmation(String contentText, Runnable onOK, Runnable onCancel, EventHandler<DialogEvent> onClose) {
        log.info("Showing confirmation alert ({})", contentText);
        dialogOpened();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Are you sure you want to format your systems?");
        alert.setHeaderText("Info");
        // Replaces the content text that was passed to the constructor.
        alert.setContentText(contentText);
        alert.setOnCloseRequest(event -> {
            dialogClosed();
            onClose.handle(event);
        });

        // Only OK and CANCEL trigger a callback; an empty result or any other button runs neither.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                onOK.run();
            } else if (response == ButtonType.CANCEL) {
                onCancel.run();
            }
        });
    }

    /**
     * Can be called from any thread: the future completes on the FX thread with true for OK and
     * false for any other button. If showAndWait returns no button, the future stays incomplete.
     * The counter is raised inside the FX task.
     */
    public static CompletableFuture<Boolean> showAndLogConfirmation(String contentText) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText("Info");
            alert.setContentText(contentText);
            alert.setOnCloseRequest(event -> dialogClosed());
            dialogOpened();
            alert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    result.complete(true);
                } else {
                    result.complete(false);
                }
            });
        });
        return result;
    }

    /**
     * Can run on any thread. Because the increment is atomic, only the caller that moves the count
     * from 0 to 1 disables the pane. For example, two errors reported back to back give counts 1
     * and 2, and only the first call disables the pane.
     */
    private static void dialogOpened() {
        if (1 == openedDialogCntr.incrementAndGet()) {
            MainPane mainpane = MainPane.getDefault();
            // With no registered MainPane provider, dialogs still show but nothing is disabled.
            if (null != mainpane) {
                // disable changes the scene graph, so off the FX thread the call is posted with
                // runLater.
                if (Platform.isFxApplicationThread()) {
                    mainpane.disable(true);
                } else {
                    Platform.runLater(() -> mainpane.disable(true));
                }
            }
        }
    }

    /**
     * Called from alert handlers on the FX thread, so disable is invoked directly. Going from 2 to
     * 1 leaves the pane disabled; only going from 1 to 0 enables it again.
     */
    private static void dialogClosed() {
        if (openedDialogCntr.decrementAndGet() == 0) {
            MainPane mainpane = MainPane.getDefault();
            if (null != mainpane) {
                mainpane.disable(false);
            }
        }
    }

    /**
     * Runs on the FX thread from the error dialog's task and blocks in showAndWait until the
     * description window closes.
     */
    private static void showErrorDescription(int error) {
        if (null == errorDescriptionsLoader) {
            ErrorDescriptionsLoaderProvider errorDescriptionsLoaderProvider = new ErrorDescriptionsLoaderProvider();
            errorDescriptionsLoader = errorDescriptionsLoaderProvider.loadErrorDescriptionsLoader();
            if (null == errorDescriptionsLoader) {
                // The loader field stays null, so the next Help click asks the provider again.
                new Alert(Alert.AlertType.ERROR,
                        "Could not load error descriptions").showAndWait();
                return;
            }
        }
        ErrorDescription errorDescription = errorDescriptionsLoader.getErrorDescriptionForCode(error).orElse(errorNotFound);

        VBox vBox = new VBox();

        vBox.getChildren().add(new Label("Error " + error));
        //Description

        Text titleTxt = new Text(errorDescription.getTitle());
        titleTxt.setStyle("-fx-font-weight: bold;");
        vBox.getChildren().add(titleTxt);
        vBox.getChildren().add(new Text("\nDescription:"));
        TextArea descriptionTextArea = new TextArea();
        descriptionTextArea.setText(errorDescription.getDescription());
        // Read-only and wrapped, so long text can be read but not edited.
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setWrapText(true);
        vBox.getChildren().add(descriptionTextArea);

        //Instructions
        vBox.getChildren().add(new Text("\nWhat to do:"));
        TextArea instructionsTextArea = new TextArea();
        instructionsTextArea.setText(errorDescription.getInstructions());
        instructionsTextArea.setWrapText(true);
        instructionsTextArea.setEditable(false);

        vBox.getChildren().add(instructionsTextArea);

        Scene scene = new Scene(vBox);
        // A separate stage with no owner set; showAndWait returns once it closes.
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.showAndWait();
    }
}
