package ch.dalsavex.central.framework;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;

/**
 * Override the messageproperty to override the visual message that is
 * displayed by the application. default = empty string
 *
 *
 */
public final class AppNotification {
    private static final ReadOnlyStringWrapper message = new ReadOnlyStringWrapper("");

    private AppNotification() {
        throw new AssertionError(); //DontInstantiate
    }

    /**
     * Display a message on the main window status bar.
     * Can be called outside of the application thread.
     *
     * @param msg The content of the message.
     */
    public static synchronized void displayMesage(String msg) {
        if (Platform.isFxApplicationThread()) {
            message.set(msg);
        } else {
            Platform.runLater(() -> message.set(msg));
        }
    }

    public static synchronized StringProperty messageProperty() {
        return message;
    }
}
