/*
 * Records one model's move between two positions. Undo sets the translation to the old position
 * and redo sets it to the new one.
 */
package ch.dalsavex.central.ddd.history;

import ch.dalsavex.central.ddd.Print3DModel;

import com.badlogic.gdx.math.Vector3;

public class MoveCommand implements PlacingCommand {

	private final Print3DModel model;
	private final Vector3 oldPosition;
	private final Vector3 newPosition;

	public MoveCommand(Print3DModel object, Vector3 oldPosition, Vector3 newPosition) {
		this.model = object;
		// Copies are stored so that later changes to the caller's vectors cannot alter the
		// recorded positions.
		this.oldPosition = oldPosition.cpy();
		this.newPosition = newPosition.cpy();
	}

	@Override
	public void undo() {
		this.model.setTranslation(this.oldPosition.x, this.oldPosition.y, this.oldPosition.z);
	}

	@Override
	public void redo() {
		this.model.setTranslation(this.newPosition.x, this.newPosition.y, this.newPosition.z);
	}
}
