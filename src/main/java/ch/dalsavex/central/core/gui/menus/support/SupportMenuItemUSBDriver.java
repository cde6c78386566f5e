/*
 * Support menu item, offered only on Windows, that opens a driver archive download address in the
 * default browser when desktop support is available.
 */
package ch.dalsavex.central.core.gui.menus.support;

import ch.dalsavex.central.gui.windowapi.MainMenuItem;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;

public class SupportMenuItemUSBDriver extends MainMenuItem {

	private static final String MENUID = "SUPPORT";

	public SupportMenuItemUSBDriver() {
		super("USB Driver for Windows");

		getMenuItem().setOnAction((ActionEvent a) -> {
			if(Desktop.isDesktopSupported()){
		         try {
					// I/O and URI syntax failures are swallowed, so a failed browse gives the user
					// no feedback.
					Desktop.getDesktop().browse(new URI("https://downloads.vendor.example/software/Central64_1.1/USB_Driver_1.zip"));
				} catch (IOException | URISyntaxException e) {
				}
		    }

		});
	}

	@Override
	public int getOrderPriority() {
		return 4;
	}

	/**
	 * Among the support items shown, this is the only one limited to one platform; the macOS and
	 * Linux flags return false.
	 */
	@Override
	public boolean forWindows() {
		return true;
	}

	@Override
	public boolean forOSX() {
		return false;
	}

	@Override
	public boolean forLinux() {
		return false;
	}

	@Override
	public String getTargetMainMenuID() {
		return MENUID;
	}


}
