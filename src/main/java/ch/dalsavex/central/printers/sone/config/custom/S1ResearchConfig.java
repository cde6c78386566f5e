/*
 * Mutable, serializable build-processor settings whose Lombok annotations generate getters,
 * setters, equals, hashCode, toString and one constructor taking every field in declaration order.
 */
package ch.dalsavex.central.printers.sone.config.custom;

import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.InfillStrategy;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class S1ResearchConfig implements BuildProcessorConfig, Serializable {

		BoundaryStrategy boundaryStrategy;
		InfillStrategy infillStrategy;
		int layerThickness;
		int maxNumEmptyLayers;
		boolean enablePostscaling;
		float[] scalingFactors;
		float constantPowderApplyRatio;
		LayerApplyRatioMode layerApplyRatioMode;
		DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill;
		/**
		 * The all-args constructor assigns this field too, so whatever value is passed, null
		 * included, replaces the CROSSSECTIONS_FUSED initializer.
		 */
		CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED;
		boolean enforceMinimumVectorLength;
		int minimumVectorLength;
	
}
