/*
 * A JavaFX Menu for the main menu bar that reports an ordering priority and a menu ID. It also
 * holds a back-link to a TopPane, which stays null until setParentTopPane is called.
 */
package ch.dalsavex.central.gui.windowapi;

import javafx.scene.Node;
import javafx.scene.control.Menu;

public abstract class MainMenu extends Menu {
	private TopPane parent;

	public MainMenu(String text) {
		super(text);
	}

	public MainMenu(String text, Node graphic) {
		super(text, graphic);
	}

	public abstract int getOrderPriority();
	public abstract String getMenuID();

	public TopPane getParentTopPane() {
		return parent;
	}
	public void setParentTopPane(TopPane parent) {
		this.parent = parent;
	}
}
