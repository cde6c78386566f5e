/*
 * Base of the selection state machine. Each transition method receives the changed model or models
 * and returns the state to continue with, which may be the same object. Action methods build
 * PlacingCommand objects for the history. Here each one throws IllegalStateException and its
 * matching is...Enabled flag returns false, so a subclass enables an action by overriding both.
 * Every state instance also carries its own position, angle and scale properties, and
 * ActiveSelectionState listens to these to move or scale the selected models.
 */
package ch.dalsavex.central.ddd.selection;

import ch.dalsavex.central.ddd.PlacingWorld3D;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.ddd.history.PlacingCommand;
import ch.dalsavex.central.framework.threading.ExecutionState;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.Collection;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public abstract class SelectionState {

	/**
	 * Every selection starts in the empty state.
	 */
	public static SelectionState createInitial(PlacingWorld3D world) {
		return new EmptySelectionState(world);
	}

	/**
	 * The caller must keep the returned state, since a transition may replace the current one.
	 */
	public abstract SelectionState transitionOnAdd(Print3DModel model);

	public abstract SelectionState transitionOnRemove(Print3DModel model);

	/**
	 * Receives the models that were removed from the selection.
	 */
	public abstract SelectionState transitionOnClear(Collection<? extends Print3DModel> models);

	/**
	 * Callers should check the matching is...Enabled flag first, since the default throws rather
	 * than returning a harmless command.
	 */
	public PlacingCommand delete() {
		throw new IllegalStateException("Delete is not available for this selection");
	}

	public PlacingCommand copy() {
		throw new IllegalStateException("Copy is not available for this selection");
	}

	public PlacingCommand translate(Vector3 oldPosition, Vector3 newPosition) {
		throw new IllegalStateException("Translate is not available for this selection");
	}

	public PlacingCommand rotate(Quaternion oldRotation, Quaternion newRotation) {
		throw new IllegalStateException("Rotate is not available for this selection");
	}

	public PlacingCommand scale(double oldScale, double newScale) {
		throw new IllegalStateException("Scale is not available for this selection");
	}

	public PlacingCommand resetPosition() {
		throw new IllegalStateException("Reset position is not available for this selection");
	}

	public PlacingCommand autoPlace() {
		throw new IllegalStateException("Auto place is not available for this selection");
	}

	public PlacingCommand smartRotate(ExecutionState executionState) {
		throw new IllegalStateException("Smart rotate is not available for this selection");
	}

	/**
	 * Each flag defaults to false and must be kept in step with the matching action method above.
	 */
	public boolean isDeleteEnabled() {
		return false;
	}

	public boolean isCopyEnabled() {
		return false;
	}

	public boolean isTranslateEnabled() {
		return false;
	}

	public boolean isRotateEnabled() {
		return false;
	}

	public boolean isScaleEnabled() {
		return false;
	}

	public boolean isResetPositionEnabled() {
		return false;
	}

	public boolean isAutoPlaceEnabled() {
		return false;
	}

	public boolean isSmartRotateEnabled() {
		return false;
	}

	/**
	 * Property that stores the x position.
	 */
	private final DoubleProperty xValue = new SimpleDoubleProperty(0d);

	public double getX() {
		return this.xValue.get();
	}

	public DoubleProperty xProperty() {
		return this.xValue;
	}

	public void setX(double x) {
		this.xValue.set(x);
	}

	/**
	 * Property that stores the y position.
	 */
	private final DoubleProperty yValue = new SimpleDoubleProperty(0d);

	public double getY() {
		return this.yValue.get();
	}

	public DoubleProperty yProperty() {
		return this.yValue;
	}

	public void setY(double y) {
		this.yValue.set(y);
	}

	/**
	 * Property that stores the z position.
	 */
	private final DoubleProperty zValue = new SimpleDoubleProperty(0d);

	public double getZ() {
		return this.zValue.get();
	}

	public DoubleProperty zProperty() {
		return this.zValue;
	}

	public void setZ(double z) {
		this.zValue.set(z);
	}

	/**
	 * Property that stores the yaw angle.
	 */
	private final DoubleProperty yawValue = new SimpleDoubleProperty(0d);

	public double getYaw() {
		return this.yawValue.get();
	}

	public DoubleProperty yawProperty() {
		return this.yawValue;
	}

	public void setYaw(double yaw) {
		this.yawValue.set(yaw);
	}

	/**
	 * Property that stores the pitch angle.
	 */
	private final DoubleProperty pitchValue = new SimpleDoubleProperty(0d);

	public double getPitch() {
		return this.pitchValue.get();
	}

	public DoubleProperty pitchProperty() {
		return this.pitchValue;
	}

	public void setPitch(double pitch) {
		this.pitchValue.set(pitch);
	}

	/**
	 * Property that stores the roll angle.
	 */
	private final DoubleProperty rollValue = new SimpleDoubleProperty(0d);

	public double getRoll() {
		return this.rollValue.get();
	}

	public DoubleProperty rollProperty() {
		return this.rollValue;
	}

	public void setRoll(double roll) {
		this.rollValue.set(roll);
	}

	/**
	 * Property that stores the uniform scaling factor.
	 */
	private final DoubleProperty scaleValue = new SimpleDoubleProperty(1d);

	public double getScale() {
		return this.scaleValue.get();
	}

	public DoubleProperty scaleProperty() {
		return this.scaleValue;
	}

	public void setScale(double scale) {
		this.scaleValue.set(scale);
	}

}
