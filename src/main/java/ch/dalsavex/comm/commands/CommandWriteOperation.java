/*
 * Takes one command at a time to write, and may fail with an IOException.
 */
package ch.dalsavex.comm.commands;

import java.io.IOException;

public interface CommandWriteOperation {

	public void write(Command command) throws IOException;

}
