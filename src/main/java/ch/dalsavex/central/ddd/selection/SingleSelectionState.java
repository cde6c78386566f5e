/*
 * Keeps a selection of one Print3DModel. The constructor binds the inherited translation, scale
 * and rotation properties both ways to that model, so a tool that writes to the selection moves
 * the model at once, and model changes show up in the selection. Adding, removing or clearing
 * unbinds first and then returns a new ActiveSelectionState or EmptySelectionState for the same
 * world. The command methods build history commands for this one model from old and new values,
 * and every is...Enabled method returns true.
 */
package ch.dalsavex.central.ddd.selection;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.ddd.history.CompoundCommand;
import ch.dalsavex.central.ddd.history.CopyCommmand;
import ch.dalsavex.central.ddd.history.DeleteCommand;
import ch.dalsavex.central.ddd.history.MoveCommand;
import ch.dalsavex.central.ddd.history.PlacingCommand;
import ch.dalsavex.central.ddd.history.RotateCommand;
import ch.dalsavex.central.ddd.history.ScaleCommand;
import ch.dalsavex.central.framework.threading.ExecutionState;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javafx.geometry.Point3D;

final class SingleSelectionState extends SelectionState {
	private final Print3DModel model;
	private final PlacingWorld3D world;

	SingleSelectionState(Print3DModel model, PlacingWorld3D world) {
		this.model = model;
		this.world = world;

		// ------------------------------
		// bidirectional binds to every property
		// ------------------------------

		// translate
		xProperty().bindBidirectional(this.model.getTranslation().xProperty());
		yProperty().bindBidirectional(this.model.getTranslation().yProperty());
		zProperty().bindBidirectional(this.model.getTranslation().zProperty());

		// scale
		scaleProperty().bindBidirectional(this.model.getScale().xProperty());
		// JavaFX bidirectional binding first copies the model value into the selection property
		// and then pushes each change to every bound partner. After these three binds the model's
		// x, y and z scale therefore all take the z scale, and from then on they stay uniform.
		scaleProperty().bindBidirectional(this.model.getScale().yProperty());
		scaleProperty().bindBidirectional(this.model.getScale().zProperty());

		// rotate
		yawProperty().bindBidirectional(this.model.yawProperty());
		pitchProperty().bindBidirectional(this.model.pitchProperty());
		rollProperty().bindBidirectional(this.model.rollProperty());
	}

	@Override
	public final SelectionState transitionOnAdd(Print3DModel newObject) {
		// Unbinding before the state is replaced keeps the model from staying tied to this state's
		// properties once the selection has changed.
		unbindFromModel();
		return new ActiveSelectionState(world);
	}

	@Override
	public final SelectionState transitionOnRemove(Print3DModel removedObject) {
		// Any removal leads to the empty state, whichever model was removed, because this state
		// only ever holds one model.
		unbindFromModel();
		return new EmptySelectionState(world);
	}

	@Override
	public final SelectionState transitionOnClear(Collection<? extends Print3DModel> removedObjects) {
		unbindFromModel();
		return new EmptySelectionState(world);
	}

	@Override
	public final PlacingCommand delete() {
		return new DeleteCommand(model, world);
	}

	@Override
	public final PlacingCommand copy() {
		// The single model goes into a one-element list, since CopyCommmand takes a collection of
		// models.
		return new CopyCommmand(Collections.singletonList(model), world);
	}

	@Override
	public final PlacingCommand translate(Vector3 oldPosition, Vector3 newPosition) {
		return new MoveCommand(model, oldPosition, newPosition);
	}

	@Override
	public final PlacingCommand rotate(Quaternion oldRotation, Quaternion newRotation) {
		return new RotateCommand(model, oldRotation, newRotation);
	}

	@Override
	public final PlacingCommand scale(double oldScale, double newScale) {
		return new ScaleCommand(model, oldScale, newScale);
	}

	@Override
	public final PlacingCommand resetPosition() {
		// The current translation is converted to floats because the libGDX vectors used by
		// MoveCommand are float-based.
		final Vector3 fromVect = new Vector3((float) model.getTx(), (float) model.getTy(), (float) model.getTz());
		final Vector3 toVect = model.getInitialTranslation().scl(-1);
		// libGDX setEulerAngles takes degrees in yaw, pitch, roll order, so the model's current
		// angles are packed into the start rotation unchanged.
		final Quaternion fromRot = new Quaternion().setEulerAngles((float) model.getYaw(), (float) model.getPitch(),
				(float) model.getRoll());
		// Only the x scale is read as the start scale; this is enough because the binds keep all
		// three axes equal.
		final double fromScale = model.getSx();

		// Resets to the file position (the negated initial translation), scale 1.0 and the identity
		// rotation.
		return new CompoundCommand(new MoveCommand(model, fromVect, toVect), new ScaleCommand(model, fromScale, 1.0),
				new RotateCommand(model, fromRot, new Quaternion()));
	}

	@Override
	public final PlacingCommand autoPlace() {
		final Vector3 fromVect = new Vector3((float) model.getTx(), (float) model.getTy(), (float) model.getTz());
		final Optional<Point3D> autoplacerPos = world.getAutoplacer().autoplace(world.getPreferredPrinterCuboid(),
				model);

		// When the autoplacer returns an empty Optional, the target equals the start, so the
		// result is a move to the same spot rather than null.
		final Vector3 toVect = autoplacerPos
				.map(pos -> new Vector3((float) pos.getX(), (float) pos.getY(), (float) pos.getZ())).orElse(fromVect);

		return new MoveCommand(model, fromVect, toVect);
	}

	@Override
	public final PlacingCommand smartRotate(ExecutionState executionState) {
		final Quaternion fromRot = new Quaternion().setEulerAngles((float) model.getYaw(), (float) model.getPitch(),
				(float) model.getRoll());
		// The ExecutionState is handed straight to the model, which computes the target rotation
		// itself.
		final Quaternion toRot = model.getSmartRotation(executionState);
		return new RotateCommand(model, fromRot, toRot);
	}

	/**
	 * Must mirror the constructor's binds one for one; any pair left bound would keep the model
	 * and the selection coupled.
	 */
	private void unbindFromModel() {
		xProperty().unbindBidirectional(model.getTranslation().xProperty());
		yProperty().unbindBidirectional(model.getTranslation().yProperty());
		zProperty().unbindBidirectional(model.getTranslation().zProperty());

		scaleProperty().unbindBidirectional(model.getScale().xProperty());
		scaleProperty().unbindBidirectional(model.getScale().yProperty());
		scaleProperty().unbindBidirectional(model.getScale().zProperty());

		yawProperty().unbindBidirectional(model.yawProperty());
		pitchProperty().unbindBidirectional(model.pitchProperty());
		rollProperty().unbindBidirectional(model.rollProperty());
	}

	@Override
	public final boolean isDeleteEnabled() {
		return true;
	}

	@Override
	public final boolean isCopyEnabled() {
		return true;
	}

	@Override
	public final boolean isTranslateEnabled() {
		return true;
	}

	@Override
	public final boolean isRotateEnabled() {
		return true;
	}

	@Override
	public final boolean isScaleEnabled() {
		return true;
	}

	@Override
	public final boolean isResetPositionEnabled() {
		return true;
	}

	@Override
	public final boolean isAutoPlaceEnabled() {
		return true;
	}

	@Override
	public final boolean isSmartRotateEnabled() {
		return true;
	}
}
