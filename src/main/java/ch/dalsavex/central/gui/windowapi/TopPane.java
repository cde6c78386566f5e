/*
 * Abstract StackPane for a pane hosted in the main window. It reports its name, ID and preferred
 * placement, and is notified when opened or closed. The MainPane link is null until setMainPane is
 * called.
 */
package ch.dalsavex.central.gui.windowapi;

import javafx.scene.layout.StackPane;

public abstract class TopPane extends StackPane {

    public enum WindowPlacement {SIDEBAR, CONTENTPANE, MENUBAR}

    private MainPane mainPane;

    public abstract void paneOpened();

    public abstract void paneClosed();

    public abstract String getWindowName();

    public abstract String getWindowID();

    public abstract WindowPlacement getPreferredPlacement();

    public MainPane getMainPane() {
        return mainPane;
    }

    public void setMainPane(MainPane mainPane) {
        this.mainPane = mainPane;
    }
}
