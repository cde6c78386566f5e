/*
 * An undoable placement action; canUndo and canRedo default to true.
 */
package ch.dalsavex.central.ddd.history;

public interface PlacingCommand {

	void undo();

	void redo();

	default boolean canUndo() {
		return true;
	}

	default boolean canRedo() {
		return true;
	}

}
