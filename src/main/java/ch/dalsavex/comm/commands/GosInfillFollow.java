package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

/**
 * Activate infill laser following
 * <em>Can only be send while in a makeLayer/AddLayerActions action</em>
 */
public interface GosInfillFollow extends Command {

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
