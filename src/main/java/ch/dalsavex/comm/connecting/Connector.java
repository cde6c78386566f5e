package ch.dalsavex.comm.connecting;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Defines a scanner wich can be executed.
 */
public interface Connector extends Runnable {

	/**
	 * Sets the consumer of the results once the scan has finished. Each passed on connector result
	 * contains the information and connection result.
	 */
	public void setOnFinish(Consumer<Set<ConnectorResult>> consumer);

}
