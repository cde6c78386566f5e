/*
 * Adds an import entry to the FILE main menu on Windows, OS X and Linux. Choosing it opens a
 * multi-file chooser that starts in the last used import folder. It stores the folder of the first
 * chosen file back into the public config and hands every chosen file to one Importer3D found
 * through ServiceLoader.
 */
package ch.dalsavex.central.ddd;

import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.Importer3D;
import ch.dalsavex.central.gui.windowapi.MainMenuItem;

import java.io.File;
import java.util.List;
import java.util.ServiceLoader;

import javafx.stage.FileChooser;
import javafx.stage.Popup;

public class ImportStecMenuItem extends MainMenuItem {

	private final Importer3D importer;

	public ImportStecMenuItem() {
		super("Import Print Job");
		// Takes the first registered Importer3D provider; if none is registered, next() throws and
		// the menu item cannot be built.
		importer = ServiceLoader.load(Importer3D.class).iterator().next();

		getMenuItem().setOnAction(t -> {
			FileChooser fileChooser = new FileChooser();

			File initialDirectory;
			// The remembered folder is used only if the key exists and the folder still exists and
			// is readable; otherwise the chooser opens at its default location.
			if (ConfigManager.getConfig().containsKey("import.printjobdirectory")
					&& (initialDirectory = new File(ConfigManager.getConfig().getString("import.printjobdirectory"))).exists()
					&& initialDirectory.canRead())
				fileChooser.setInitialDirectory(initialDirectory);

			fileChooser.setTitle("Choose file to import");

			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Dalsavex 3D Files", "*.stec", "*stl"));
			List<File> importfiles = fileChooser.showOpenMultipleDialog(new Popup());
			if (importfiles == null || importfiles.isEmpty())
				return;

			ConfigManager.saveValueToPublicConfig("import.printjobdirectory", importfiles.get(0).getParentFile().getAbsolutePath());

			for (File importfile : importfiles)
				importer.import3DFileAsync(importfile);
		});
	}

	@Override
	public int getOrderPriority() {
		return 4;
	}

	@Override
	public String getTargetMainMenuID() {
		return "FILE";
	}

	@Override
	public boolean forWindows() {
		return true;
	}

	@Override
	public boolean forOSX() {
		return true;
	}

	@Override
	public boolean forLinux() {
		return true;
	}
}
