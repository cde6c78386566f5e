/*
 * Shows one running task at a time on every registered tracking control. manageTask sets each
 * control's title, disables its UI, binds its progress and status to the task and installs a
 * shared cancel handler. It then listens for the task's finished flag to undo all of this. Every
 * step runs on the FX application thread.
 */
package ch.dalsavex.central.framework.threading;

import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import lombok.NonNull;

public class TaskTracker {
	// Properties
	private final CopyOnWriteArrayList<TrackingControl> trackingControls = new CopyOnWriteArrayList<>();
	
	/**
	 * This is non-null only from manageTask until the finished flag turns true, and while it is
	 * set a second manageTask call is refused.
	 */
	private RunningTask<?> managedTask = null;
	
	// Events
	private final ChangeListener<Boolean> taskFinishedListener = this::handleTaskFinishedChanged; 
	private final EventHandler<ActionEvent> cancelEventHandler = this::handleCancel;
	
	// Constructor
	private TaskTracker() {
		
	}
	
	// Default instance
	private static volatile TaskTracker defaultTracker = null;
	public static TaskTracker getDefault() {
		// This is double-checked locking: the volatile field makes the fully built instance
		// visible to other threads.
		if (defaultTracker == null) {
			synchronized(TaskTracker.class) {
				if (defaultTracker == null) {
					defaultTracker = new TaskTracker();
				}
			}
		}
		
		return defaultTracker;
	}
	
	// Registrations
	public void registerControl(TrackingControl control) {
		trackingControls.add(control);
	}
	
	public void unregisterControl(TrackingControl control) {
		trackingControls.remove(control);
	}
	
	// Managing of tasks
	public void manageTask(@NonNull RunningTask<?> task, boolean canUserCancel) {
		assertFxThread();
		
		if (this.managedTask != null) {
			throw new IllegalStateException("There is already a task being managed");
		}
		
		this.managedTask = task;

		// Set the status, title, ... properties on all attached tracking controls
		for (TrackingControl control : trackingControls) {
			control.disableUi(managedTask.isProgressEnabled(), canUserCancel);

			control.titleProperty().set(task.getName());
			control.progressProperty().bind(managedTask.progressProperty());
			control.statusProperty().bind(managedTask.statusProperty());
			control.onCancelProperty().set(cancelEventHandler);
		}

		this.managedTask.finishedProperty().addListener(taskFinishedListener);
	}
	
	private void handleTaskFinishedChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		assertFxThread();
		
		// Only the change to true releases the controls; a change to false leaves them bound.
		if (newValue) {
			this.managedTask.finishedProperty().removeListener(taskFinishedListener);
			for (TrackingControl control : trackingControls) {
				control.progressProperty().unbind();
				control.statusProperty().unbind();
				control.titleProperty().set(null);
				control.enableUi();
				control.onCancelProperty().set(null);
			}
			
			// Clearing the field allows the next manageTask call.
			managedTask = null;
		}
	}
	
	private void handleCancel(ActionEvent event) {
		assertFxThread();
		// Clearing the handler makes further cancel clicks do nothing, while the controls stay
		// disabled until the finished flag arrives.
		for (TrackingControl control : trackingControls) {
			control.onCancelProperty().set(null);
		}
		managedTask.cancel();
	}
	
    private static void assertFxThread() {
    	if (!Platform.isFxApplicationThread()) {
    		throw new IllegalStateException("This method can only be called from the FX application thread");
    	}
    }
    
    /**
     * Specifies the properties needed for a tracking control.
     */
	public interface TrackingControl {
		/**
		 * This is bound to the task while one is managed, so it cannot be set directly during that
		 * time.
		 */
		StringProperty statusProperty();
		DoubleProperty progressProperty();
		ObjectProperty<EventHandler<ActionEvent>> onCancelProperty();
		StringProperty titleProperty();
		/**
		 * It receives the task's progress flag and the canUserCancel argument of manageTask.
		 */
		void disableUi(boolean progressEnabled, boolean cancelEnabled);
		void enableUi();
	}
}
