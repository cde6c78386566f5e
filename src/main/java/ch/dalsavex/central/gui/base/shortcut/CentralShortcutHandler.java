/*
 * Attaches keyboard shortcuts as event handlers to one scene. init finds every GlobalShortcut
 * implementation through ServiceLoader, attaches each one's handler to the scene and records it in
 * a list. After that, temporary shortcuts can be attached to and detached from the same scene, and
 * they are tracked in a set. init must run first: before it, the add methods return false and the
 * remove methods detach nothing.
 */
package ch.dalsavex.central.gui.base.shortcut;

import ch.dalsavex.central.gui.windowapi.shortcut.GlobalShortcut;
import ch.dalsavex.central.gui.windowapi.shortcut.ShortcutHandler;
import ch.dalsavex.central.gui.windowapi.shortcut.TemporaryShortcut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ServiceLoader;

import javafx.scene.Scene;

public class CentralShortcutHandler extends ShortcutHandler {
	
	private ArrayList<GlobalShortcut> globalShortcuts;
	private HashSet<TemporaryShortcut> temporaryShortcuts;
	private boolean initialized;
	private Scene scene;
	
	public CentralShortcutHandler() {
		globalShortcuts = new ArrayList<GlobalShortcut>();
		temporaryShortcuts = new HashSet<TemporaryShortcut>();
		initialized = false;
	}

	/**
	 * This runs only once, and later calls are ignored even when they pass a different scene.
	 * Every later temporary shortcut is therefore attached to the scene captured here.
	 */
	public void init(Scene scene) {
		if (!initialized) {
			this.scene = scene;
			ServiceLoader<GlobalShortcut> serviceLoader = ServiceLoader.load(GlobalShortcut.class);
			Iterator<GlobalShortcut> iterator = serviceLoader.iterator();
			while (iterator.hasNext()) {
				GlobalShortcut gs = iterator.next();
				scene.addEventHandler(gs.getEventType(), gs.getEventHandler());
				globalShortcuts.add(gs);
			}
			initialized = true;
		}

	}

	public boolean addTemporaryShortcut(TemporaryShortcut temporary) {
		if (initialized) {
				temporaryShortcuts.add(temporary);
				scene.addEventHandler(temporary.getEventType(), temporary.getEventHandler());
				return true;
		}
		return false;
	}

	/**
	 * Every shortcut in the collection goes into the set and onto the scene. An empty collection
	 * still returns true once the handler is initialized.
	 */
	public boolean addTemporaryShortcut(Collection<TemporaryShortcut> temporary) {
		if (initialized) {
				temporaryShortcuts.addAll(temporary);
				for (TemporaryShortcut temporaryShortcut : temporary) {
					scene.addEventHandler(temporaryShortcut.getEventType(), temporaryShortcut.getEventHandler());
				}
				return true;
		}
		return false;
	}

	public boolean removeTemporaryShortcut(TemporaryShortcut temporaryShortcut) {
		// The scene handler is detached only when the set really held the shortcut. An unknown
		// shortcut therefore returns false and leaves the scene as it was.
		if (initialized && temporaryShortcuts.remove(temporaryShortcut)) {
			scene.removeEventHandler(temporaryShortcut.getEventType(), temporaryShortcut.getEventHandler());
			return true;
		}
		return false;
	}

	public boolean removeTemporaryShortcut(Collection<TemporaryShortcut> temporary) {
		if (initialized) {
			// This stops at the first shortcut that was never added and throws. Shortcuts earlier
			// in the iteration order have already been detached by then. Before initialization
			// nothing is removed, yet true is still returned.
			for (TemporaryShortcut temporaryShortcut : temporary) {
				if (!removeTemporaryShortcut(temporaryShortcut)) {
					throw new IllegalArgumentException("temporary shortcut '" + temporaryShortcut.getTitle() + "' was never added");
				}
			}
		}
		return true;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes alter this handler's record but
	 * do not touch the scene's handlers.
	 */
	public Collection<GlobalShortcut> getGlobalShortcuts() {
		return globalShortcuts;
	}

	public Collection<TemporaryShortcut> getTemporaryShortcuts() {
		return temporaryShortcuts;
	}

}
