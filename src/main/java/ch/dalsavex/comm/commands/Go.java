package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

public interface Go extends Command {

	public float getX();

	public void setX(float x);

	public float getY();

	public void setY(float y);

	/**
	 * Sets both coordinates in one call instead of calling setX and then setY.
	 */
	public void setXY(float x, float y);

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();

}
