/*
 * Groups several commands into one history entry. Redo runs them in the given order and undo runs
 * them in reverse, so later steps are reverted before earlier ones.
 */
package ch.dalsavex.central.ddd.history;

public class CompoundCommand implements PlacingCommand {

	private final PlacingCommand[] commands;

	public CompoundCommand(PlacingCommand... commands) {
		this.commands = commands;
	}

	@Override
	public void undo() {
		for (int i = this.commands.length - 1; i >= 0; i--) {
			this.commands[i].undo();
		}
	}

	@Override
	public void redo() {
		for (int i = 0; i < this.commands.length; i++) {
			this.commands[i].redo();
		}
	}
}
