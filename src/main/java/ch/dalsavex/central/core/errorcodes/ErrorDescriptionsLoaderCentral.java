/*
 * Looks up public error descriptions by numeric code. On the first lookup it deserializes a JSON
 * classpath resource with Gson into a collection and caches it for later lookups. If loading
 * throws, the error is logged and an empty list is cached, so every code then yields an empty
 * Optional. A missing resource also ends there, because the reader constructor rejects the null
 * stream.
 */
package ch.dalsavex.central.core.errorcodes;

import ch.dalsavex.central.gui.windowapi.error.ErrorDescription;
import ch.dalsavex.central.gui.windowapi.error.ErrorDescriptionsLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorDescriptionsLoaderCentral implements ErrorDescriptionsLoader {

    private static final Logger log = LoggerFactory.getLogger(ErrorDescriptionsLoaderCentral.class);

    private Collection<ErrorDescriptionCentral> errorDescriptions;

    @Override
    public Optional<ErrorDescription> getErrorDescriptionForCode(int errorCode) {
        if (null == errorDescriptions) {
            init();
        }
        // If several descriptions share a code, findAny may return any one of them; the map only
        // widens the element to the interface type.
        return errorDescriptions.stream().filter(ed -> ed.getErrorCode() == errorCode).findAny().map(ec -> ((ErrorDescription)ec));
    }

    @Override
    public Audience getAudience() {
        return Audience.PUBLIC;
    }

    private void init() {
        try {
            final Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, which erasure would
            // drop from a plain class literal.
            final Type collectionType = new TypeToken<Collection<ErrorDescriptionCentral>>() {
            }.getType();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(ErrorDescriptionsLoader.class.getResourceAsStream("/errorDescriptions_ORIG.json")))) {
                errorDescriptions = gson.fromJson(reader, collectionType);
            }
        }catch(Exception e){
            log.error("Could not load error descriptions", e);
            errorDescriptions = new ArrayList<>();
        }

    }
}
