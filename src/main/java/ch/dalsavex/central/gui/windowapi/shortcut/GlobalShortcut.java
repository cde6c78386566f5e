package ch.dalsavex.central.gui.windowapi.shortcut;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;

/**
 * A GlobalShortcut is always active as long as the event's target lies
 * somewhere in the scene. Another purpose is to provide a description for
 * keyboard shortcuts.
 *
 */
public abstract class GlobalShortcut {

    /**
     * Provides the event type of the key event for this shortcut.
     *
     * @return event typ of the keyevent.
     */
    public abstract EventType<KeyEvent> getEventType();

    /**
     * Provides the implementation of the shortcut to the
     * {@code ShortcutHandler}.
     * <p>
     * To register the GlobalShortcut to the handler, it is necessary to
     * provide an eventHandler that consumes the event and handles it.
     *
     * @return eventhandler
     */
    public abstract EventHandler<? super KeyEvent> getEventHandler();

    /**
     * Returns a human readable short label about the functionality of the
     * keyboard shortcut. This string will be presented to the user in order to
     * tell him what the shortcut is about.
     *
     * @return short title of description
     */
    public abstract String getTitle();

    /**
     * Returns a human readable description about the functionality of the
     * keyboard shortcut. This string will be presented to the user in order to
     * explain the keyboard shortcut in an detailed manner.
     *
     * @return detailed description
     */
    public abstract String getDescription();
}
