package ch.dalsavex.central.core.updating;

import ch.dalsavex.central.core.updating.UpdateInfoAlert.UpdateInfo;
import ch.dalsavex.central.framework.CentralFramework;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.SystemStartupActionPostGUILaunch;
import ch.dalsavex.central.framework.threading.CentralExecutor;

import java.io.InputStream;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the user at start when a newer version is available: reads the update
 * information from the location the setting {@code update.infoUrl} names and
 * shows it when its version is above the running one, unless the user asked
 * not to see that version again.
 */
public class UpdateCheckStartupAction implements SystemStartupActionPostGUILaunch {

    private static final Logger log = LoggerFactory.getLogger(UpdateCheckStartupAction.class);

    static final String UPDATE_INFO_URL_KEY = "update.infoUrl";
    static final String DONT_SHOW_AGAIN_KEY = "update.dontShowAgainVersion";

    @Override
    public boolean startUpAction() {
        if (CentralFramework.autoUpdateEnabled && ConfigManager.getConfig().containsKey(UPDATE_INFO_URL_KEY)) {
            CentralExecutor executor = CentralExecutor.getDefaultExecutor();
            executor.submit(executor.runAsync(() -> checkForUpdate(ConfigManager.getConfig().getString(UPDATE_INFO_URL_KEY))), "Update check");
        }
        return true;
    }

    /** The running version: the jar's implementation version, {@link Version#MIN} when run unpackaged. */
    static Version runningVersion() {
        String implementation = UpdateCheckStartupAction.class.getPackage().getImplementationVersion();
        return implementation == null ? Version.MIN : Version.parse(implementation.replaceAll("[^0-9.].*$", ""));
    }

    static void checkForUpdate(String location) {
        UpdateInfo updateInfo;
        try (InputStream in = new URL(location).openStream()) {
            updateInfo = UpdateInfo.load(in);
            if (Version.parse(updateInfo.newversion).compareTo(runningVersion()) <= 0
                    || updateInfo.newversion.equals(ConfigManager.getConfig().getString(DONT_SHOW_AGAIN_KEY, null))) {
                return;
            }
        } catch (Exception ex) {
            log.warn("Could not read the update information at {}", location, ex);
            return;
        }
        Platform.runLater(() -> {
            UpdateInfoAlert alert = new UpdateInfoAlert(updateInfo, ButtonType.OK);
            alert.showAndWait();
            if (alert.dontShowAgain()) {
                ConfigManager.saveValueToPublicConfig(DONT_SHOW_AGAIN_KEY, updateInfo.newversion);
            }
        });
    }
}
