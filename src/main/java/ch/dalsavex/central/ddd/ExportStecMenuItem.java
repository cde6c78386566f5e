/*
 * Adds a File-menu entry that exports every 3D model of the active placing pane to a .stec file.
 * On click it checks that a pane is active and opens a save dialog that starts in the last
 * remembered export folder. It then stores the chosen folder back to the public config and submits
 * the export to the default executor.
 */
package ch.dalsavex.central.ddd;

import ch.dalsavex.central.framework.AppNotification;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.gui.windowapi.MainMenuItem;
import ch.dalsavex.central.gui.windowapi.ShowDialog;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Popup;

public class ExportStecMenuItem extends MainMenuItem {
	public ExportStecMenuItem() {
		super("Save Print Job");

		getMenuItem().setOnAction(t -> {
			PlacingPane activePlacingPane = PlacingPaneIOHandler.getActivePlacingPane();
			if (activePlacingPane == null) {
				ShowDialog.showAndLogInfo("Please choose a printer model first");
				return;
			}
			FileChooser fileChooser = new FileChooser();

			File initialDirectory;
			// The remembered folder is used only when the key exists and the folder exists and is
			// readable; otherwise the chooser keeps its own default start folder.
			if (ConfigManager.getConfig().containsKey("export.printjobdirectory")
					&& (initialDirectory = new File(ConfigManager.getConfig().getString("export.printjobdirectory"))).exists()
					&& initialDirectory.canRead())
				fileChooser.setInitialDirectory(initialDirectory);

			fileChooser.setTitle("Choose save location");
			fileChooser.setInitialFileName("printjob.stec");

			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Dalsavex Export Files", "*.stec"));
			// showSaveDialog returns null when the user cancels, and then nothing is stored or
			// exported.
			File saveFile = fileChooser.showSaveDialog(new Popup());
			if (saveFile == null)
				return;
			// The folder is saved before the export runs, so it is remembered even if the export
			// later fails.
			ConfigManager.saveValueToPublicConfig("export.printjobdirectory", saveFile.getParentFile().getAbsolutePath());

			CentralExecutor cExecutor = CentralExecutor.getDefaultExecutor();
			// The export runs off the FX thread, using the pane and file captured when the dialog
			// closed.
			cExecutor.submit(cExecutor.runAsync(() -> {
				AppNotification.displayMesage("exporting...");
				ImportExportUtility.exportModels(activePlacingPane.getPlacingWorld3D().getAllPrint3DModels(), saveFile);
			}), "Exporting printjob");
		});
	}

	@Override
	public int getOrderPriority() {
		return 5;
	}

	@Override
	public String getTargetMainMenuID() {
		return "FILE";
	}

	/**
	 * This entry is offered on Windows, macOS and Linux alike.
	 */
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
