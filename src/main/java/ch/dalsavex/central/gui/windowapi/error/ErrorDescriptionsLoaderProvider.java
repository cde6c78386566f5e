/*
 * Looks up ErrorDescriptionsLoader implementations through the Java ServiceLoader and returns the
 * first one whose audience is PUBLIC. Returns null when none matches; a ServiceConfigurationError
 * raised while iterating is not caught here and reaches the caller.
 */
package ch.dalsavex.central.gui.windowapi.error;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Return the provided ErrorDescriptionLoader for the PUBLIC audience,
 * or null if no such loader is present.
 * 
 */
public final class ErrorDescriptionsLoaderProvider {

    /**
     * Audience a loader must report to be chosen; the enum constants are compared by identity.
     */
    private static final ErrorDescriptionsLoader.Audience AUDIENCE = 
            ErrorDescriptionsLoader.Audience.PUBLIC;

    /**
     * A new ServiceLoader is created on each call, so results are not cached between calls.
     */
    public ErrorDescriptionsLoader loadErrorDescriptionsLoader() {
        ErrorDescriptionsLoader resultingLoader = null;
        ServiceLoader<ErrorDescriptionsLoader> serviceLoader
                = ServiceLoader.load(ErrorDescriptionsLoader.class);
        for (Iterator<ErrorDescriptionsLoader> it = serviceLoader.iterator(); it.hasNext();) {
            ErrorDescriptionsLoader errorDescriptionLoader = it.next();
            // The first match in provider iteration order wins, and the break stops further
            // providers from being instantiated.
            if (AUDIENCE == errorDescriptionLoader.getAudience()) {
                resultingLoader = errorDescriptionLoader;
                break;
            }
        }
        // Still null if no provider exists or none reports PUBLIC.
        return resultingLoader;
    }
}
