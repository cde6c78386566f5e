/*
 * Holds the print job that is currently printing in a static field, set and read through static
 * methods; the class cannot be instantiated.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.comm.kit.PrintJobKit;

public final class PrintJobController {

	private static PrintJobKit currentlyPrinting;

	private PrintJobController() {
		throw new AssertionError();
	}

	public static void setCurrentPrintJob(final PrintJobKit printJob) {
		PrintJobController.currentlyPrinting = printJob;
	}

	public static PrintJobKit getCurrentPrintJob() {
		return currentlyPrinting;
	}

}
