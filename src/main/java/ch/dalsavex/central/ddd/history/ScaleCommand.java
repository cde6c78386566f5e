/*
 * Records a uniform scale change of one model. Undo and redo write the old or new factor to all
 * three axes.
 */
package ch.dalsavex.central.ddd.history;

import ch.dalsavex.central.ddd.Print3DModel;

public class ScaleCommand implements PlacingCommand {

	private final Print3DModel model;
	private final double oldScale;
	private final double newScale;

	public ScaleCommand(Print3DModel object, double oldScale, double newScale) {
		this.model = object;
		this.oldScale = oldScale;
		this.newScale = newScale;
	}

	@Override
	public void undo() {
		this.model.setScaling(this.oldScale, this.oldScale, this.oldScale);
	}

	@Override
	public void redo() {
		this.model.setScaling(this.newScale, this.newScale, this.newScale);
	}
}
