/*
 * Initial state, with nothing selected. Adding a model moves to SingleSelectionState, while
 * removing or clearing throws because there is nothing to take away. Every action stays disabled,
 * as inherited from SelectionState.
 */
package ch.dalsavex.central.ddd.selection;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;

import java.util.Collection;

final class EmptySelectionState extends SelectionState {

	private final PlacingWorld3D world;

	EmptySelectionState(PlacingWorld3D world) {
		this.world = world;
	}

	@Override
	public final SelectionState transitionOnAdd(Print3DModel newObject) {
		return new SingleSelectionState(newObject, this.world);
	}

	@Override
	public final SelectionState transitionOnRemove(Print3DModel removedObject) {
		throw new IllegalStateException("Cannot remove object if none is selected");
	}

	@Override
	public final SelectionState transitionOnClear(Collection<? extends Print3DModel> removedObjects) {
		throw new IllegalStateException("Cannot clear objects if none is selected");
	}

}
