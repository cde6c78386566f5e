/*
 * Holds the one print job shared by the whole application in a static field; it is null until set,
 * and reads and writes are not synchronized.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.comm.sone.PrintJobS1;

public final class PrintJobControllerS1 {

    private static PrintJobS1 currentlyPrinting;

    private PrintJobControllerS1() {
        throw new AssertionError();
    }

    public static void setCurrentPrintJob(final PrintJobS1 printJob) {
        currentlyPrinting = printJob;
    }

    public static PrintJobS1 getCurrentPrintJob() {
        return currentlyPrinting;
    }

}
