/*
 * Contract for adding and removing a JavaFX DragEvent handler meant for drop events.
 */
package ch.dalsavex.central.gui.windowapi;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

public interface DragAndDropHandler {

    void registerDragAndDropEvent(EventHandler<DragEvent> handleDrop);

    void unregisterDragAndDropEvent(EventHandler<DragEvent> handleDrop);
}
