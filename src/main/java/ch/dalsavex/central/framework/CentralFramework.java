package ch.dalsavex.central.framework;

import ch.dalsavex.tools.file.OsFileTools;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralFramework {

    public static volatile boolean autoUpdateEnabled = false;
    private static final Logger log = LoggerFactory.getLogger(CentralFramework.class);
    private static GUIHandler guiHandler = null;

    /**
     * Starts the Dalsavex Central
     *
     * @param parameters  command line parameters
     * @param guiHandler  implementation to launch GUI, can be null
     * @param autoUpdates enable automatic updates
     */
    public static void launch(List<String> parameters, GUIHandler guiHandler, boolean autoUpdates) {
        autoUpdateEnabled = autoUpdates;
        CentralFramework.guiHandler = guiHandler;

        try {
            logLaunch();
            setSystemProperties();
            checkForRunningInstances(parameters);
            startupActions();
            launchGUI(guiHandler);
            parseArguments(parameters);
            postGuiLaunchActions();
        } catch (SystemStartupException ex) {
            log.error("Code {}, Startup Exception", ex.getErrorCode(), ex);
            if (null != guiHandler) {
                guiHandler.showAndLogError(ex.getErrorCode(), ex.getMessage(), ex, true);
            }
        }
    }

    /**
     * Logs all available information including the most important system
     * properties
     */
    private static void logLaunch() {
        log.info("========================================");
        log.info("===== Launching Central Framework ======");
        log.info("========================================");
        log.info("Central Framework {}", CentralFramework.class.getPackage().getImplementationVersion());
        log.info("Running on {} {} {}, j{}",
                ManagementFactory.getOperatingSystemMXBean().getName(),
                ManagementFactory.getOperatingSystemMXBean().getVersion(),
                ManagementFactory.getOperatingSystemMXBean().getArch(),
                System.getProperty("java.version"));
        log.info("Heap usage {}", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
        log.info("CPUs {}, load ave {}", ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors(),
                ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());

        //print a sorted classpath
        Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .sorted(String::compareTo)
                .forEach(log::info);
    }

    /**
     * if another instance of a dalsavex central is already running, then the
     * arguments from this instance are forwarded to the second instance
     * otherwise, an enforcer server is set up an waits for communication from
     * other instances.
     *
     * @param args command line arguments
     * @throws SystemStartupException error during instance communication or if
     *                                second instance is running
     */
    private static void checkForRunningInstances(List<String> args) throws SystemStartupException {
        SingleInstanceEnforcer.startup(args);
    }

    /**
     * Sets system properties needed by native middleware.
     */
    private static void setSystemProperties() {
        log.info(System.setProperty("jna.library.path", OsFileTools.getLibPath64())); //make sure native libraries can be found
    }

    /**
     * THis method must be called when the GUI is running.
     *
     * @throws SystemStartupException error in system starup actions
     */
    private static void postGuiLaunchActions() throws SystemStartupException {
        log.info("Executing Post GUI Launch Startup Actions");
        try {
            ServiceLoader<SystemStartupActionPostGUILaunch> serviceLoader = ServiceLoader.load(SystemStartupActionPostGUILaunch.class);
            Iterator<SystemStartupActionPostGUILaunch> it = serviceLoader.iterator();
            while (it.hasNext()) {
                SystemStartupActionPostGUILaunch s = it.next();
                if (!s.startUpAction()) {
                    log.warn("Post GUI startup action soft failure - {}", s.getClass().getName());
                }
            }
        } catch (ServiceConfigurationError e) {
            throw new SystemStartupException(0, "Service load error", e);
        }
    }

    /**
     * Executes all available startup services
     *
     * @throws SystemStartupException Exception during service startup, or
     *                                service not found
     */
    private static void startupActions() throws SystemStartupException {
        log.info("Executing System Startup Actions");

        try {
            ServiceLoader<SystemStartupAction> serviceLoader = ServiceLoader.load(SystemStartupAction.class);
            Iterator<SystemStartupAction> it = serviceLoader.iterator();
            while (it.hasNext()) {
                SystemStartupAction s = it.next();
                if (!s.startUpAction()) {
                    log.warn("Startup action soft failure - {}", s.getClass().getName());
                }
            }
        } catch (ServiceConfigurationError e) {
            throw new SystemStartupException(0, "Service load error", e);
        }
    }

    /**
     * Launches the correct GUI, if any or prints a console message diagnostic
     * message
     *
     * @param guiHandler
     */
    private static void launchGUI(final GUIHandler guiHandler) {
        if (null == guiHandler) {
            log.info("Not launching GUI (GuiHandler null)");
            return;
        }

        if (null != guiHandler) {
            log.info("Launching GUI");
            if (!guiHandler.startGUI()) {
                log.warn("GUIHandler reports couldn't start GUI");
            }
        } else {
            log.info("No GUI initializer found");
        }
    }

    /**
     * Imports the file given as first argument, if it exists
     *
     * @param parameters
     */
    private static void parseArguments(List<String> parameters) {
        if (!parameters.isEmpty()) {
            File file = new File(parameters.get(0));
            if (file.exists()) {
                Importer3D importer3D;
                try {
                    importer3D = ServiceLoader.load(Importer3D.class).iterator().next();
                } catch (ServiceConfigurationError ex) {
                    log.error("unable to import 3D file", ex);
                    return;
                }
                log.info("Detected STEC file passed via cl arguments");
                importer3D.import3DFileAsync(file);
            }
        }
    }

    /**
     * @return the handler the GUI was launched with, null without a GUI
     */
    public static GUIHandler getGUIHandler() {
        return guiHandler;
    }

    public static void shutdown() {
        SystemExit.finalCleanup(guiHandler);
    }

    /**
     * if a second instance of central is started, parse the command line
     * arguments
     *
     * @param parameters arguments from another dalsavex instance
     */
    static void parseAdditionalArgs(List<String> parameters) {
        parseArguments(parameters);
    }
}
