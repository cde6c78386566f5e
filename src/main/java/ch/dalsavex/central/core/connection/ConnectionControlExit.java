/*
 * Exit hook that logs the scheduled shutdown, calls the static connection-control shutdown and
 * then returns true once that call returns.
 */
package ch.dalsavex.central.core.connection;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.framework.SystemExitAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionControlExit implements SystemExitAction {
	Logger log = LoggerFactory.getLogger(ConnectionControlExit.class);
	@Override
	public boolean exitAction() {
		log.info("Schedule shutdown connection control");
		ConnectionControl.shutdown();
		return true;
	}


}
