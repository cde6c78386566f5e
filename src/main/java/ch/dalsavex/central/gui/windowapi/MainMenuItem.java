/*
 * Describes one menu entry by wrapping a JavaFX MenuItem instead of extending it. It adds an
 * ordering priority, the ID of the main menu it targets, and one flag for each operating system.
 */
package ch.dalsavex.central.gui.windowapi;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

public abstract class MainMenuItem {

    /**
     * Created once in the constructor, so getMenuItem always returns this same instance.
     */
    private final MenuItem menuItem;

    public MainMenuItem(String text) {
        this.menuItem = new MenuItem(text);
    }

    public MainMenuItem(String text, Node graphic) {
        this.menuItem = new MenuItem(text, graphic);
    }

    public final MenuItem getMenuItem() {
        return this.menuItem;
    }

    public abstract int getOrderPriority();
    public abstract String getTargetMainMenuID();
    public abstract boolean forWindows();
    public abstract boolean forOSX();
    public abstract boolean forLinux();
}
