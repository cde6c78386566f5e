/*
 * Rotates the single selected model about one of its own axes by dragging around the model's
 * screen centre. Each drag measures the angle between the press offset and the current offset from
 * that centre, and applies it on top of the rotation taken at the start. On release, a rotate
 * command from the start rotation to the final one is submitted.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.ddd.history.PlacingCommand;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

import lombok.NonNull;

public class RotateDragTool extends PlacingTool {
	private final Point2D startOffset;
	private final Vector3 axis;
	private final Point2D center;
	private final Quaternion startRotation;
	private static final Vector3 UP = new Vector3(0, 1, 0);

	RotateDragTool(PlacingWorld3D placingWorld3D, @NonNull PlacingWorld3D.PlacingPickResult.Handle axis,
			MouseEvent startEvent, PlacingTool nextTool) {
		super(placingWorld3D, nextTool);

		// Checked only when assertions are enabled; otherwise the first selected model is used.
		assert (placingWorld3D.getSelectedModels().size() == 1);

		// get center of selected model
		this.center = ((Print3DModel) placingWorld3D.getSelectedModels().get(0)).getNode().localToScreen(0, 0, 0);

		// get mouse offset from selected model center
		Point2D mousePos = new Point2D(startEvent.getScreenX(), startEvent.getScreenY());
		// The screen-space vector from the model centre to the press point; later offsets are
		// measured against it.
		this.startOffset = mousePos.subtract(center);

		this.startRotation = new Quaternion().setEulerAngles((float) placingWorld.getSelection().getYaw(),
				(float) placingWorld.getSelection().getPitch(), (float) placingWorld.getSelection().getRoll());

		// The chosen local axis is turned into world space by the start rotation; with the
		// identity rotation, YAW gives (0,1,0).
		switch (axis) {
		case YAW:
			this.axis = startRotation.transform(new Vector3(0, 1, 0));
			break;
		case PITCH:
			this.axis = startRotation.transform(new Vector3(1, 0, 0));
			break;
		case ROLL:
			this.axis = startRotation.transform(new Vector3(0, 0, 1));
			break;
		default:
			throw new IllegalStateException("Received unknown axis");
		}
	}

	@Override
	public void onMouseDragged(MouseEvent e) {
		Point2D mousePos = new Point2D(e.getScreenX(), e.getScreenY());
		Point2D offset = mousePos.subtract(center);

		// Point2D.angle returns an unsigned angle from 0 to 180 degrees, or NaN when either vector
		// has zero length, as with the cursor on the centre.
		double angle = startOffset.angle(offset);

		if (Double.isNaN(angle)) {
			return;
		}

		float cameraXRot = (float) placingWorld.getCameraXform().getRx();
		float cameraZRot = (float) placingWorld.getCameraXform().getRz();

		// The camera's up direction is built from its z and x rotations, so axisUp tells whether
		// the rotation axis faces roughly toward that up direction.
		Quaternion rotateCameraQuaternion = new Quaternion().setEulerAngles(0, 0, cameraZRot)
				.mul(new Quaternion().setEulerAngles(0, cameraXRot, 0));
		Vector3 cameraUpVector = RotateDragTool.UP.cpy().mul(rotateCameraQuaternion).nor();
		boolean axisUp = axis.dot(cameraUpVector) >= 0;

		// The sign of the 2D cross product gives the turning direction: start (1,0) and now (0,1)
		// gives 1, so 90 stays 90; start (0,1) and now (1,0) gives −1, so 90 becomes 270.
		boolean counterClockwise = startOffset.getX() * offset.getY() - startOffset.getY() * offset.getX() > 0;

		angle = (float) (counterClockwise ? angle : 360.0 - angle);

		// Flipped again when the axis faces away from camera up, so the rotation follows the
		// cursor from either side of the model.
		angle = axisUp ? angle : 360 - angle;

		// The rotation is rebuilt from the start rotation on every event rather than added step by
		// step, so repeated drag events do not pile up error.
		Quaternion rot = new Quaternion(axis, (float) angle).mul(startRotation).nor();
		placingWorld.getSelection().setYaw(rot.getYaw());
		placingWorld.getSelection().setPitch(rot.getPitch());
		placingWorld.getSelection().setRoll(rot.getRoll());
	}

	@Override
	public void onMouseReleased(MouseEvent e) {
		float yaw = (float) placingWorld.getSelection().getYaw();
		float pitch = (float) placingWorld.getSelection().getPitch();
		float roll = (float) placingWorld.getSelection().getRoll();

		// The selection already shows the final angles, so the command only records start and end
		// for history.
		PlacingCommand c = placingWorld.getSelection().rotate(startRotation,
				new Quaternion().setEulerAngles(yaw, pitch, roll));
		placingWorld.submitCommand(c, false);

		finish();
	}
}
