package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

public interface WarmUpMode extends Command {

	/**
	 * The factory takes no mode argument, so the mode must be set here before sending.
	 */
	public void setWarmupMode(boolean warmupMode);

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
