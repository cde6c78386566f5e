/*
 * Base for mouse-drag tools. Each drag event measures the movement since the previous event and
 * passes it, with a speed factor, to applyDrag. On release the command from createCommand, if any,
 * is submitted, the cursor and handles are shown again, and finish() returns to the next tool. The
 * Z arrow handle is hidden from construction until release.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.history.PlacingCommand;

import javafx.scene.input.MouseEvent;

public abstract class MouseDragTool extends PlacingTool {
	private double lastSceneX;
	private double lastSceneY;

	MouseDragTool(PlacingWorld3D placingWorld3D, PlacingTool nextTool, double mouseSceneStartX,
			double mouseSceneStartY) {
		super(placingWorld3D, nextTool);
		this.lastSceneX = mouseSceneStartX;
		this.lastSceneY = mouseSceneStartY;

		// Hidden for the whole drag and shown again in onMouseReleased.
		placingWorld3D.setArrowZHandleVisible(false);
	}

	@Override
	public final void onMousePressed(MouseEvent e) {
	} // do nothing

	@Override
	public final void onMouseReleased(MouseEvent e) {
		PlacingCommand command;
		// A null command means nothing goes into history, which is the default for camera drags.
		if ((command = createCommand()) != null) {
			placingWorld.submitCommand(command, false);
		}

		placingWorld.showCursor(true);
		placingWorld.setArrowZHandleVisible(true);
		placingWorld.setGimballHandlesVisible(true);

		finish();
	}

	@Override
	public final void onMouseDragged(MouseEvent e) {

		// Deltas are taken from the last event, not from the start: moving from x 100 to 103 gives
		// dx 3.
		double dx = e.getSceneX() - lastSceneX;
		double dy = e.getSceneY() - lastSceneY;
		lastSceneX = e.getSceneX();
		lastSceneY = e.getSceneY();

		double s = 1.0; // normal speed
		if (e.isShiftDown()) {
			// Shift scales every delta by 0.1, for example 3 pixels counts as 0.3.
			s *= 0.1; // fine grained
		}

		applyDrag(dx, dy, s);
	}

	abstract void applyDrag(double dx, double dy, double s);

	/**
	 * Subclasses that change the model override this to record an undoable command.
	 */
	protected PlacingCommand createCommand() {
		return null;
	}
}
