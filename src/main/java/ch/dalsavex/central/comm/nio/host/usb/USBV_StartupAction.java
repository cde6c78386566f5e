/*
 * Starts USB support once the GUI is up by calling USBV_Controller.init(), returning true on
 * success; a LibUsbException becomes SystemStartupException code 8, with the libusb error code in
 * the message and the original exception kept as cause.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.central.framework.SystemStartupActionPostGUILaunch;
import ch.dalsavex.central.framework.SystemStartupException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.LibUsbException;

public class USBV_StartupAction implements SystemStartupActionPostGUILaunch {

    private static final Logger log = LoggerFactory.getLogger(USBV_StartupAction.class);

    @Override
    public boolean startUpAction() throws SystemStartupException {
        try {
            log.info("Launching USB");
            USBV_Controller.init();
            return true;
        } catch (LibUsbException ex) {
            throw new SystemStartupException(8, "USB init failed, result code " + ex.getErrorCode(), ex);
        }
    }

}
