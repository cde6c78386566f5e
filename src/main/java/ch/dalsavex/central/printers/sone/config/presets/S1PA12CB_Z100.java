/*
 * Fixed build-processor preset in which every field is private, final and initialized in place, so
 * every instance holds the same values and exposes them only through Lombok-generated getters.
 */
package ch.dalsavex.central.printers.sone.config.presets;

import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.basics.BoundaryCustom;
import ch.dalsavex.build.api.config.basics.Hatch4x90;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class S1PA12CB_Z100 implements BuildProcessorConfig {
	
	/**
	 * Differs from the TPE preset in this boundary array, which has two entries here and one
	 * there, and in the hatch arguments on the next line.
	 */
	final BoundaryCustom boundaryStrategy = new BoundaryCustom(new int[] {220, 20}, false, BoundaryStrategy.BoundaryDrawingSequence.DRAW_INNERMOST_FIRST);
	final Hatch4x90 infillStrategy = new Hatch4x90(260, false, 100);
	final int layerThickness = 100;
	final int maxNumEmptyLayers = 20;
	final boolean enablePostscaling = false;
	final float[] scalingFactors = new float[] {1f, 1f, 1f};
	/**
	 * Has no counterpart in S1ResearchConfig; Lombok exposes it as isStlReparing().
	 */
	final boolean stlReparing = true;
	final LayerApplyRatioMode layerApplyRatioMode =	LayerApplyRatioMode.AUTO_RATIO;
	final DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill =	DrawingSequenceBoundaryInfill.INFILL_BEFORE_BOUNDARIES;
	/**
	 * Same value as the field initializer in S1ResearchConfig.
	 */
	final CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED; 
	final boolean enforceMinimumVectorLength = true;
	final int minimumVectorLength = 25;
	
}
