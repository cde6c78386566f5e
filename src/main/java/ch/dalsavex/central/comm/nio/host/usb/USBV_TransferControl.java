/*
 * State shared between a transfer running on a worker thread and the JavaFX user interface:
 * progress, a cancel flag, the final result and a completion callback. The transfer side calls
 * setProgress and transferCompleted, while the interface reads the volatile fields or observes
 * progressProperty, which is changed only on the FX application thread. The cancel flag is read by
 * the transfer when the device asks whether to abort.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.ConnectedPrinter.TransferControl.TransferResult;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;

public class USBV_TransferControl implements ConnectedPrinter.TransferControl {
    
    private volatile    double                   progress       = 0;
    private volatile    boolean                  canceled       = false;  
    private volatile    boolean                  transferCompleted = false, transferSuccess = false;
    private final       ReadOnlyDoubleWrapper    progressProperty = new ReadOnlyDoubleWrapper(0);
    
    //callback run once, on the first completion
    protected Runnable onTransferCompleted;
    
    private TransferResult transferResult = TransferResult.FAILURE;
    
    /**
     * Synchronized so only one caller can see transferCompleted false and run the callback; later
     * calls still overwrite the result and success flag but never rerun the callback, and a
     * callback set after the first completion is never run by this method.
     */
    protected final synchronized void transferCompleted (TransferResult res) {
        this.transferSuccess = (TransferResult.SUCCESS == res);
        this.transferResult = res;
        if (!transferCompleted) { //if a callback has been set, call it after the first completion, on the fx application thread
            transferCompleted = true;
            if (null != onTransferCompleted) {
                if (!Platform.isFxApplicationThread()) {
                    Platform.runLater(onTransferCompleted);
                } else {
                    onTransferCompleted.run();
                }
            }
        }
    }
    
    @Override
    public final boolean isCompleted () {
        return transferCompleted;
    }
    
    @Override
    public final boolean transferSuccess () {
        return transferSuccess;
    }
    
    protected final void setProgress (double p) {
        // Only a changed value queues an FX update, and each update carries its own captured
        // value, so the property receives the values in the order they were set.
        if (progress != p) {
            progress = p;
            Platform.runLater(() -> progressProperty.set(p));
        }
    }
    
    @Override
    public final double getProgress () {
        return progress;
    }
    
    @Override
    public final ReadOnlyDoubleProperty progressProperty () {
        return progressProperty;
    }
    
    @Override
    public final void cancelTransfer () {
        canceled  = true;
    }
    
    @Override
    public final boolean isTransferCanceled () {
        return canceled;
    }
    
    @Override
    public final void setOnTransferCompletedAction (Runnable action) {
        this.onTransferCompleted = action;
    }

    @Override
    public Runnable getOnTransferCompletedAction () {
        return onTransferCompleted;
    }
    
    @Override
    public TransferResult getTransferResult () {
        return transferResult;
    }
    
    /**
     * Package-private read of the cancel flag, used by the transfer when answering the device's
     * abort question.
     */
    boolean isCanceled () {
        return canceled;
    }
}
