/*
 * Holds the observable progress of a build run as JavaFX read-only properties: the current step's
 * name and number, a progress fraction in [0,1], and started and finished flags. The processor in
 * this package calls enterState when it begins a step and setStepProgress while it works. Both
 * hand their updates to the JavaFX application thread through Platform.runLater unless they are
 * already on it, so listeners bound to the exposed properties are notified only on that thread.
 * Writes made from other threads may therefore land after the call returns, in the order they were
 * submitted.
 */
package ch.dalsavex.build.processor;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorProgress;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorState;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

public final class BuildProgressTracker implements BuildProcessorProgress {

    private final ReadOnlyStringWrapper name = new ReadOnlyStringWrapper("");
    private final ReadOnlyIntegerWrapper stepNumber = new ReadOnlyIntegerWrapper(0);
    private final ReadOnlyDoubleWrapper stepProgress = new ReadOnlyDoubleWrapper(0.0);
    private final ReadOnlyBooleanWrapper started = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper finished = new ReadOnlyBooleanWrapper(false);
    /**
     * Last state applied by enterState; it is written inside the deferred update, so a reader on
     * another thread may still see the previous state.
     */
    private BuildProcessorState currentState = null;

    /**
     * Package-private, so only classes in this package can create a tracker.
     */
    BuildProgressTracker() {
    }

    final void enterState(final BuildProcessorState state) {
        // Only a change of state resets the fields: entering the state already shown leaves name,
        // number and progress untouched, while a new state sets progress back to 0.
        Runnable updateName = () -> {
            if (!state.equals(currentState)) {
                name.set(state.getName());
                stepNumber.set(state.getStepNumber());
                stepProgress.set(0.0d);
                currentState = state;
            }
        };
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(updateName);
        } else {
            updateName.run();
        }
    }

    public final void setStepProgress(final double progress) {
        Runnable updateProgress = () -> {
            // Clamps the value into [0,1]: -0.2 becomes 0, 1.5 becomes 1, and 0.4 stays 0.4.
            double restrictedProgress = (progress < 0d) ? 0d : progress;
            restrictedProgress = (restrictedProgress > 1d) ? 1d : restrictedProgress;

            BuildProgressTracker.this.stepProgress.set(restrictedProgress);
        };

        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(updateProgress);
        } else {
            updateProgress.run();
        }
    }

    @Override
    public final String getCurrentStepName() {
        return name.get();
    }

    @Override
    public final ReadOnlyStringProperty currentStepNameProperty() {
        return name.getReadOnlyProperty();
    }

    @Override
    public final int getCurrentStepNumber() {
        return stepNumber.get();
    }

    @Override
    public final ReadOnlyIntegerProperty currentStepNumberProperty() {
        return stepNumber.getReadOnlyProperty();
    }

    @Override
    public final double getCurrentStepProgress() {
        return stepProgress.get();
    }

    @Override
    public final ReadOnlyDoubleProperty currentStepProgressProperty() {
        return stepProgress.getReadOnlyProperty();
    }

    @Override
    public final boolean isStarted() {
        return started.get();
    }

    @Override
    public final ReadOnlyBooleanProperty startedProperty() {
        return started.getReadOnlyProperty();
    }

    @Override
    public final boolean isFinished() {
        return finished.get();
    }

    @Override
    public final ReadOnlyBooleanProperty finishedProperty() {
        return finished.getReadOnlyProperty();
    }

    @Override
    public final int getTotalSteps() {
        return BuildProcessorState.totalSteps;
    }

    public final BuildProcessorState getCurrentState() {
        return currentState;
    }

}
