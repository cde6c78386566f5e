/*
 * Represents a USB-connected S1 printer. ConnectedPrinterUSBV receives the chip ID, device handle
 * and driver flag, and this class adds the printer spec and the active print job. The job is held
 * in a JavaFX ObjectProperty whose changes setActivePrintJobOnFXThread always makes on the FX
 * application thread.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.central.comm.nio.host.usb.ConnectedPrinterUSBV;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrintJob;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.usb4java.DeviceHandle;

public class ConnectedPrinterS1 extends ConnectedPrinterUSBV {

    private final ObjectProperty<PrintJobS1> activePrintJobProperty = (ObjectProperty) new SimpleObjectProperty();
    private final PrinterSpecSone printerSpecS1;

    /**
     * Package-private, so only code in ch.dalsavex.comm.sone can create instances.
     */
    ConnectedPrinterS1(byte[] chipID, DeviceHandle handle, boolean kernelDriverWasAttached, PrinterSpecSone printerSpec) {
        super(chipID, handle, kernelDriverWasAttached);
        this.printerSpecS1 = printerSpec;
    }

    @Override
    public PrintJobS1 getActivePrintJob() {
        return activePrintJobProperty.get();
    }

    public ObjectProperty<PrintJobS1> activePrintJobProperty() {
        return activePrintJobProperty;
    }

    @Override
    public PrinterSpecSone getSpec() {
        return printerSpecS1;
    }

    /**
     * Returns true when the job is already active or is a PrintJobS1, and false for any other
     * type. That includes null, unless null is already active. Off the FX thread the change is
     * queued with Platform.runLater, so getActivePrintJob can still return the old job right after
     * this returns true.
     */
    protected boolean setActivePrintJobOnFXThread(PrintJob printJob) {
        if (activePrintJobProperty.get() == printJob) {
            return true;
        }
        if (printJob instanceof PrintJobS1) {
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(() -> {
                    activePrintJobProperty.set((PrintJobS1) printJob);
                });
            } else {
                activePrintJobProperty.set((PrintJobS1) printJob);
            }
            return true;
        }
        return false;
    }

    public ConnectedPrinter setConnected(byte[] uniqueID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
