/*
 * Top-level Support main menu with identifier SUPPORT and order priority 3; the support items name
 * this identifier as their target.
 */
package ch.dalsavex.central.core.gui.menus.support;

import ch.dalsavex.central.gui.windowapi.MainMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportMenu extends MainMenu {

	private static  final Logger log = LoggerFactory.getLogger(SupportMenu.class);

	protected static final String MENUID = "SUPPORT";

	public SupportMenu() {
		super("Support");
	}

	@Override
	public int getOrderPriority() {
		return 3;
	}

	@Override
	public String getMenuID() {
		return MENUID;
	}
}
