/*
 * Connects the editing controls to the current selection of a PlacingWorld3D. Each sync copies
 * eight capability flags from the selection into read-only boolean properties and binds seven
 * double properties both ways to the selection's position, rotation and scale properties. A
 * listener on the world's selection property moves those bindings whenever the selection changes.
 * Action and value-change handlers build commands from the selection and pass them to the world.
 * Pointer, scroll, zoom and key events go to whichever tool the world reports as active.
 */
package ch.dalsavex.central.ddd;

import ch.dalsavex.central.ddd.history.PlacingCommand;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.ExecutionState;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.central.framework.threading.RunningTask;
import ch.dalsavex.central.framework.threading.TaskTracker;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

public class PlacingPaneController {

    /**
     * Capability flags written only by syncWithSelection; outside code sees them only through the
     * read-only properties returned below.
     */
    private final ReadOnlyBooleanWrapper copyEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper autoplacingEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper deleteEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper smartRotateEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper resetPositionEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper translateEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper rotateEnabled = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper scaleEnabled = new ReadOnlyBooleanWrapper();
    /**
     * Position, rotation and scale mirrors kept bound both ways to the current selection, so
     * writing one of these changes the selected object and the reverse.
     */
    private final DoubleProperty translationX = new SimpleDoubleProperty();
    private final DoubleProperty translationY = new SimpleDoubleProperty();
    private final DoubleProperty translationZ = new SimpleDoubleProperty();
    private final DoubleProperty yaw = new SimpleDoubleProperty();
    private final DoubleProperty pitch = new SimpleDoubleProperty();
    private final DoubleProperty roll = new SimpleDoubleProperty();
    private final DoubleProperty scale = new SimpleDoubleProperty();
    /**
     * Supplies the selection, the active tool, command submission and undo/redo; every handler
     * reads the selection from here at call time.
     */
    private final PlacingWorld3D world;

    public PlacingPaneController(PlacingWorld3D world) {
        this.world = world;
        // The listener fires only on later changes, so without this call the initial selection
        // would never be bound or have its flags copied.
        syncWithSelection();
        // Releases the previous selection's bindings, then re-runs the full sync whenever the
        // selection property changes.
        world.selectionProperty().addListener((observable, oldSelection, newSelection) -> {
            // Unbinding must come before syncWithSelection rebinds; otherwise each property would
            // stay linked to the old selection as well and edits would also be written into the
            // deselected object.
            translationX.unbindBidirectional(oldSelection.xProperty());
            translationY.unbindBidirectional(oldSelection.yProperty());
            translationZ.unbindBidirectional(oldSelection.zProperty());
            pitch.unbindBidirectional(oldSelection.pitchProperty());
            yaw.unbindBidirectional(oldSelection.yawProperty());
            roll.unbindBidirectional(oldSelection.rollProperty());
            scale.unbindBidirectional(oldSelection.scaleProperty());
            syncWithSelection();
        });
    }

    /**
     * The flags are copied with set rather than bound, so they show the selection's state at sync
     * time and do not follow later changes within the same selection. bindBidirectional first
     * copies the selection's value into the controller property: a selection with x = 5 makes
     * getTranslationX() return 5 right after the sync.
     */
    private void syncWithSelection() {
        copyEnabled.set(world.getSelection().isCopyEnabled());
        autoplacingEnabled.set(world.getSelection().isAutoPlaceEnabled());
        deleteEnabled.set(world.getSelection().isDeleteEnabled());
        smartRotateEnabled.set(world.getSelection().isSmartRotateEnabled());
        scaleEnabled.set(world.getSelection().isScaleEnabled());
        resetPositionEnabled.set(world.getSelection().isResetPositionEnabled());
        translateEnabled.set(world.getSelection().isTranslateEnabled());
        rotateEnabled.set(world.getSelection().isRotateEnabled());
        translationX.bindBidirectional(world.getSelection().xProperty());
        translationY.bindBidirectional(world.getSelection().yProperty());
        translationZ.bindBidirectional(world.getSelection().zProperty());
        pitch.bindBidirectional(world.getSelection().pitchProperty());
        yaw.bindBidirectional(world.getSelection().yawProperty());
        roll.bindBidirectional(world.getSelection().rollProperty());
        scale.bindBidirectional(world.getSelection().scaleProperty());
    }

    /**
     * Action handlers pass true as the second submitCommand argument, while the value-change
     * handlers below pass false.
     */
    public void handleCopy(ActionEvent evt) {
        world.submitCommand(world.getSelection().copy(), true);
    }

    public void handleAutoplace(ActionEvent evt) {
        world.submitCommand(world.getSelection().autoPlace(), true);
    }

    /**
     * The delete command is built and submitted from the current selection before the selection
     * moves; the move then fires the selection listener, which rebinds the properties to the new
     * selection.
     */
    public void handleDelete(ActionEvent evt) {
        world.submitCommand(world.getSelection().delete(), true);
        world.selectPreviousModel();
    }

    /**
     * smartRotate runs inside the async producer, so the selection is read when the task executes,
     * not when the button is pressed. The command it returns goes through thenAcceptFX to
     * submitCommand. The chained promise is submitted under a visible label and handed to the
     * default TaskTracker.
     */
    public void handleSmartRotate(ActionEvent event) {
        CentralExecutor exe = CentralExecutor.getDefaultExecutor();
        Promise<?> t = exe
                .produceAsync((ExecutionState state) -> world.getSelection().smartRotate(state), true)
                .thenAcceptFX((PlacingCommand command) -> world.submitCommand(command, true));
        RunningTask task = exe.submit(t, "Calculating smart rotations");
        TaskTracker.getDefault().manageTask(task, true);
    }

    public void handleResetPosition(ActionEvent evt) {
        world.submitCommand(world.getSelection().resetPosition(), true);
    }

    /**
     * Builds two vectors that differ only in X and takes Y and Z from the selection, narrowed from
     * double to float. With Y = 2 and Z = 0, a change from 1 to 3 becomes the translation (1, 2,
     * 0) to (3, 2, 0).
     */
    public void handleTranslateX(Number oldValue, Number newValue) {
        Vector3 oldTranslation = new Vector3(oldValue.floatValue(), (float) world.getSelection().getY(), (float) world.getSelection().getZ());
        Vector3 newTranslation = new Vector3(newValue.floatValue(), (float) world.getSelection().getY(), (float) world.getSelection().getZ());
        world.submitCommand(world.getSelection().translate(oldTranslation, newTranslation), false);
    }

    public void handleTranslateY(Number oldValue, Number newValue) {
        Vector3 oldTranslation = new Vector3((float) world.getSelection().getX(), oldValue.floatValue(), (float) world.getSelection().getZ());
        Vector3 newTranslation = new Vector3((float) world.getSelection().getX(), newValue.floatValue(), (float) world.getSelection().getZ());
        world.submitCommand(world.getSelection().translate(oldTranslation, newTranslation), false);
    }

    public void handleTranslateZ(Number oldValue, Number newValue) {
        Vector3 oldTranslation = new Vector3((float) world.getSelection().getX(), (float) world.getSelection().getY(), oldValue.floatValue());
        Vector3 newTranslation = new Vector3((float) world.getSelection().getX(), (float) world.getSelection().getY(), newValue.floatValue());
        world.submitCommand(world.getSelection().translate(oldTranslation, newTranslation), false);
    }

    /**
     * Unlike translate and rotate, scale takes the two raw double values with no vector or
     * narrowing.
     */
    public void handleScale(Number oldValue, Number newValue) {
        world.submitCommand(world.getSelection().scale(oldValue.doubleValue(), newValue.doubleValue()), false);
    }

    /**
     * libGDX setEulerAngles takes yaw, pitch and roll in degrees. Only the yaw argument differs
     * between the two quaternions, and pitch and roll come from the selection. For example, yaw 0
     * to 90 with pitch and roll 0 describes a quarter turn from identity.
     */
    public void handleRotateYaw(Number oldValue, Number newValue) {
        Quaternion oldRotation = new Quaternion().setEulerAngles(oldValue.floatValue(), (float) world.getSelection().getPitch(), (float) world.getSelection().getRoll());
        Quaternion newRotation = new Quaternion().setEulerAngles(newValue.floatValue(), (float) world.getSelection().getPitch(), (float) world.getSelection().getRoll());
        world.submitCommand(world.getSelection().rotate(oldRotation, newRotation), false);
    }

    /**
     * Same pattern as handleRotateYaw, with only the pitch slot taking the old and new values.
     */
    public void handleRotatePitch(Number oldValue, Number newValue) {
        Quaternion oldRotation = new Quaternion().setEulerAngles((float) world.getSelection().getYaw(), oldValue.floatValue(), (float) world.getSelection().getRoll());
        Quaternion newRotation = new Quaternion().setEulerAngles((float) world.getSelection().getYaw(), newValue.floatValue(), (float) world.getSelection().getRoll());
        world.submitCommand(world.getSelection().rotate(oldRotation, newRotation), false);
    }

    /**
     * Same pattern again, with only the roll slot varying between the two quaternions.
     */
    public void handleRotateRoll(Number oldValue, Number newValue) {
        Quaternion oldRotation = new Quaternion().setEulerAngles((float) world.getSelection().getYaw(), (float) world.getSelection().getPitch(), oldValue.floatValue());
        Quaternion newRotation = new Quaternion().setEulerAngles((float) world.getSelection().getYaw(), (float) world.getSelection().getPitch(), newValue.floatValue());
        world.submitCommand(world.getSelection().rotate(oldRotation, newRotation), false);
    }

    /**
     * Each input handler looks up the active tool anew for every event, so a tool switch between
     * press and release sends the release to the new tool.
     */
    public void onMousePressed(MouseEvent evt) {
        world.getActiveTool().onMousePressed(evt);
    }

    public void onMouseDragged(MouseEvent evt) {
        world.getActiveTool().onMouseDragged(evt);
    }

    public void onMouseReleased(MouseEvent evt) {
        world.getActiveTool().onMouseReleased(evt);
    }

    public void onScroll(ScrollEvent evt) {
        world.getActiveTool().onScroll(evt);
    }

    public void onScrollStarted(ScrollEvent se) {
        world.getActiveTool().onScrollStarted(se);
    }

    public void onScrollFinished(ScrollEvent se) {
        world.getActiveTool().onScrollFinished(se);
    }

    public void onZoomStarted(ZoomEvent e) {
        world.getActiveTool().onZoomStarted(e);
    }

    public void onKeyPressed(KeyEvent evt) {
        world.getActiveTool().onKeyPressed(evt);
    }

    public void onKeyReleased(KeyEvent evt) {
        world.getActiveTool().onKeyReleased(evt);
    }

    public void onZoom(ZoomEvent ze) {
        world.getActiveTool().onZoom(ze);
    }

    public void onZoomFinished(ZoomEvent ze) {
        world.getActiveTool().onZoomFinished(ze);
    }

    /**
     * Plain accessors for the flags; each returns the value last copied in syncWithSelection.
     */
    public boolean isCopyEnabled() {
        return copyEnabled.get();
    }

    public ReadOnlyBooleanProperty copyEnabledProperty() {
        return copyEnabled.getReadOnlyProperty();
    }

    public boolean isAutoplacingEnabled() {
        return autoplacingEnabled.get();
    }

    public ReadOnlyBooleanProperty autoplacingEnabledProperty() {
        return autoplacingEnabled.getReadOnlyProperty();
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled.get();
    }

    public ReadOnlyBooleanProperty deleteEnabledProperty() {
        return deleteEnabled.getReadOnlyProperty();
    }

    public boolean isSmartRotateEnabled() {
        return smartRotateEnabled.get();
    }

    public ReadOnlyBooleanProperty smartRotateEnabledProperty() {
        return smartRotateEnabled.getReadOnlyProperty();
    }

    public boolean isResetPositionEnabled() {
        return resetPositionEnabled.get();
    }

    public ReadOnlyBooleanProperty resetPositionEnabledProperty() {
        return resetPositionEnabled.getReadOnlyProperty();
    }

    public boolean isTranslateEnabled() {
        return translateEnabled.get();
    }

    public ReadOnlyBooleanProperty translateEnabledProperty() {
        return translateEnabled.getReadOnlyProperty();
    }

    public boolean isRotateEnabled() {
        return rotateEnabled.get();
    }

    public ReadOnlyBooleanProperty rotateEnabledProperty() {
        return rotateEnabled.getReadOnlyProperty();
    }

    public boolean isScaleEnabled() {
        return scaleEnabled.get();
    }

    public ReadOnlyBooleanProperty scaleEnabledProperty() {
        return scaleEnabled.getReadOnlyProperty();
    }

    public double getTranslationX() {
        return translationX.get();
    }

    /**
     * Returns the live property itself, so a binding or set here writes through to the current
     * selection.
     */
    public DoubleProperty translationXProperty() {
        return translationX;
    }

    public void setTranslationX(double translationX) {
        this.translationX.set(translationX);
    }

    public double getTranslationY() {
        return translationY.get();
    }

    public DoubleProperty translationYProperty() {
        return translationY;
    }

    public void setTranslationY(double translationY) {
        this.translationY.set(translationY);
    }

    public double getTranslationZ() {
        return translationZ.get();
    }

    public DoubleProperty translationZProperty() {
        return translationZ;
    }

    public void setTranslationZ(double translationZ) {
        this.translationZ.set(translationZ);
    }

    public double getYaw() {
        return yaw.get();
    }

    public DoubleProperty yawProperty() {
        return yaw;
    }

    public void setYaw(double yaw) {
        this.yaw.set(yaw);
    }

    public double getPitch() {
        return pitch.get();
    }

    public DoubleProperty pitchProperty() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch.set(pitch);
    }

    public double getRoll() {
        return roll.get();
    }

    public DoubleProperty rollProperty() {
        return roll;
    }

    public void setRoll(double roll) {
        this.roll.set(roll);
    }

    public double getScale() {
        return scale.get();
    }

    public DoubleProperty scaleProperty() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale.set(scale);
    }

    /**
     * Delegates to the world and returns its result unchanged; redo does the same.
     */
    public boolean undo() {
        return world.undo();
    }

    public boolean redo() {
        return world.redo();
    }
}
