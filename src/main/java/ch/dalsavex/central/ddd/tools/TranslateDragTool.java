/*
 * Moves the selection during a drag. With the Z handle or the Z key held, vertical mouse motion
 * changes z. Otherwise the mouse delta is rotated by the camera's z angle into x and y, and the X
 * or Y key locks one axis. Steps grow with camera distance, and on release createCommand records a
 * move from the position captured at construction to the current one.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.history.PlacingCommand;

import com.badlogic.gdx.math.Vector3;

import javafx.scene.input.KeyEvent;

public class TranslateDragTool extends MouseDragTool {

	private final PlacingWorld3D.PlacingPickResult.Handle handle;
	/**
	 * Set by pressing Z, X or Y; releasing any key clears all three.
	 */
	private boolean zKeyHeld = false;
	private boolean xKeyHeld = false;
	private boolean yKeyHeld = false;

	private final Vector3 startPosition;

	TranslateDragTool(PlacingWorld3D world, PlacingTool nextTool, double mouseSceneStartX, double mouseSceneStartY,
			PlacingWorld3D.PlacingPickResult.Handle handle) {
		super(world, nextTool, mouseSceneStartX, mouseSceneStartY);
		this.handle = handle;
		// Captured before any drag event so the command spans the whole drag.
		this.startPosition = currentPosition();
		world.showCursor(false);
		world.setGimballHandlesVisible(false);
	}

	TranslateDragTool(PlacingWorld3D world, double mousePosX, double mousePosY, PlacingTool nextTool) {
		// With no handle, movement is free in x and y unless a key lock is held.
		this(world, nextTool, mousePosX, mousePosY, null);
	}

	@Override
	public void onKeyPressed(KeyEvent e) {
		switch (e.getCode()) {
		case Z:
			zKeyHeld = true;
			break;
		case X:
			xKeyHeld = true;
			break;
		case Y:
			yKeyHeld = true;
			break;
		default:
			// do nothing
		}
	}

	@Override
	public void onKeyReleased(KeyEvent e) {
		zKeyHeld = false;
		xKeyHeld = false;
		yKeyHeld = false;
	}

	@Override
	final void applyDrag(double dx, double dy, double speed) {
		double newX = placingWorld.getSelection().getX();
		double newY = placingWorld.getSelection().getY();
		double newZ = placingWorld.getSelection().getZ();

		// The camera z angle is wrapped and converted to radians: 450 degrees becomes 90, which is
		// π/2.
		double cameraZRot = placingWorld.getCameraXform().rz.getAngle() % 360.0 / 180.0 * Math.PI;
		double cameraXRot = placingWorld.getCameraXform().rx.getAngle();
		// At camera translate Z −1000, each pixel moves the model 1 unit at normal speed.
		double zTranslationFactor = 0.001 * Math.abs(placingWorld.getPerspectiveCameraTranslateZ());
		double xRotPositive = Math.abs(cameraXRot % 360.0);

		if (handle == PlacingWorld3D.PlacingPickResult.Handle.Z || this.zKeyHeld) {

			// invert the dragging if camera is upside down
			if (xRotPositive <= 90.0 || xRotPositive > 280) { // threshold for camera upside down
				newZ -= dy * zTranslationFactor * speed;
			} else {
				newZ += dy * zTranslationFactor * speed;
			}
		} else {
			// since the camera might be rotated in different ways,
			// move the x, y according the camera rotation in z.

			double xDir;
			double yDir;

			// see every rotation condition as quadrant I-IV of the unit circle
			if (cameraXRot > 0 ? cameraXRot % 360.0 < 180.0 : cameraXRot % 360.0 < -180.0) {
				// The delta is rotated by the camera's z angle; at angle 0 this gives xDir = dx·f
				// and yDir = dy·f, while the other branch negates dy's share of yDir.
				xDir = (dx * Math.cos(cameraZRot) - dy * Math.sin(cameraZRot)) * zTranslationFactor * speed;
				yDir = (dy * Math.cos(cameraZRot) + dx * Math.sin(cameraZRot)) * zTranslationFactor * speed;
			} else {
				xDir = (dx * Math.cos(cameraZRot) + dy * Math.sin(cameraZRot)) * zTranslationFactor * speed;
				yDir = (-dy * Math.cos(cameraZRot) + dx * Math.sin(cameraZRot)) * zTranslationFactor * speed;
			}

			// Holding Y blocks x motion and holding X blocks y motion, so the held key names the
			// single axis that still moves.
			newX += yKeyHeld ? 0 : xDir;
			newY += xKeyHeld ? 0 : yDir;

		}

		// Written through the selection properties, which are bound to the model, so the model
		// moves live during the drag.
		placingWorld.getSelection().xProperty().set(newX);
		placingWorld.getSelection().yProperty().set(newY);
		placingWorld.getSelection().zProperty().set(newZ);
	}

	@Override
	protected final PlacingCommand createCommand() {
		// The selection state builds the command, so its type depends on what is currently
		// selected.
		return placingWorld.getSelection().translate(startPosition, currentPosition());
	}

	private Vector3 currentPosition() {
		float x = (float) placingWorld.getSelection().getX();
		float y = (float) placingWorld.getSelection().getY();
		float z = (float) placingWorld.getSelection().getZ();
		Vector3 position = new Vector3(x, y, z);
		return position;
	}
}
