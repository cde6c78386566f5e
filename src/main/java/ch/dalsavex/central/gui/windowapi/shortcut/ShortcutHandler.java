package ch.dalsavex.central.gui.windowapi.shortcut;

import ch.dalsavex.central.gui.windowapi.MainPane;

import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javafx.scene.Scene;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ShortcutHandler handles the keyboard shortcuts for the whole application.
 * Since {@code ShortcutHandler} is dependent on ServiceProvider, it is
 * strictly implementation dependent which global shortcuts are provided.
 * <p>
 * In order to obtain the default global ShortCutHandler, the
 * method {@code getDefault()} must be used.
 *
 * @see ServiceLoader
 */
public abstract class ShortcutHandler {

    private static final Logger log = LoggerFactory.getLogger(ShortcutHandler.class);
    /**
     * Caches the first handler found. While it is still null, each getDefault call searches again.
     */
    private static ShortcutHandler defaultShortcutHandler = null;

    /**
     * Return an instance of the default implementation of ShortcutHandler.
     * Since the Java ServiceLoader loads the default implementation, this
     * method can return null if no ShortcutHandler has been found.
     *
     * @return default implementation of ShortcutHandler
     */
    public static ShortcutHandler getDefault() {
        if (null == defaultShortcutHandler) {
            try {
                MainPane mainPane = MainPane.getDefault();
                // Without a MainPane there is no primary scene to init against, so nothing is
                // loaded and null is returned until a later call.
                if (null != mainPane) {
                    ServiceLoader<ShortcutHandler> serviceLoader = ServiceLoader.load(ShortcutHandler.class);
                    // Only the first provider is used. It is initialised with the primary stage's
                    // scene before it is returned.
                    for (Iterator<ShortcutHandler> it = serviceLoader.iterator(); it.hasNext();) {
                        defaultShortcutHandler = it.next();
                        defaultShortcutHandler.init(mainPane.getPrimaryStage().getScene());
                        break;
                    }
                }
            } catch (ServiceConfigurationError serviceError) {
                // A broken provider configuration is only logged. The cache stays null in that
                // case, so a later call tries again.
                log.error("Service load error", serviceError);
                // no action required
            }
        }
        return defaultShortcutHandler;
    }

    /**
     * Initialize the shortcut handler. This bootstraps the shortcut mechanism.
     *
     * @param primaryScene scene to which global shortcuts are applied
     */
    public abstract void init(Scene primaryScene);

    /**
     * Adds the given {@code TemporaryShortcut} to the event handling.
     *
     * @param shortcut to be added
     * @return true, if the addition was successful; false otherwise
     */
    public abstract boolean addTemporaryShortcut(TemporaryShortcut shortcut);

    /**
     * Adds the given collection of {@code TemporaryShortcut} to the event
     * handling.
     *
     * @param shortcuts to be added
     * @return true, if the addition was successful; false otherwise
     */
    public abstract boolean addTemporaryShortcut(Collection<TemporaryShortcut> shortcuts);

    /**
     * Removes the given {@code TemporaryShortcut} from the event handling.
     *
     * @param shortcut to be removed
     * @return true, if the removal was successful; false otherwise
     */
    public abstract boolean removeTemporaryShortcut(TemporaryShortcut shortcut);

    /**
     * Removes the given collection of {@code TemporaryShortcut} from the event
     * handling.
     *
     * @param shortcuts to be removed
     * @return true, if the removal was successful; false otherwise
     */
    public abstract boolean removeTemporaryShortcut(Collection<TemporaryShortcut> shortcuts);

    /**
     * Returns a collection of all published GlobalShortcut instances.
     *
     * @return all published GlobalShortcut instances
     */
    public abstract Collection<GlobalShortcut> getGlobalShortcuts();

    /**
     * Returns a collection of all current active TemporaryShortcut instances.
     *
     * @return all current active TemporaryShortcut instances
     */
    public abstract Collection<TemporaryShortcut> getTemporaryShortcuts();
}
