/*
 * Selection state for several selected models. It offers delete, copy, translate, scale and smart
 * rotate over every model in the world's selection, and returns each as a command for the history.
 * While active, it listens to its own x, y, z and scale properties and applies each change as a
 * delta to all selected models. The listeners are removed before it hands over to another state,
 * so this instance stops moving models after it is replaced.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class ActiveSelectionState extends SelectionState {

	private final PlacingWorld3D world;
	/**
	 * Listeners are kept in fields so that removeListeners can detach these same instances later.
	 */
	private final ChangeListener<Number> xListener = (observable, oldValue, newValue) -> onXChanged(observable, oldValue, newValue);
	private final ChangeListener<Number> yListener = (observable, oldValue, newValue) -> onYChanged(observable, oldValue, newValue);
	private final ChangeListener<Number> zListener = (observable, oldValue, newValue) -> onZChanged(observable, oldValue, newValue);
	private final ChangeListener<Number> scaleListener = (observable, oldValue, newValue) -> onScaleChanged(observable, oldValue, newValue);

	ActiveSelectionState(PlacingWorld3D world) {
		this.world = world;

		this.xProperty().addListener(this.xListener);
		this.yProperty().addListener(this.yListener);
		this.zProperty().addListener(this.zListener);
		this.scaleProperty().addListener(this.scaleListener);
	}

	@Override
	public SelectionState transitionOnAdd(Print3DModel newObject) {
		// Adding a model to a multi-selection keeps this state.
		return this;
	}

	@Override
	public SelectionState transitionOnRemove(Print3DModel removedObject) {
		// The selection is read after the removal. More than one remaining model keeps this state,
		// and exactly one remaining model switches to SingleSelectionState.
		if (this.world.getSelectedModels().size() > 1) {
			return this;
		} else {
			assert (this.world.getSelectedModels().size() == 1) : "transitionOnRemove was called but selection is empty (cleared)";
			this.removeListeners();
			return new SingleSelectionState(this.world.getSelectedModels().get(0), this.world);
		}
	}

	@Override
	public SelectionState transitionOnClear(Collection<? extends Print3DModel> removedObjects) {
		this.removeListeners();
		return new EmptySelectionState(this.world);
	}

	@Override
	public PlacingCommand delete() {
		// The selection is copied so that later changes to it do not change which models the
		// command removes.
		return new DeleteCommand(new ArrayList<>(this.world.getSelectedModels()), this.world);
	}

	@Override
	public PlacingCommand copy() {
		return new CopyCommmand(this.world.getSelectedModels(), this.world);
	}

	@Override
	public PlacingCommand translate(Vector3 oldPosition, Vector3 newPosition) {
		PlacingCommand[] commands = new PlacingCommand[this.world.getSelectedModels().size()];
		// Each model is taken as already moved, so its start position is its current position
		// minus the overall offset. For example, old (0,0,0) and new (2,0,0), with a model at
		// (5,1,0), gives a move from (3,1,0) to (5,1,0).
		Vector3 diff = newPosition.cpy().sub(oldPosition);
		for (int i = 0; i < this.world.getSelectedModels().size(); i++) {
			Print3DModel model = this.world.getSelectedModels().get(i);
			Vector3 currentPos = new Vector3((float) model.getTx(), (float) model.getTy(), (float) model.getTz());
			Vector3 startPos = currentPos.cpy().sub(diff);
			commands[i] = new MoveCommand(model, startPos, currentPos);
		}
		return new CompoundCommand(commands);
	}

	@Override
	public PlacingCommand scale(double oldScale, double newScale) {
		PlacingCommand[] commands = new PlacingCommand[this.world.getSelectedModels().size()];

		// Scale is treated as additive, like translation. Old 1.0 and new 1.5 give 0.5, so a model
		// now at 2.0 is recorded as going from 1.5 to 2.0. Only the x-axis factor is read.
		double diff = newScale - oldScale;
		for (int i = 0; i < this.world.getSelectedModels().size(); i++) {
			Print3DModel model = (Print3DModel) this.world.getSelectedModels().get(i);
			double currentScale = model.getSx();
			double startScale = currentScale - diff;

			commands[i] = new ScaleCommand(model, startScale, currentScale);
		}

		return new CompoundCommand(commands);
	}

	@Override
	public PlacingCommand smartRotate(ExecutionState executionState) {
		List<PlacingCommand> rotations = new ArrayList<>();
		for (Print3DModel model : this.world.getSelectedModels()) {
			// The current rotation is rebuilt from the model's yaw, pitch and roll so that undo
			// can return to it.
			Quaternion oldRotation = new Quaternion().setEulerAngles((float) model.getYaw(), (float) model.getPitch(), (float) model.getRoll());
			rotations.add(new RotateCommand(model, oldRotation, model.getSmartRotation(executionState)));
		}

		return new CompoundCommand(rotations.toArray(new PlacingCommand[0]));
	}

	/**
	 * Rotate, reset position and auto place are not overridden here, so they stay disabled and
	 * their methods throw.
	 */
	@Override
	public boolean isDeleteEnabled() {
		return true;
	}

	@Override
	public boolean isCopyEnabled() {
		return true;
	}

	@Override
	public boolean isTranslateEnabled() {
		return true;
	}

	@Override
	public boolean isScaleEnabled() {
		return true;
	}

	@Override
	public boolean isSmartRotateEnabled() {
		return true;
	}

	private void removeListeners() {
		this.xProperty().removeListener(this.xListener);
		this.yProperty().removeListener(this.yListener);
		this.zProperty().removeListener(this.zListener);
		this.scaleProperty().removeListener(this.scaleListener);
	}

	/* X */

	private void onXChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Only the change is applied, so models keep their relative offsets. For example, x going
		// from 3 to 5 moves models at 1 and 4 to 3 and 6.
		double diff = newValue.doubleValue() - oldValue.doubleValue();
		this.world.getSelectedModels().forEach(m -> m.getTranslation().xProperty().setValue(m.getTx() + diff));
	}

	/* Y */

	private void onYChanged(ObservableValue observable, Number oldValue, Number newValue) {
		double diff = newValue.doubleValue() - oldValue.doubleValue();
		this.world.getSelectedModels().forEach(m -> m.getTranslation().yProperty().setValue(m.getTy() + diff));
	}

	/* Z */

	private void onZChanged(ObservableValue observable, Number oldValue, Number newValue) {
		double diff = newValue.doubleValue() - oldValue.doubleValue();
		this.world.getSelectedModels().forEach(m -> m.getTranslation().zProperty().setValue(m.getTz() + diff));
	}

	/* Scaling */

	private void onScaleChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Each axis gets the same added amount, so models with non-uniform scales keep the
		// differences between their axes.
		double diff = newValue.doubleValue() - oldValue.doubleValue();
		this.world.getSelectedModels().forEach(m -> {
			m.getScale().xProperty().setValue(m.getSx() + diff);
			m.getScale().yProperty().setValue(m.getSy() + diff);
			m.getScale().zProperty().setValue(m.getSz() + diff);
		});
	}

}
