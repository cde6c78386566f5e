/*
 * Support menu item, offered on all three platforms with order priority 1, that opens the academy
 * portal web page in the system's default browser.
 */
package ch.dalsavex.central.core.gui.menus.support;

import ch.dalsavex.central.gui.windowapi.MainMenuItem;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;

public class SupportMenuItemCustomerPortal extends MainMenuItem {

	private static final String MENUID = "SUPPORT";

	public SupportMenuItemCustomerPortal() {
		// The label shown in the menu differs from the class name; the action alone decides what
		// the item does.
		super("Dalsavex Academy");

		getMenuItem().setOnAction((ActionEvent event) -> {
			// Without desktop support the click does nothing; browse and URI errors are
			// printed to the error output.
			if(Desktop.isDesktopSupported()){
		         try {
					Desktop.getDesktop().browse(new URI("http://www.academy-portal.example"));
				} catch (IOException |  URISyntaxException e) {
					e.printStackTrace();
				}
		    }
		});

	}
	@Override
	public int getOrderPriority() {
		// Lowest of the support item priorities shown: 4 for the USB driver item and 5 for About.
		return 1;
	}

	@Override
	public String getTargetMainMenuID() {
		return MENUID;
	}

	@Override
	public boolean forWindows() {
		return true;
	}

	@Override
	public boolean forOSX() {
		return true;
	}

	@Override
	public boolean forLinux() {
		return true;
	}

}
