package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

/**
 * Activate contour laser following
 * <em>Can only be send while in a makeLayer/AddLayerActions action</em>
 */
public interface GosContourFollow extends Command {

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
