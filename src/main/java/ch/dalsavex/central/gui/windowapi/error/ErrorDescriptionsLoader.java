package ch.dalsavex.central.gui.windowapi.error;

import java.util.Optional;

/**
 * A loader loads ErrorDescriptions from a particular resources (in the
 * broadest possible sense). ErrorDescriptionsLoader implementation provide
 * descriptions for a particular audience.
 *
 */
public interface ErrorDescriptionsLoader {

    public enum Audience {
        PUBLIC,
        INTERNAL_RD,
        INTERNAL_SUPPORT
    }

    /**
     * Returns the description for the given code, or an empty Optional when this loader has none
     * for it.
     */
    Optional<ErrorDescription> getErrorDescriptionForCode(int errorCode);

    /**
     * Returns the audience for the errors loaded.
     *
     * @return audience
     */
    Audience getAudience();
}
