/*
 * Describes a print job: a build, a target printer and layers that each hold one MakeLayer command
 * followed by a list of further layer commands. writeOut stores the job in a file.
 */
package ch.dalsavex.comm;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.commands.MakeLayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface PrintJob {

	/**
	 * Layer commands can be appended, or inserted at an index, either one at a time or as a whole
	 * list.
	 */
	public interface Layer {
		public MakeLayer getMakeLayerCommand();

		public List<? extends Command> getLayerCommands();

		public void addAllLayerCommands(List<? extends Command> layerCommands);

		public void addAllLayerCommands(int index, List<? extends Command> layerCommands);

		public void addLayerCommand(Command layerCommand);

		public void addLayerCommand(int index, Command layerCommand);
	}

	public void writeOut(File file) throws FileNotFoundException, IOException;

	public ConnectedPrinter getPrinter();

	public void setPrinter(ConnectedPrinter printer);

	void setBuild(Build build);

	public Build getBuild();
}
