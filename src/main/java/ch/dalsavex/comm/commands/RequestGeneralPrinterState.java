package ch.dalsavex.comm.commands;

import ch.dalsavex.comm.signals.GeneralPrinterState;

/**
 * The answer comes back as a GeneralPrinterState signal through the sendCommand signal consumer.
 */
public interface RequestGeneralPrinterState extends Command {

	/**
	 * Expect an {@link GeneralPrinterState} in successful case or an {@link MessageSignal} in failure
	 * case.
	 * 
	 * @return the expected signal
	 */
	public GeneralPrinterState expectedSignal();
}
