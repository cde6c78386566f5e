package ch.dalsavex.central.core.connection;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.framework.CentralFramework;
import ch.dalsavex.central.framework.SystemStartupActionPostGUILaunch;
import ch.dalsavex.central.framework.SystemStartupException;

import java.util.ServiceConfigurationError;

/**
 * Starts automatic printer connecting after the GUI has been launched
 */
public class ConnectionControlStartup implements SystemStartupActionPostGUILaunch {

	@Override
	public boolean startUpAction() throws SystemStartupException {
		try {
			// the connectors' messages reach the user through the GUI
			ConnectionControl.setGUIHandler(CentralFramework.getGUIHandler());
			ConnectionControl.startAutoConnecting();
		} catch (ServiceConfigurationError e) {
			// A provider loading failure is rethrown as a startup exception with code 0; other
			// exceptions propagate unchanged.
			throw new SystemStartupException(0, "Service load error in connection control startAutoConnecting", e);
		}

		return true;
	}
}
