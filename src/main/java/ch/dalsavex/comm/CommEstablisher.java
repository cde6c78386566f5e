package ch.dalsavex.comm;

import java.util.Set;

/**
 * This interface provides a set of communication methods
 */
public interface CommEstablisher {

	/**
	 * Start communication on all available printers.
	 * 
	 * 
	 * @return a set of {@link ch.dalsavex.comm.ConnectedPrinter} wrapping
	 *         comm on all available printers
	 */
	public Set<? extends ConnectedPrinter> startCommOnAll();
}
