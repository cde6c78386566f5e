/*
 * Collects drop handlers and passes every drop on the main window's scene to all of them. The
 * scene is fetched lazily from the default main pane by the first registration that finds it. From
 * then on, drag-over accepts a copy only when files are dragged, and each register or unregister
 * reinstalls the scene's drop handler.
 */
package ch.dalsavex.central.gui.base.windowsystem;

import ch.dalsavex.central.gui.windowapi.DragAndDropHandler;
import ch.dalsavex.central.gui.windowapi.MainPane;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class CentralDragAndDropHandler implements DragAndDropHandler {
	
	private boolean init;
	private Scene scene;
	private ArrayList<EventHandler<DragEvent>> events;
	
	public CentralDragAndDropHandler() {
		init = false;
		events = new ArrayList<EventHandler<DragEvent>>();
	}

	/**
	 * The handler is stored even when the scene is not available yet. It takes effect once a later
	 * registration succeeds in initializing.
	 */
	public synchronized void registerDragAndDropEvent(EventHandler<DragEvent> newEventHandler) {
		
		events.add(newEventHandler);
		
		if (!init) {
			init();
		}
		
		if(init) {
		
			// Handlers run in registration order on the same event. The drop is marked completed
			// and consumed even when no handler is registered.
			scene.setOnDragDropped((DragEvent e) -> {
				events.stream().forEach((EventHandler<DragEvent> event) -> event.handle(e));
				e.setDropCompleted(true);
				e.consume();
			});			
		}
	}

	public synchronized void unregisterDragAndDropEvent(EventHandler<DragEvent> toRemove) {
		
		// ArrayList.remove drops only the first equal entry, so a handler registered twice still
		// runs once after one unregister.
		events.remove(toRemove);
		
		if (init) {
			scene.setOnDragDropped((DragEvent e) -> {
				events.stream().forEach((EventHandler<DragEvent> event) -> event.handle(e));
				e.setDropCompleted(true);
				e.consume();
			});			
		}
	}
	
	private void init() {
		
		MainPane mainPane = MainPane.getDefault();
		if(null != mainPane) {
		
			this.scene = mainPane.getPrimaryStage().getScene();

			if(null != scene) {
			
				scene.setOnDragOver((DragEvent event) -> {
					Dragboard db = event.getDragboard();
					if (db.hasFiles()) {
						event.acceptTransferModes(TransferMode.COPY);
					} else {
						event.consume();
					}
				});
				
				init = true;
			}
		}
		
	}

}
