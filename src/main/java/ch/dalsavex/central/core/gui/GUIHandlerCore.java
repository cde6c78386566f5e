/*
 * GUI handler tied to the primary stage. startGUI wires the window close button to the system exit
 * stop requests, initializes the main pane's window system on the stage and shows it, and it
 * succeeds at most once. The dialog methods pass their arguments unchanged to the static dialog
 * helpers.
 */
package ch.dalsavex.central.core.gui;

import ch.dalsavex.central.framework.GUIHandler;
import ch.dalsavex.central.framework.SystemExit;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;

import java.util.concurrent.Semaphore;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIHandlerCore implements GUIHandler {

	private final static Logger log = LoggerFactory.getLogger(GUIHandlerCore.class);
	private final Stage primaryStage;
	/**
	 * Set only after a successful start, so an attempt that found no main pane can be retried.
	 */
	private boolean initialized=false;

	public GUIHandlerCore(Stage primaryStage) {
		this.primaryStage = primaryStage;
	}

	@Override
	public boolean startGUI() {
		if (initialized) {
			log.warn("Tried to start GUI a second time, denied");
			return false;
		}
		MainPane root = MainPane.getDefault();
		if (null == root) {
			log.error("Error {}: Could not find main GUI pane", 5);
			return false;
		}
		// React to Exit action when X button on MainWindow
		primaryStage.setOnCloseRequest((WindowEvent event) -> {
			// With no stop requests registered, the event is left alone and the window closes.
			if (SystemExit.platformExitStopRequestsAvailable()) {

				if(SystemExit.runPlatformExitStopRequests(this)) {
					// Consuming the close request cancels the close, so a true result from the
					// stop requests keeps the window open.
					event.consume();
				};
			}
		});

		root.initWindowSystem(primaryStage);
		initialized = true;
		primaryStage.show();

		return true;
	}

	/**
	 * Reports success without touching the stage.
	 */
	@Override
	public boolean stopGUI() {
		return true;
	}

	@Override
	public void showAndLogConfirmation(String contentText, Runnable onOK, Runnable onCancel, Semaphore block) {
		ShowDialog.showAndLogConfirmation(contentText, onOK, onCancel, block);
	}

	@Override
	public void showAndLogError(int errorNr, String message, Exception e, boolean crashLater) {
		ShowDialog.showAndLogError(errorNr, message, e, crashLater);
	}

	@Override
	public void showAndLogInfo(String message) {
		ShowDialog.showAndLogInfo(message);
	}

}
