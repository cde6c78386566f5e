/*
 * Wraps one sliced model, its ordered cross sections, together with the placements at which copies
 * of it appear in the build, and answers which of its sections fall on a given layer index for
 * each placement.
 */
package ch.dalsavex.build.processor;

import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.Processable3DObject;
import ch.dalsavex.build.api.buildprocessor.BuildProcessingLevel;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossSectionStack implements Processable3DObject {

    final private static Logger log = LoggerFactory.getLogger(Processable3DObject.class);

	private final Collection<Placement> placements;
	private List<CrossSection> crossSections;

	public CrossSectionStack(final List<CrossSection> crossSections,
                             final Collection<Placement> placements) {

		assert (crossSections != null);
		assert (placements != null);

		this.crossSections = crossSections;
		this.placements = placements;
	}

	@Override
	public Collection<Placement> getPlacements() {
		return this.placements;
	}

	@Override
	public List<CrossSection> getInernalSingleCrossSections() {
		return this.crossSections;
	}

	@Override
	public Stream<Pair<Placement, CrossSection>> streamCrossSectionsAtZ(int dZ) {
		if(crossSections.isEmpty()){
			return Stream.empty();
		}
		// The index arithmetic below assumes the list is ordered by delta multiple with one
		// section per consecutive multiple, so the first and last entries bound the range.
		final int minDz = crossSections.get(0).getDeltaZMultiple();
		final int maxDz = crossSections.get(crossSections.size() - 1).getDeltaZMultiple();

		return placements.stream()
				.filter(pm -> {
					int placementDz = pm.getDzMultipleOffset();

					// Each placement shifts the whole stack by its offset; for example, sections
					// spanning multiples 10..14 placed at offset 5 cover layers 15..19.
					if (dZ >= minDz + placementDz && dZ <= maxDz + placementDz) {
						return true;
					} else {
						return false;
					}
				})
				.map(p -> {
					// Continuing the example, dZ 17 maps to index 17 - 10 - 5 = 2, the third
					// section.
					final CrossSection cs = crossSections.get(dZ - minDz - p.getDzMultipleOffset());

					return new Pair<>(p, cs);
				});
	}

	@Override
	public void process(BuildProcessingLevel level, BuildProcessorConfig config) throws IOException, BuildProcessorException {

        // The loop body is empty, so a non-empty stack passes through unchanged, while a null or
        // empty list raises BuildProcessorException.
        if ((this.crossSections != null) && (!this.crossSections.isEmpty())) {
            for (CrossSection sl : this.crossSections) {
                // no per-level processing is applied to the cross sections
            }
        } else {
            String msg = "Facetloader is null";
            throw new BuildProcessorException(msg);
        }
	}

}
