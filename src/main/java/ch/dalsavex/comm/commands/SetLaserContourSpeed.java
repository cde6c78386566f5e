package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

public interface SetLaserContourSpeed extends Command {

	/**
	 * Returns a SetLaserContourSpeed, so the speed can be set in a chained call straight after
	 * creation.
	 */
	public SetLaserContourSpeed setContourLaserSpeed(double contourLaserSpeed);

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
