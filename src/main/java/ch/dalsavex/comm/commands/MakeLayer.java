package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.OperationSuccessful;

/**
 * Starts one layer. The layer number, z and powder need factor can all still be changed through
 * the setters after creation.
 */
public interface MakeLayer extends Command {

	public void setLayerNumber(int layerNumber);

	public int getLayerNumber();

	public void setZ(float z);

	public float getZ();

	public float getPowderNeedFactor();

	public void setPowderNeedFactor(float powderNeedFactor);

	/**
	 * Expect an {@link OperationSuccessful} in successful case or an {@link MessageSignal} in failure case.
	 * 
	 * @return the expected signal
	 */
	public OperationSuccessful expectedSignal();
}
