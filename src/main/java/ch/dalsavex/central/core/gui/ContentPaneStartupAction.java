/*
 * Startup step after the GUI launch that requests the first content pane. With a connected
 * printer, the pane for its model family is requested; with none, the printer overview pane is
 * requested.
 */
package ch.dalsavex.central.core.gui;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.framework.SystemStartupActionPostGUILaunch;
import ch.dalsavex.central.framework.SystemStartupException;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.comm.ConnectedPrinter;

public class ContentPaneStartupAction implements SystemStartupActionPostGUILaunch {

	@Override
	public boolean startUpAction() throws SystemStartupException {

		try {
			MainPane mainPane = MainPane.getDefault();
			
			// Check if any printer is connected, otherwise show the PrinterOverview GUI   
			if(!ConnectionControl.getConnectedPrinters().isEmpty()) {
				
				// Only the first printer from the collection's iterator decides the pane; any
				// others are ignored.
				ConnectedPrinter cp = ConnectionControl.getConnectedPrinters().iterator().next();
			
				if(cp.getSpec().getModelNumber() == 5 || cp.getSpec().getModelNumber() == 7 || cp.getSpec().getModelNumber() == 8 || cp.getSpec().getModelNumber() == 9) {
					mainPane.requestContentPane("ch.dalsavex.central.printers.s1.gui");
				}
				// A model number outside both lists, such as 3, requests no pane at all, and the
				// method still returns true.
				if(cp.getSpec().getModelNumber() == 2 || cp.getSpec().getModelNumber() == 4) {
					mainPane.requestContentPane("ch.dalsavex.central.printers.kit.gui");
				}
				
			} else {
				mainPane.requestContentPane("ch.dalsavex.central.gui.printeroverview");
			}

		} catch (Exception e) {
			// Any exception, including one from a spec lookup, becomes a startup failure with code
			// 0.
			throw new SystemStartupException(0, "Could not load startup content page", e);
		}
		return true;
	}

}
