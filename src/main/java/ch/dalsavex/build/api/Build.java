/*
 * Build interface: holds the Processable3DObjects of one print, created through
 * createProcessable3DObject, under one BuildProcessorConfig. It exposes their cross sections by
 * height, either through an iterator from a start value or as a stream at a given z. It runs
 * processing at a chosen BuildProcessingLevel.
 */
package ch.dalsavex.build.api;

import ch.dalsavex.build.api.buildprocessor.BuildProcessingLevel;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.iteration.VectorIterator;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javafx.util.Pair;

public interface Build {

    BuildProcessorConfig getConfig();

    List<Processable3DObject> getProcessable3DObjects();

    VectorIterator crossSectionVectorIterator(int start);

    /**
     * Each cross section is paired with the Placement that positions it at this z.
     */
    Stream<Pair<Placement, CrossSection>> streamCrossSectionsAtZ(int z);


    Processable3DObject createProcessable3DObject();

    /**
     * Process all cross sections of this build at the given processing level.
     */
    void process(BuildProcessingLevel level) throws IOException, BuildProcessorException;


    int findMaximumZ();


}
