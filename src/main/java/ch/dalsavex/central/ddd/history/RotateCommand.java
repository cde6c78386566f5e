/*
 * Records one model's rotation change as two quaternions. Undo or redo applies the old or new one
 * to the model as roll, pitch and yaw angles.
 */
package ch.dalsavex.central.ddd.history;

import ch.dalsavex.central.ddd.Print3DModel;

import com.badlogic.gdx.math.Quaternion;

public class RotateCommand implements PlacingCommand {

	private final Print3DModel model;
	private final Quaternion oldRotation;
	private final Quaternion newRotation;

	public RotateCommand(Print3DModel object, Quaternion oldRotation, Quaternion newRotation) {
		this.model = object;
		// Copies keep the recorded rotations fixed even if the caller reuses its quaternion
		// objects.
		this.oldRotation = oldRotation.cpy();
		this.newRotation = newRotation.cpy();
	}

	@Override
	public void undo() {
		this.model.setRotation(this.oldRotation.getRoll(), this.oldRotation.getPitch(), this.oldRotation.getYaw());
	}

	@Override
	public void redo() {
		this.model.setRotation(this.newRotation.getRoll(), this.newRotation.getPitch(), this.newRotation.getYaw());
	}
}
