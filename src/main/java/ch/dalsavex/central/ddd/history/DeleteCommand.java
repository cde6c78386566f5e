/*
 * Removes a list of models from the world when redone. It reports canUndo as false and its undo
 * throws, so PlacingHistory wipes the whole history instead of storing this command.
 */
package ch.dalsavex.central.ddd.history;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;

import java.util.Collections;
import java.util.List;

public class DeleteCommand implements PlacingCommand {

	private final List<Print3DModel> models;
	private final PlacingWorld3D world;

	public DeleteCommand(List<Print3DModel> models, PlacingWorld3D world) {
		this.models = models;
		this.world = world;
	}

	/**
	 * Single-model form, wrapped in an immutable one-element list.
	 */
	public DeleteCommand(Print3DModel toDelete, PlacingWorld3D world) {
		this(Collections.singletonList(toDelete), world);
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public void undo() {
		throw new IllegalStateException("Delete cannot be undone");
	}

	@Override
	public void redo() {
		this.models.forEach(this.world::removePrint3DModel);
	}
}
