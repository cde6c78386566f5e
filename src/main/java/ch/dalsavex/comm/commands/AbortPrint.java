package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

/**
 * Tells the printer to abort the print. Should stop all lasers and move to home position ASAP.
 */
public interface AbortPrint extends Command {

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
