/*
 * Top-level File main menu with identifier FILE and order priority 1, which menu items can name as
 * their target.
 */
package ch.dalsavex.central.core.gui.menus.file;

import ch.dalsavex.central.gui.windowapi.MainMenu;

public class FileMenu extends MainMenu {

	protected static final String MENUID = "FILE";

	public FileMenu() {
		super("File");
	}

	@Override
	public int getOrderPriority() {
		return 1;
	}

	@Override
	public String getMenuID() {
		return MENUID;
	}

}
