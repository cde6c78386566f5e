package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

public interface SetLaserGeneralSpeed extends Command {

	/**
	 * The parameter is named infillLaserSpeed; the factory documents this as the speed of the
	 * infill laser.
	 */
	public SetLaserGeneralSpeed setGeneralLaserSpeed(double infillLaserSpeed);

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
