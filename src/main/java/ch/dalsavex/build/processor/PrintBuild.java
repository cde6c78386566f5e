/*
 * Combines the processed objects of one build with its configuration and answers per-layer queries
 * across all of them, either as a stream of placement and cross-section pairs or as a vector
 * iterator over that stream.
 */
package ch.dalsavex.build.processor;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.Processable3DObject;
import ch.dalsavex.build.api.buildprocessor.BuildProcessingLevel;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.processor.crosssection.iteration.CrossSectionVectorIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javafx.util.Pair;

public final class PrintBuild implements Build {

    private final List<Processable3DObject> processables;
	private final BuildProcessorConfig config;

    public PrintBuild(List<Processable3DObject> processables,
						  BuildProcessorConfig config) {
        this.processables = processables;
		this.config = config;
    }

	public final VectorIterator crossSectionVectorIterator(int dz) {

		return new CrossSectionVectorIterator(streamCrossSectionsAtZ(dz), config, true);
	}

	public final Stream<Pair<Placement, CrossSection>> streamCrossSectionsAtZ(int dz) {
		// Concatenates each object's pairs in list order; objects with no section on layer dz
		// contribute nothing.
		return processables.stream()
				.flatMap(p -> p.streamCrossSectionsAtZ(dz));

	}
    

    public final Processable3DObject createProcessable3DObject() {
        return null;
    }

    public final void process(BuildProcessingLevel level) throws IOException, BuildProcessorException {
        // Objects are processed in list order, and the first exception stops the rest.
        for (Iterator<Processable3DObject> it = this.processables.iterator(); it.hasNext();) {
            Processable3DObject obj = it.next();
            obj.process(level, this.config);
        }
    }


    @Override
    public final int findMaximumZ() {
        // Highest layer multiple over all placements, each being the placement offset plus the
        // last section's multiple; a last multiple of 40 at offsets 0 and 12 gives 52, and with no
        // placements the result is 0.
        return getProcessable3DObjects().stream()
                .flatMap(p -> p.getPlacements().stream()
                        .map(pm -> pm.getDzMultipleOffset() + p.getInernalSingleCrossSections().get(p.getInernalSingleCrossSections().size() - 1).getDeltaZMultiple()))
                .reduce(Integer::max).orElse(0);
    }

	@Override
	public final BuildProcessorConfig getConfig() {
		return config;
	}

    @Override
    public final List<Processable3DObject> getProcessable3DObjects() {
        return this.processables;
    }

}
