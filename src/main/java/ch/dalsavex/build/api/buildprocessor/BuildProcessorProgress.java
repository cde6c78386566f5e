package ch.dalsavex.build.api.buildprocessor;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;

/**
 * Read-only view of a processor's progress. Each value is offered both as a plain getter and as a
 * JavaFX read-only property, so UI code can bind to it or attach listeners instead of polling.
 * Progress covers only the current step and runs from 0 to 1; overall progress has to be combined
 * from the current step number and getTotalSteps. Started and finished are separate flags, so a
 * run that has not begun reports neither.
 */
public interface BuildProcessorProgress {

    /**
     * Get description of the current step processed by the processor.
     *
     * @return description of the current step processed by the processor.
     */
    public String getCurrentStepName();

    /**
     * Get the <tt>StringProperty</tt> which represents the description of the current step processed by the processor.
     *
     * @return the <tt>StringProperty</tt> which represents the description of the current step processed by the processor.
     */
    public ReadOnlyStringProperty currentStepNameProperty();

    /**
     * Get the number of the current step processed by the processor.
     *
     * @return the number of the current step processed by the processor.
     */
    public int getCurrentStepNumber();

    /**
     * Get the <tt>IntegerProperty</tt> which represents the number of the current processing step.
     *
     * @return the <tt>IntegerProperty</tt> which represents the number of the current processing step.
     */
    public ReadOnlyIntegerProperty currentStepNumberProperty();


    /**
     * Get the progress of the current step (0-1).
     *
     * @return the progress of the current step (0-1).
     */
    public double getCurrentStepProgress();

    /**
     * Get the <tt>DoubleProperty</tt> which represents the progress of the current processing step (0 - 1).
     *
     * @return the <tt>DoubleProperty</tt> which represents the progress of the current processing step (0 - 1).
     */
    public ReadOnlyDoubleProperty currentStepProgressProperty();


    /**
     * Whether the processing has been started.
     *
     * @return whether the processing has been started.
     */
    public boolean isStarted();

    /**
     * Get the <tt>BooleanProperty</tt> which contains the information if the processing has been started.
     *
     * @return the <tt>BooleanProperty</tt> which contains the information if the processing has been started.
     */
    public ReadOnlyBooleanProperty startedProperty();

    /**
     * Whether the processing has been finished.
     *
     * @return whether the processing is finished.
     */
    public boolean isFinished();

    /**
     * Get the <tt>BooleanProperty</tt> which contains the information if the processing has been finished.
     *
     * @return the <tt>BooleanProperty</tt> which contains the information if the processing has been finished.
     */
    public ReadOnlyBooleanProperty finishedProperty();

    /**
     * Get the number of processing steps to be processed.
     *
     * @return the number of processing steps to be processed.
     */
    public int getTotalSteps();

    /**
     * Get the current state of processing of the processor
     *
     * @return the current state of processing of the processor
     */
    public BuildProcessorState getCurrentState();
}
