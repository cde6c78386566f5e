package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.Signal;

/**
 * Each subinterface narrows expectedSignal to the concrete signal type it expects on success.
 */
public interface Command {

	/**
	 * Returns the signal the printer is expected to answer with in successful case.
	 * 
	 * @return the expected signal
	 */
	public Signal expectedSignal();

	public String getName();
}
