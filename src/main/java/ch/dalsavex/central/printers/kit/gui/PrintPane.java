package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.printers.sone.gui.PrintPaneS1;
import ch.dalsavex.comm.kit.PrinterSpecKit;

/**
 * The Kit's print screen: the S1 print screen with the Kit's print
 * dimensions and USB overlay.
 */
public class PrintPane extends PrintPaneS1 {

    public PrintPane() {
        super(PrinterSpecKit.getDefaultPrintCubeMaxDimensions(), new ConnnectUsbPaneKit());
    }
}
