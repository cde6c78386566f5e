/*
 * A global shortcut that opens the log file location from OsFileTools.getLogPath64 with the
 * desktop's default handler when Ctrl+L is pressed. The open call is handed to the default central
 * executor, so the key handler does not wait for it, and a failure to open is only logged.
 */
package ch.dalsavex.central.core.gui.shortcuts;

import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.gui.windowapi.shortcut.GlobalShortcut;
import ch.dalsavex.tools.file.OsFileTools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenLogGlobalShortcut extends GlobalShortcut {
    
    private static final Logger log = LoggerFactory.getLogger(OpenLogGlobalShortcut.class);

    @Override
    public EventType<KeyEvent> getEventType() {
        return KeyEvent.KEY_PRESSED;
    }

    @Override
    public EventHandler<? super KeyEvent> getEventHandler() {
        return event -> {
            // Any other key press falls through; the event is not consumed here, even for Ctrl+L.
            if (event.isControlDown() && event.getCode().equals(KeyCode.L)) {
                log.info("CTRL+L pressed, opening log file location.");

                // Desktop.open can block for good on Linux, so it runs on a thread of its own.
                CentralExecutor executor = CentralExecutor.getDefaultExecutor();
                // The opener is wrapped by runAsync and passed to submit under the label "Open
                // logging location".
                executor.submit(executor.runAsync(() -> {
                    try {
                        Desktop.getDesktop().open(new File(OsFileTools.getLogPath64()));
                    } catch (IOException e) {
                        // Only this message is logged, not the IOException itself.
                        log.warn("Could not open log file location.");
                    }
                }), "Open logging location");
            }
        };
    }

    @Override
    public String getTitle() {
        return "Open logging location";
    }

    @Override
    public String getDescription() {
        return "Opens location of Dalsavex Central log files";
    }

}
