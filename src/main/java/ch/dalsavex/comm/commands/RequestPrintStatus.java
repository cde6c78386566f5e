package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.PrintStatus;

/**
 * Requests the actual print-job state as {@link PrintStatus}
 * 
 */
public interface RequestPrintStatus extends Command {

	/**
	 * Expect an {@link PrintStatus} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public PrintStatus expectedSignal();
}
