/*
 * Records adding one model to the world. Undo removes it, and redo adds it again with the stored
 * autoplace flag. Because canRedo is false, PlacingHistory drops this entry and every later one as
 * soon as it is undone.
 */
package ch.dalsavex.central.ddd.history;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;

public class AddCommand implements PlacingCommand {

	private final Print3DModel model;
	private final PlacingWorld3D world;
	private final boolean autoplace;

	public AddCommand(Print3DModel model, PlacingWorld3D world, boolean autoplace) {
		this.model = model;
		this.world = world;
		this.autoplace = autoplace;
	}

	@Override
	public void undo() {
		this.world.removePrint3DModel(this.model);
	}

	@Override
	public void redo() {
		this.world.addPrint3DModel(this.model, this.autoplace);
	}

	@Override
	public boolean canRedo() {
		return false;
	}
}
