/*
 * A global shortcut that opens the public config file with the desktop's default application when
 * Ctrl+K is pressed. The open call runs as a task on the default central executor rather than in
 * the key handler, and a failure to open it is only logged.
 */
package ch.dalsavex.central.core.gui.shortcuts;

import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.gui.windowapi.shortcut.GlobalShortcut;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenConfigFileGlobalShortcut extends GlobalShortcut {
    
    private static final Logger log = LoggerFactory.getLogger(OpenConfigFileGlobalShortcut.class);
    
    @Override
    public EventType<KeyEvent> getEventType() {
        return KeyEvent.KEY_PRESSED;
    }

    @Override
    public EventHandler<? super KeyEvent> getEventHandler() {
        return event -> {
            // Any other key press falls through; the event is not consumed here, even for Ctrl+K.
            if (event.isControlDown() && event.getCode().equals(KeyCode.K)) {
                log.info("CTRL+K pressed, opening public config file.");
                // Desktop.open can block for good on Linux, so it runs on a thread of its own.
                CentralExecutor executor = CentralExecutor.getDefaultExecutor();
                // The opener is wrapped by runAsync and passed to submit under the label "Open
                // config file", so the key handler returns without waiting for the file to open.
                executor.submit(executor.runAsync(() -> {
                    try {
                        Desktop.getDesktop().open(new File(ConfigManager.PUBLIC_CONFIG_FILE_PATH));
                    } catch (IOException e) {
                        // Only this message is logged, not the IOException itself.
                        log.warn("Could not open public settings config file.");
                    }
                }), "Open config file");
            }
        };
    }

    @Override
    public String getTitle() {
        return "Open config file";
    }

    @Override
    public String getDescription() {
        return "Opens public settings.config file which contains configuratiion information.";
    }
    
}
