package ch.dalsavex.build.api.buildprocessor;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.iteration.FacetIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * The returned build is only sliced; call Build.process with OFFSETTING or INFILL afterwards to
 * generate boundary offsets and hatches.
 */
public interface BuildProcessor {

    /**
     * Create the object and slice it. No offsetting or hatching is done yet.
     */
    public Build processSTL(File stlFile, BuildProcessorConfig config) throws IOException, FileNotFoundException, BuildProcessorException;


    /**
     * Create the object and slice it. No offsetting or hatching is done yet.
     *
     * @param facetIterators will produce the input data; if multiple are given, they each will be run through
     */
    public Build process(Collection<FacetIterator> facetIterators, BuildProcessorConfig config) throws IOException, BuildProcessorException;


    /**
     * @return a Progress POJO
     */
    public BuildProcessorProgress getProgress();

}
