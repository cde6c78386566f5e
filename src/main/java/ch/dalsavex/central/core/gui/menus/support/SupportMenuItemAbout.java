/*
 * Support menu item, offered on Windows, macOS and Linux, whose click opens the About window. The
 * About view itself ignores clicks while a window is already open.
 */
package ch.dalsavex.central.core.gui.menus.support;

import ch.dalsavex.central.gui.windowapi.MainMenuItem;

import javafx.event.ActionEvent;

public class SupportMenuItemAbout extends MainMenuItem {

	private static final String MENUID = "SUPPORT";

	public SupportMenuItemAbout() {
		super("About");

		getMenuItem().setOnAction((ActionEvent event) -> {
			AboutView.showAboutWindow();
		});

	}
	@Override
	public int getOrderPriority() {
		// Highest of the three support item priorities shown: 1 for the portal, 4 for the USB
		// driver, 5 here.
		return 5;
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
