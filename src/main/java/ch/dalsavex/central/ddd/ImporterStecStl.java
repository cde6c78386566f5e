/*
 * Imports one STEC or STL file into the active placing pane without blocking the UI. It returns
 * false when no pane is active or the file was diverted to old STEC conversion; otherwise it
 * submits the job and returns true. A background step reads the file into models. A follow-up on
 * the FX thread hands them to the pane with a flag, true for STL and false for STEC. Failures
 * other than cancellation are shown as error dialogs.
 */
package ch.dalsavex.central.ddd;

import ch.dalsavex.central.framework.AppNotification;
import ch.dalsavex.central.framework.Importer3D;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.central.gui.windowapi.ShowDialog;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.util.Pair;

import org.apache.commons.io.FilenameUtils;

public class ImporterStecStl implements Importer3D {

	@Override
	public boolean import3DFileAsync(File file3d) {
		PlacingPane activePlacingPane = PlacingPaneIOHandler.getActivePlacingPane();
		if (activePlacingPane == null) {
			ShowDialog.showAndLogInfo("Please choose a printer model first");
			return false;
		}

		if (ImportExportUtility.offerOldStecConversion(file3d))
			return false;

		CentralExecutor cExecutor = CentralExecutor.getDefaultExecutor();
		Promise promise = cExecutor.produceAsync((state) -> {
			AppNotification.displayMesage("importing...");
			// Other extensions fall through to return null, so the FX step hands nothing over and
			// no error is shown.
			switch (FilenameUtils.getExtension(file3d.getPath()).toLowerCase()) {
			case "stl":
				if (confirmLargeFileImport(file3d)) {
					Print3DModel model = Print3DModel.fromSTL(file3d, FilenameUtils.getBaseName(file3d.getName()), true);
					if (model == null)
						throw new IllegalArgumentException("The file " + file3d.getName() + " could not be read as STL.");
					return new Pair<Collection<Print3DModel>, Boolean>(Collections.singleton(model), true);
				} else
					throw new CancellationException("User cancelled model import");
			case "stec":
				return new Pair<Collection<Print3DModel>, Boolean>(ImportExportUtility.importModels(file3d), false);
			}
			return null;
		}).thenAcceptFX((rv, state) -> {
			if (rv != null)
				activePlacingPane.handoverPrint3DModel(rv.getKey(), rv.getValue());
		}).thenCatchFX((throwable, state) -> {
			// A cancellation may arrive bare or wrapped, so both the throwable and its cause are
			// checked before an error is shown.
			if (!(throwable instanceof CancellationException) && !(throwable.getCause() instanceof CancellationException))
				ShowDialog.showAndLogError(0, "Import of " + file3d.getName() + " failed", throwable instanceof Exception ? (Exception) throwable : new Exception(throwable), false);
		});

		cExecutor.submit(promise, "Importing " + file3d.getName());
		return true;
	}

	private static boolean confirmLargeFileImport(File file3d) {
		// Files up to 50,000,000 bytes pass at once. Larger ones pass only if the heap limit is
		// known and is at least 50 times the file size: a 100 MB file needs 5 GB of max heap, so
		// with a 4 GB limit the user is asked.
		if (file3d.length() <= 50000000l || ( // 50mB
		(Runtime.getRuntime().maxMemory() >= file3d.length() * 50l) && !(Runtime.getRuntime().maxMemory() == Long.MAX_VALUE)))
			return true;
		// The dialog must run on the FX thread while this thread waits, so the dialog callbacks
		// pass the answer back through an atomic flag and release a semaphore. Called from the FX
		// thread itself, this would block forever.
		Semaphore sema = new Semaphore(0);
		AtomicBoolean atomicBoolean = new AtomicBoolean();
		Platform.runLater(() -> {
			ShowDialog.showAndLogConfirmation("The STL file you are importing is very large."
					+ "If you experience issues you may want to increase systems RAM. Press OK to continue anyway.", () -> {
						atomicBoolean.set(true);
						sema.release();
					}, () -> {
						atomicBoolean.set(false);
						sema.release();
					});
		});
		try {// wait for the user's answer from the FX thread
			sema.acquire();
		} catch (InterruptedException e) {
			// An interrupted wait counts as a refusal, which the caller turns into a cancellation
			// that the error handler ignores.
			return false;
		}
		return atomicBoolean.get();
	}

}
