/*
 * Defines the top-level View menu at order priority 2; menu items join it by returning its ID.
 */
package ch.dalsavex.central.core.gui.menus.view;

import ch.dalsavex.central.gui.windowapi.MainMenu;

public class ViewMenu extends MainMenu {
    
    protected static final String MENUID = "VIEW";
    
    public ViewMenu() {
        super("View");
    }

    @Override
    public int getOrderPriority() {
        return 2;
    }

    @Override
    public String getMenuID() {
        return MENUID;
    }
}
