/*
 * Pastes copies of a list of models. The copies are made once, at construction. The first redo
 * places and selects them, later redos re-add the same copies at their stored positions, and undo
 * removes them.
 */
package ch.dalsavex.central.ddd.history;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point3D;

import lombok.NonNull;

public class CopyCommmand implements PlacingCommand {

	private final PlacingWorld3D world;
	private final List<Print3DModel> copies;
	/**
	 * Stays false until the first redo, so auto-placement happens only once and a redo after undo
	 * restores the earlier positions exactly.
	 */
	private boolean pasted = false;

	public CopyCommmand(@NonNull List<Print3DModel> originalModels, @NonNull PlacingWorld3D world) {
		if (originalModels.size() == 0) {
			throw new IllegalArgumentException("At least one model required");
		}
		this.world = world;

		// Copies are made here, so later changes to the passed list do not change what gets
		// pasted.
		this.copies = originalModels.stream().map(Print3DModel::copy).collect(Collectors.toList());
	}

	@Override
	public void undo() {
		this.copies.forEach(this.world::removePrint3DModel);
	}

	@Override
	public void redo() {
		if (this.pasted) {
			this.copies.forEach(c -> this.world.addPrint3DModel(c, false));
			return;
		}

		// The first copy is auto-placed; the others are shifted by the same offset
		Print3DModel main = this.copies.get(0);
		Point3D anchor = positionOf(main);

		this.world.addPrint3DModel(this.copies.get(0), true);
		Point3D newAnchor = positionOf(main);
		// The offset that auto-placement gave the first copy. For example, moving it from (0,0,0)
		// to (10,5,0) gives (10,5,0), so a copy at (2,0,0) lands at (12,5,0) and the group keeps
		// its layout.
		Point3D diff = newAnchor.subtract(anchor);

		for (int i = 1; i < this.copies.size(); i++) {
			Print3DModel model = this.copies.get(i);
			Point3D newPos = positionOf(model).add(diff);
			model.setTranslation(newPos.getX(), newPos.getY(), newPos.getZ());
			this.world.addPrint3DModel(model, false);
		}

		// The pasted copies replace the current selection.
		this.world.getSelectedModels().clear();
		this.world.getSelectedModels().addAll(this.copies);
		this.pasted = true;
	}

	private static Point3D positionOf(Print3DModel model) {
		return new Point3D(model.getTx(), model.getTy(), model.getTz());
	}

}
