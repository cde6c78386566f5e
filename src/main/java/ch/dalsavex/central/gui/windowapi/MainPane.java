/*
 * Base class for the main window pane, with a static lookup that picks the implementation at
 * runtime through java.util.ServiceLoader. getDefault caches the first provider it finds. The
 * abstract methods cover window setup, content switching, border and decoration state, and
 * disabling either the whole pane or a single node.
 */
package ch.dalsavex.central.gui.windowapi;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MainPane extends StackPane {

    private static final Logger log = LoggerFactory.getLogger(MainPane.class);

    /**
     * Cached provider. It stays null when no provider is found, so each later getDefault call
     * searches again.
     */
    private static MainPane defaultMainPane;

    public static MainPane getDefault() {
        if (null == defaultMainPane) {
            try {
                ServiceLoader<MainPane> serviceLoader = ServiceLoader.load(MainPane.class);
                Iterator<MainPane> it = serviceLoader.iterator();
                // Only the first provider is used; any further ones are ignored.
                if (it.hasNext()) {
                    defaultMainPane = it.next();
                }
            } catch (ServiceConfigurationError serviceError) {
                log.error("Service load error", serviceError);
            }
        }
        return defaultMainPane;
    }

    public abstract void requestContentPane(String contentPaneName);
    public abstract boolean initWindowSystem(Stage primaryStage);
    public abstract Stage getPrimaryStage();
    public abstract void setBorderVisible(boolean borderVisible);
    public abstract String getName();
    public abstract boolean getUndecorated();
    public abstract void disable(boolean disabled);
    public abstract void disable(Node node);
}
