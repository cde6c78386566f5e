/*
 * Adds a Choose Model item to the View menu, enabled on Windows, macOS and Linux, that opens the
 * printer overview pane.
 */
package ch.dalsavex.central.core.gui.menus.view;

import ch.dalsavex.central.gui.windowapi.MainMenuItem;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;

import javafx.event.ActionEvent;

public class ViewMenuPrintermodelChooser extends MainMenuItem {

    /**
     * Borrowing the View menu's ID is what makes getTargetMainMenuID place this item under that
     * menu.
     */
    private static final String MENUID = ViewMenu.MENUID;
    
    public ViewMenuPrintermodelChooser() {
        super("Choose Model");
        // Requests the pane by the ID the printer overview returns from getWindowID; if no main
        // pane is found, an error dialog is shown and logged instead.
        getMenuItem().setOnAction((ActionEvent t) -> {
            MainPane mainPane = MainPane.getDefault();
            if (mainPane == null) {
                ShowDialog.showAndLogError(
                        0,
                        "Main pane not found in lookup",
                        null,
                        true);
            } else {
                mainPane.requestContentPane("ch.dalsavex.central.gui.printeroverview");
            }
        });
    }
    
    @Override
    public int getOrderPriority() {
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
