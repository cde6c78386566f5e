package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.PlatformHeights;

/**
 * Requests platform heights. On success the answer is a PlatformHeights signal.
 */
public interface RequestPlatformHeights extends Command {

	/**
	 * Expect an {@link PlatformHeights} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public PlatformHeights expectedSignal();
}
