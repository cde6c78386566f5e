package ch.dalsavex.central.gui.windowapi.shortcut;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;

/**
 * A keyboard shortcut that a pane adds to the {@code ShortcutHandler} while it
 * is shown and removes again afterwards.
 */
public class TemporaryShortcut {

    private final EventType<KeyEvent> eventType;
    private final EventHandler<? super KeyEvent> eventHandler;
    private final String title;
    private final String description;

    public TemporaryShortcut(EventType<KeyEvent> eventType, EventHandler<? super KeyEvent> eventHandler, String title, String description) {
        this.eventType = eventType;
        this.eventHandler = eventHandler;
        this.title = title;
        this.description = description;
    }

    public EventType<KeyEvent> getEventType() {
        return eventType;
    }

    public EventHandler<? super KeyEvent> getEventHandler() {
        return eventHandler;
    }

    public String getTitle() {
        return title;
    }
}
