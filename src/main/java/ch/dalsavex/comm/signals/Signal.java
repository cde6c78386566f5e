/*
 * Base signal type with a name and a link back to the requesting command.
 */
package ch.dalsavex.comm.signals;

import ch.dalsavex.comm.commands.Command;

public interface Signal {
	Command getCommandThatRequestedThisSignal();

	void setCommandThatRequestedThisSignal(Command command);
	
	public String getName();
}
