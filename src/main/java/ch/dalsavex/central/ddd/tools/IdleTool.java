/*
 * The default tool, which turns raw input into selection changes or into other tools.
 * Primary-button presses change the selection or start a drag on a Z or rotation handle. Mouse
 * drags start translate, camera rotate or camera pan tools with this tool as the next tool, so
 * finishing a drag returns here. Scroll and zoom starts hand off to CameraZoomTool. Shortcut+R
 * loads the model named by the dev.testmodel config key.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.ddd.history.AddCommand;
import ch.dalsavex.central.framework.ConfigManager;

import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.util.NoSuchElementException;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

public class IdleTool extends PlacingTool {

	public IdleTool(PlacingWorld3D placingWorld3D) {
		super(placingWorld3D);
	}

	@Override
	public void onMousePressed(MouseEvent e) {
		// Secondary and middle buttons only matter once dragging starts, in onMouseDragged.
		if (!e.isPrimaryButtonDown()) {
			// we are only interested in primary
			return;
		}

		PlacingWorld3D.PlacingPickResult pickResult = placingWorld.checkPickResult(e.getPickResult());
		// A null pick means empty space: with ctrl held the selection is kept, so a stray click
		// does not lose a multi-selection.
		if (pickResult == null) {
			if (e.isControlDown()) {
				return;
			} else {
				// deselect all
				placingWorld.getSelectedModels().clear();
				return;
			}
		}

		// A pick carries either a model or a handle; ctrl-clicking an unselected model adds it to
		// the selection, and a plain click replaces the selection with it.
		if (pickResult.getPrint3DModel() != null) {
			// clicked on model
			if (!placingWorld.getSelectedModels().contains(pickResult.getPrint3DModel())) {
				// select it
				if (!e.isControlDown()) {
					// deselect all if ctrl is not pressed
					placingWorld.getSelectedModels().clear();
				}
				placingWorld.getSelectedModels().add(pickResult.getPrint3DModel());
				return;
			} else {
				// model is already selected -> maybe deselect if
				// ctrl is down
				if (e.isControlDown()) {
					// Pressing an already selected model without ctrl changes nothing here;
					// narrowing a multi-selection is left to onMouseReleased.
					placingWorld.getSelectedModels().remove(pickResult.getPrint3DModel());
					return;
				}
			}
		} else {
			// clicked on handle

			switch (pickResult.getHandle()) {
			case Z:
				// The Z handle is passed on so the translate tool moves along z only, and this
				// tool is its next tool.
				placingWorld.setActiveTool(new TranslateDragTool(placingWorld, this, e.getSceneX(), e.getSceneY(),
						PlacingWorld3D.PlacingPickResult.Handle.Z));
				break;
			case ROLL:
			case PITCH:
			case YAW:
				// Rotation handles get a fresh IdleTool as next tool instead of this one.
				// RotateDragTool reads the first selected model as the single one.
				placingWorld
						.setActiveTool(new RotateDragTool(placingWorld, pickResult.getHandle(), e, new IdleTool(placingWorld)));
				break;
			// Any other handle value is ignored on press.
			default:
				// do nothing
			}
		}

	}

	@Override
	public void onMouseReleased(MouseEvent e) {
		PlacingWorld3D.PlacingPickResult pickResult = placingWorld.checkPickResult(e.getPickResult());
		if (pickResult == null) {
			// user clicked in empty space
			return;
		}

		// A plain click on a model while several are selected leaves only that model selected;
		// ctrl keeps the multi-selection.
		if (pickResult.getPrint3DModel() != null) {
			// clicked on model
			if (!e.isControlDown() && placingWorld.getSelectedModels().size() > 1) {
				// no ctrl is pressed and we have selected multiple models.
				// -> then only select the clicked model
				placingWorld.getSelectedModels().clear();
				placingWorld.getSelectedModels().add(pickResult.getPrint3DModel());
				return;
			}
		}
	}

	@Override
	public void onMouseDragged(MouseEvent e) {
		if (e.isPrimaryButtonDown()) {
			if (!placingWorld.getSelectedModels().isEmpty()) {
				// A primary drag with nothing selected starts no tool; with no handle given, the
				// translate tool moves freely in x and y.
				placingWorld.setActiveTool(new TranslateDragTool(placingWorld, e.getSceneX(), e.getSceneY(), this));
			}
		} else if (e.isSecondaryButtonDown()) {
			placingWorld.setActiveTool(new CameraRotationTool(placingWorld, this, e.getSceneX(), e.getSceneY()));
		} else if (e.isMiddleButtonDown()) {
			placingWorld.setActiveTool(new CameraTranslationTool(placingWorld, this, e.getSceneX(), e.getSceneY()));
		}
	}

	@Override
	public void onScrollStarted(ScrollEvent e) {
		// Scroll gestures start with a last zoom factor of 0.0, while pinch gestures start from
		// the event's own factor.
		placingWorld.setActiveTool(new CameraZoomTool(placingWorld, this, 0.0));
	}

	@Override
	public void onZoomStarted(ZoomEvent e) {
		placingWorld.setActiveTool(new CameraZoomTool(placingWorld, this, e.getZoomFactor()));
	}

	@Override
	public void onScroll(ScrollEvent e) {
		// Scroll events that reach this tool directly, outside a scroll gesture, move the camera
		// with the same 0.5 step as CameraZoomTool.
		e.consume();

		if (!placingWorld.isParallelCameraActive()) {
			return;
		}

		double z = placingWorld.getPerspectiveCameraTranslateZ();
		double modifier = 0.5;
		double newZ = z + e.getDeltaY() * modifier;
		placingWorld.setPerspectiveCameraTranslateZ(newZ);
	}

	@Override
	public void onKeyReleased(KeyEvent e) {
		// isShortcutDown is JavaFX's platform shortcut modifier, so the key combination differs by
		// operating system.
		if (e.isShortcutDown() && e.getCode() == KeyCode.R) {
			try {
				String path = ConfigManager.getConfig().getString("dev.testmodel");
				File modelFile = new File(path);
				Print3DModel model = Print3DModel.fromSTL(modelFile, modelFile.getName(), false);
				// Added through a command, so the load goes into history like any other change.
				placingWorld.submitCommand(new AddCommand(model, placingWorld, true), true);
			} catch (NullPointerException | NoSuchElementException e2) {
				// do nothing
			} catch (UncheckedExecutionException ex) {
				// An UncheckedExecutionException from loading is reported as a missing file; a
				// missing config key or null path is ignored silently.
				System.out.printf("file doesn't exist (%s)\n",
						ConfigManager.getConfig().getString("dev.testmodel"));
			}
		}
	}
}
