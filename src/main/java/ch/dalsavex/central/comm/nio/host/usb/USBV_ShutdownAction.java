/*
 * Logs a shutdown message and hands USB shutdown to USBV_Controller.exit(), returning its result
 * as this exit action's outcome.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.central.framework.SystemExitAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBV_ShutdownAction implements SystemExitAction {

    public static Logger log = LoggerFactory.getLogger(USBV_ShutdownAction.class);

    public USBV_ShutdownAction() {
    }

    @Override
    public boolean exitAction () {
        log.info("Schedule shutdown USB");
        return USBV_Controller.exit();
    }

}
