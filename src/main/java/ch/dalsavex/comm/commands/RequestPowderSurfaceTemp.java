package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.SingleTemperature;

/**
 * The temperature comes back in a SingleTemperature signal, as expectedSignal declares.
 */
public interface RequestPowderSurfaceTemp extends Command {

	/**
	 * Expect an {@link SingleTemperature} in successful case or an {@link OperationFailed} in failure case.
	 * 
	 * @return the expected signal
	 */
	public SingleTemperature expectedSignal();
}
