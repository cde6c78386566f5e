/*
 * Supplies a progress indicator that spins indeterminately while the default executor has running
 * tasks and is hidden while it has none. It tracks whether the running-task list is empty through
 * a listener that getNode attaches on its first call.
 */
package ch.dalsavex.central.gui.base.menubar;

import ch.dalsavex.central.framework.threading.CentralExecutor;

import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;

public class MenuProgress
{
    private final ProgressIndicator progressIndicator;
    private boolean indicatorBound;


    public MenuProgress()
    {
        progressIndicator = new ProgressIndicator();
        progressIndicator.setProgress(0);
        progressIndicator.setVisible(false);

        indicatorBound = false;
    }


    public Node getNode()
    {
        // The flag keeps repeated getNode calls from adding a second listener to the executor's
        // task list.
        if ( !indicatorBound )
        {
            CentralExecutor.getDefaultExecutor().getRunningTasks().emptyProperty().addListener(this::updateProgressIndicator);
            // The listener fires only on later changes, so this call applies the current state at
            // once; the unused observable and old value are passed as null and false.
            updateProgressIndicator(null, false, CentralExecutor.getDefaultExecutor().getRunningTasks().isEmpty());
            indicatorBound = true;
        }

        return progressIndicator;
    }

    private void updateProgressIndicator(Observable observable, boolean oldValue, boolean areNoTasksRunning)
    {
        // Progress -1 makes the indicator indeterminate; while idle it is reset to 0 and hidden.
        progressIndicator.setProgress(areNoTasksRunning ? 0 : -1);
        progressIndicator.setVisible(!areNoTasksRunning);
    }

}
