/*
 * Handles one scroll or pinch gesture by moving the camera's translate Z, then hands control back
 * to the next tool through finish() when the gesture ends. Events are consumed even when the zoom
 * is skipped.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;

import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

public class CameraZoomTool extends PlacingTool {
	private double lastZoomFactor;

	public CameraZoomTool(PlacingWorld3D placingWorld3D, PlacingTool nextTool, double lastZoomFactor) {
		super(placingWorld3D, nextTool);
		this.lastZoomFactor = lastZoomFactor;
	}

	@Override
	public void onScroll(ScrollEvent e) {
		e.consume();

		// Zoom is applied only while the parallel camera is active; otherwise the event is
		// swallowed and nothing changes.
		if (!placingWorld.isParallelCameraActive()) {
			return;
		}

		double z = placingWorld.getPerspectiveCameraTranslateZ();
		double modifier = 0.5;
		// A scroll deltaY of 40 changes z by 20.
		double newZ = z + e.getDeltaY() * modifier;
		placingWorld.setPerspectiveCameraTranslateZ(newZ);
	}

	@Override
	public void onZoom(ZoomEvent e) {
		e.consume();

		if (!placingWorld.isParallelCameraActive()) {
			return;
		}

		double z = placingWorld.getPerspectiveCameraTranslateZ();
		// The step is proportional to the current z: when z equals the perspective camera distance
		// the step is 10, and when z is half of it the step is 5.
		double modifier = z * 10 / placingWorld.getCameraDistanceNegZPerspective();
		double zoomFactor = e.getTotalZoomFactor();
		// Only the direction of the pinch counts: a total factor smaller than the previous one
		// gives +1, and anything else gives −1.
		double direction = zoomFactor < lastZoomFactor ? 1 : -1;
		double newZ = z + (modifier * direction);
		placingWorld.setPerspectiveCameraTranslateZ(newZ);
		// Stored so the next zoom event compares against this one rather than against the gesture
		// start.
		lastZoomFactor = e.getTotalZoomFactor();
	}

	@Override
	public void onScrollFinished(ScrollEvent e) {
		finish();
	}

	@Override
	public void onZoomFinished(ZoomEvent e) {
		finish();
	}

}
