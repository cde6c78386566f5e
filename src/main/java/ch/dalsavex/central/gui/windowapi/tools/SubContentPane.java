package ch.dalsavex.central.gui.windowapi.tools;

import javafx.scene.layout.StackPane;

/**
 * Content shown by TabbedPane. Its title becomes the tab label, and the open and close callbacks
 * follow tab switches.
 */
public abstract class SubContentPane extends StackPane {

    private boolean visibleSubcontent;

    /**
     * This method will be executed when switching to the pane.
     */
    public abstract void paneOpened();

    /**
     * This method will be executed before switching from the pane to another
     * subcontent pane.
     */
    public abstract void paneClosed();

    /**
     * This method returns the title of the pane in order to create a button for
     * it.
     */
    public abstract String getTitle();
}
