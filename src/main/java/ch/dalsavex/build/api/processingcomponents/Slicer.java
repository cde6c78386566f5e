/*
 * Turns a stream of facets into a list of cross sections, guided by a build configuration.
 */
package ch.dalsavex.build.api.processingcomponents;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.iteration.FacetIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

public interface Slicer {

    /**
     * Progress reaches the caller through the listener as Double values, and failures surface as
     * IOException or BuildProcessorException.
     */
    ArrayList<CrossSection> slice(FacetIterator fi, BuildProcessorConfig config, Consumer<Double> progressListener) throws IOException, BuildProcessorException;

}
