package ch.dalsavex.comm;

import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.signals.Signal;

import java.io.File;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;

/**
 * A Printer after setConnected has been called. It adds the link state, command and file transfer,
 * and the active print job.
 */
public interface ConnectedPrinter extends Printer {

	/**
	 * Returns whether closing the link succeeded. A link lost from the printer side goes through
	 * unexpectedDisconnect instead.
	 */
	public boolean disconnect();

	/**
	 * tells the LaserPrintInstance the connection unexpected disconnected set property and call disconnect
	 */
	public void unexpectedDisconnect();

	public boolean isConnected();

	/**
	 * Observable form of isConnected for JavaFX bindings. It is read-only, so listeners cannot
	 * change the link state through it.
	 */
	public ReadOnlyBooleanProperty connectedProperty();

	public String getUniqueID();

	/**
	 * Allows to control the transfer of a file or print job to a printer.
	 */
	public static interface TransferControl {
		
		/**
		 * Final outcome of a transfer, as returned by getTransferResult. toString gives the
		 * readable text, not the constant name.
		 */
		public static enum TransferResult {
			/**
			 * The transfer has been canceled by the host so no answer message is received.
			 */
			HOST_ABORTED("Host aborted"),
			
			/**
			 * The transfer completed successfully.
			 */
			SUCCESS("Success"),
			
			/**
			 * Something went wrong.
			 */
			FAILURE("Failure"),
			
			/**
			 * The printer can not receive any transfer at present.
			 */
			PRINTER_NOT_READY("Printer is not ready"),
			
			/**
			 * The transferred file is bigger than allowed.
			 */
			FILE_TO_BIG("File to big");
			
			private final String name;
			private TransferResult(String name) {
				this.name = name;
			}
			
			@Override
			public String toString() {
				return this.name;
			}
		}
		
		/**
		 * Returns a value between 0 and 1, representing the progress of the transfer. -1 means
		 * "indeterminate".
		 * 
		 * @return the progress as a value between 0 and 1
		 */
		public double getProgress();
		
		/**
		 * Progress of the transfer as a {@link ReadOnlyDoubleProperty} which can be bound to a
		 * {@link javafx.scene.control.ProgressIndicator}.
		 * 
		 * @return the progress as {@link ReadOnlyDoubleProperty}
		 */
		public ReadOnlyDoubleProperty progressProperty();
		
		/**
		 * Stops this transfer. A print job remains in the printer. A downloaded file remains on the local
		 * hard disk.
		 */
		public void cancelTransfer();
		
		public boolean isTransferCanceled();
		
		public boolean isCompleted();
		
		public boolean transferSuccess();
		
		/**
		 * Set an action that should be run as soon as the transfer completed. Also run if the transfer was
		 * canceled or has been completed already!
		 * 
		 * @param onTransferCompletedAction
		 *            the action
		 */
		public void setOnTransferCompletedAction(Runnable onTransferCompletedAction);
		
		public Runnable getOnTransferCompletedAction();
		
		/**
		 * Returns result of the transfer for rapid tests. Consult {@link #isCompleted()} to check if the
		 * transfer has ended.
		 * 
		 * @return result of the transfer for rapid tests
		 */
		public TransferResult getTransferResult();
		
	}
	
	/**
	 * Sends one command. The printer's answer goes to signalComsumer, and a failed transmission
	 * goes to fail.
	 */
	public void sendCommand(Command command, Consumer<Signal> signalComsumer, Consumer<TransmitionException> fail);

	/**
	 * Progress, cancellation and the final TransferResult of this upload are tracked through
	 * transferControl. Transmission errors go to fail.
	 */
	public void sendPrintJob(PrintJob printJob, TransferControl transferControl, Consumer<TransmitionException> fail);
	
	/**
	 * fileType tells the printer whether the file should start a print or is a calibration file.
	 */
	public void sendFile(File file, FileType fileType, TransferControl transferControl, Consumer<TransmitionException> fail);

	public TransferControl createTransferControl();

	public PrintJob getActivePrintJob();

	/**
	 * Observable form of getActivePrintJob. Because of the wildcard type, no PrintJob can be set
	 * through this property.
	 */
	public ObjectProperty<? extends PrintJob> activePrintJobProperty();
}
