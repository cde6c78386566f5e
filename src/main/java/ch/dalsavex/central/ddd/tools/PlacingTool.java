/*
 * Base of the tool state machine: the world forwards input to whichever tool is active, and every
 * handler here is a no-op that subclasses override as needed. A tool ends by calling finish(),
 * which first fires the optional onFinished handler and then makes nextTool the active tool.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

public abstract class PlacingTool {
	protected final PlacingWorld3D placingWorld;
	/**
	 * At most one finish listener; setting a new one replaces the old.
	 */
	private EventHandler<ActionEvent> onFinished;
	/**
	 * Null means finish() leaves the active tool unchanged and only notifies.
	 */
	private final PlacingTool nextTool;

	public PlacingTool(PlacingWorld3D placingWorld3D) {
		this(placingWorld3D, null);
	}

	public PlacingTool(PlacingWorld3D placingWorld3D, PlacingTool nextTool) {
		this.placingWorld = placingWorld3D;
		this.nextTool = nextTool;
	}

	public void onMousePressed(MouseEvent e) {
	}

	public void onMouseDragged(MouseEvent e) {
	}

	public void onMouseReleased(MouseEvent e) {
	}

	public void onScroll(ScrollEvent e) {
	}

	public void onScrollStarted(ScrollEvent e) {
	}

	public void onScrollFinished(ScrollEvent e) {
	}

	public void onZoomStarted(ZoomEvent e) {
	}

	public void onKeyPressed(KeyEvent e) {
	}

	public void onKeyReleased(KeyEvent e) {
	}

	public void onZoom(ZoomEvent e) {
	}

	public void onZoomFinished(ZoomEvent e) {
	}

	public final void setOnFinished(EventHandler<ActionEvent> h) {
		this.onFinished = h;
	}

	/**
	 * The listener runs before the switch, so it still sees this tool as active. A tool with no
	 * next tool stays active after finishing.
	 */
	protected final void finish() {
		if (onFinished != null) {
			onFinished.handle(new ActionEvent());
		}
		if (nextTool != null) {
			placingWorld.setActiveTool(nextTool);
		}
	}
}
