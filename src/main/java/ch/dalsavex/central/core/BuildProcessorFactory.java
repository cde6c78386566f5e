package ch.dalsavex.central.core;

import ch.dalsavex.build.api.buildprocessor.BuildProcessor;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates a build processor implementation.
 */
public final class BuildProcessorFactory {
    private static final Logger log = LoggerFactory.getLogger(BuildProcessorFactory.class);

    /**
     *
     * @return an instance of a service provider that implements BuildProcessor in this VM. Null if no implementation found
     */
    public BuildProcessor createDefaultInstance() {
        try {

          ServiceLoader<BuildProcessor> serviceLoader = ServiceLoader.load(BuildProcessor.class);
          Iterator<BuildProcessor> it = serviceLoader.iterator();
          // Only the first provider the loader yields is returned; any others are ignored.
          if (it.hasNext()) {
                return it.next();
          } else {
                return null;
          }

        } catch (ServiceConfigurationError serviceError) {
            // A broken provider configuration is logged and reported as null, the same as having
            // no provider.
            log.error("Service load error", serviceError);
            return null;
        }
    }
}
