package ch.dalsavex.comm.kit;

import ch.dalsavex.central.comm.nio.host.usb.ConnectedPrinterUSBV;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrintJob;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.usb4java.DeviceHandle;

/**
 * Represents the Kit/S1 / 3D printer that is currently physically connected to
 * the USB port. This is used to communicate with the Printer.
 *
 */
public class ConnectedPrinterKit extends ConnectedPrinterUSBV  {

    /**
     * Set only on the FX thread, either directly or through runLater, so its listeners always run
     * on that thread.
     */
    private final ObjectProperty<PrintJobKit> activePrintJobProperty = new SimpleObjectProperty<>();

    private final PrinterSpecKit printerSpecKit; 
    
    /**
     * Package-private, so only classes in this package create printer instances.
     */
    ConnectedPrinterKit(byte[] chipID, DeviceHandle dh, boolean kernelAttached, PrinterSpecKit printerSpec ) {
        super(chipID, dh, kernelAttached);
        this.printerSpecKit = printerSpec; 
    }

    @Override
    public PrintJobKit getActivePrintJob() {
        return activePrintJobProperty.get();
    }

    public ObjectProperty<PrintJobKit> activePrintJobProperty() {
        return activePrintJobProperty;
    }

    @Override
    public PrinterSpecKit getSpec() {
        return printerSpecKit; 
    }


    /**
     *
     * @param printJob the Printing Job that is to be set
     * @return true => can be applied to this printer, false => cannot be applied
     */
    protected boolean setActivePrintJobOnFXThread(PrintJob printJob) {
        // Identity comparison. A null argument returns true only when no job is active; otherwise
        // it falls through and returns false, because null is never an instance of PrintJobKit.
        if (activePrintJobProperty.get() == printJob) {
            return true; // already the active job, nothing to change
        } 

        if (printJob instanceof PrintJobKit) {

            // Off the FX thread the change is only queued. True is returned before the property
            // holds the new job, so getActivePrintJob may still return the previous one.
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(() -> activePrintJobProperty.set((PrintJobKit) printJob));
            } else {
                activePrintJobProperty.set((PrintJobKit) printJob);
            }
            return true;
        } else {
            return false; 
        }

    }
    
    public ConnectedPrinter setConnected(byte[] id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
