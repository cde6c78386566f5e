/*
 * Starts a JavaFX application that hands its raw command-line arguments and a GUI handler around
 * the primary stage to CentralFramework, and shuts that framework down when JavaFX stops.
 */
package ch.dalsavex.alice.gui.fxframework;

import ch.dalsavex.central.core.gui.GUIHandlerCore;
import ch.dalsavex.central.framework.CentralFramework;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliceApplication extends Application {
    private final static Logger log = LoggerFactory.getLogger(AliceApplication.class);

    @Override
    public void start(Stage primaryStage) {
        // The argument types pick the private overload below rather than Application.launch.
        launch(primaryStage, this);
    }

    private static void launch(Stage primaryStage, Application app) {
        // Logs null when the jar manifest carries no implementation version.
        log.info("Dalsavex Central MVN Entrypoint {}", AliceApplication.class.getPackage().getImplementationVersion());

        CentralFramework.launch(
                app.getParameters().getRaw(),
                new GUIHandlerCore(primaryStage),
                true);
    }

    @Override
    public void stop() throws Exception {
        CentralFramework.shutdown();
        super.stop();
    }

    public static void main(String[] args) {
        // Application.launch creates this class, calls start on the JavaFX thread and returns only
        // after the application exits.
        launch(args);
    }

    /**
     * Start class for the java launcher, which refuses a main class that extends Application
     * while JavaFX is on the class path.
     */
    public static class Main {
        public static void main(String[] args) {
            AliceApplication.main(args);
        }
    }
}
