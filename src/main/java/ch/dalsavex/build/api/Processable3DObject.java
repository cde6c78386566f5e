package ch.dalsavex.build.api;

import ch.dalsavex.build.api.buildprocessor.BuildProcessingLevel;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javafx.util.Pair;

/**
 * Represents a 3D object which can be processed to the printable result
 */
public interface Processable3DObject {
    /**
     * An object may be placed several times; streamCrossSectionsAtZ pairs each of its cross
     * sections with the placement it is drawn at.
     */
    Collection<Placement> getPlacements();

    List<CrossSection> getInernalSingleCrossSections();


    Stream<Pair<Placement, CrossSection>> streamCrossSectionsAtZ(int z);


    /**
     * Process all cross sections of this object with the given config at the given processing level.
     */
    void process(BuildProcessingLevel level, BuildProcessorConfig config) throws IOException, BuildProcessorException;
}
