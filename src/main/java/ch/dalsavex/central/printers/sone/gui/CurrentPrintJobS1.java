package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.comm.PrintJob;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * A print job can only be processed with one printer at a time. This class
 * holds the currently processed print job for this printer. The print config
 * describes how the print job was made.
 *
 */
public final class CurrentPrintJobS1 {
    /**
     * A static holder that is never instantiated. The AssertionError also stops instantiation
     * through reflection.
     */
    private CurrentPrintJobS1() {
        throw new AssertionError();
    }

    /**
     * The three properties are independent of each other. Setting one does not clear or change the
     * others.
     */
    private static final ReadOnlyObjectWrapper<PrintJob> currentPreparingPrintJobProperty =
            new ReadOnlyObjectWrapper<>();

    private static final ReadOnlyObjectWrapper<PrintJob> currentPrintingPrintJobProperty =
            new ReadOnlyObjectWrapper<>();

    private static final ReadOnlyObjectWrapper<BuildProcessorConfig> currentPrintConfig =
            new ReadOnlyObjectWrapper<>();

    /**
     * Sets the current preparing print job. Null is ignored.
     *
     * @param pjob print job that is currently preparing to print
     */
    /* package private */ static void setCurrentPreparingPrintJob(PrintJob pjob) {
        // Null is dropped, so once a job is set it can be replaced but never cleared. Listeners
        // never see a change back to null.
        if (null != pjob) {
            currentPreparingPrintJobProperty.set(pjob);
        }
    }

    /**
     * Returns current preparing print job property
     *
     * @return current preparing print job property
     */
    public static ReadOnlyObjectProperty<PrintJob> currentPreparingPrintJobProperty() {
        // Callers outside this package get a read-only view. Only classes in this package can set
        // the value.
        return currentPreparingPrintJobProperty.getReadOnlyProperty();
    }

    /**
     * Returns current preparing print job.
     *
     * @return current preparing print job
     */
    public static PrintJob getCurrentPreparingPrintJob() {
        return currentPreparingPrintJobProperty.get();
    }

    /**
     * Sets the current printing print job. Controls must call when a print job
     * is loaded into the printer.
     *
     * @param pjob print job that is currently printing
     */
    /* package private */ static void setCurrentPrintingPrintJob(PrintJob pjob) {
        // Listeners run on the thread that calls this setter. The caller decides whether that is
        // the FX thread.
        if (null != pjob) {
            currentPrintingPrintJobProperty.set(pjob);
        }
    }

    /**
     * Returns current printing print job property
     *
     * @return current printing print job property
     */
    public static ReadOnlyObjectProperty<PrintJob> currentPrintingPrintJobProperty() {
        return currentPrintingPrintJobProperty.getReadOnlyProperty();
    }

    /**
     * Returns current printing print job.
     *
     * @return current printing print job
     */
    public static PrintJob getCurrentPrintingPrintJob() {
        return currentPrintingPrintJobProperty.get();
    }

    /**
     * Sets the print config.
     *
     * @param config the processed print config
     */
    /* package private */ static void setCurrentPrintConfig(BuildProcessorConfig config) {
        if (null != config) {
            currentPrintConfig.set(config);
        }
    }

    /**
     * Returns the print config property for the current print.
     *
     * @return print config property for the current print
     */
    public static ReadOnlyObjectProperty<BuildProcessorConfig> currentPrintConfigProperty() {
        return currentPrintConfig.getReadOnlyProperty();
    }
}
