/*
 * Keeps an undo/redo list of placement commands with a cursor between entries: entries before the
 * cursor can be undone, and entries after it can be redone. Adding a command drops the redo tail,
 * and a command that cannot be undone wipes the whole history.
 */
package ch.dalsavex.central.ddd.history;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PlacingHistory {

	private final List<PlacingCommand> commands = new LinkedList<>();

	/**
	 * Recreated in clear, because an iterator left over from before the list was cleared would
	 * fail on its next use.
	 */
	private ListIterator<PlacingCommand> cursor = this.commands.listIterator();

	public void addCommand(PlacingCommand command) {
		if (!command.canUndo()) {
			this.clear();
			return;
		}

		this.discardRedoable();
		this.cursor.add(command);
	}

	public void undo() {
		if (!this.canUndo()) {
			throw new IllegalStateException("No previous command available");
		}

		PlacingCommand command = this.cursor.previous();
		command.undo();

		// After previous(), the cursor sits just before this command, so discarding removes this
		// command and everything after it.
		if (!command.canRedo()) {
			this.discardRedoable();
		}
	}

	public void redo() {
		if (!this.canRedo()) {
			throw new IllegalStateException("No next command available");
		}

		this.cursor.next().redo();
	}

	public boolean canUndo() {
		return this.cursor.hasPrevious();
	}

	public boolean canRedo() {
		return this.cursor.hasNext();
	}

	public void clear() {
		this.commands.clear();
		this.cursor = this.commands.listIterator();
	}

	private void discardRedoable() {
		while (this.cursor.hasNext()) {
			this.cursor.next();
			this.cursor.remove();
		}
	}
}
