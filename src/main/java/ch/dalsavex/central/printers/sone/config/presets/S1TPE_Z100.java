/*
 * Fixed build-processor preset with the same structure and Lombok setup as the PA12CB preset, so
 * each instance is identical and read-only through its getters.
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
public final class S1TPE_Z100 implements BuildProcessorConfig {
	
	/**
	 * Uses a single boundary value here against two in the PA12CB preset, while the false flag and
	 * the drawing sequence match it.
	 */
	final BoundaryCustom boundaryStrategy = new BoundaryCustom(new int[] {300}, false, BoundaryStrategy.BoundaryDrawingSequence.DRAW_INNERMOST_FIRST);
	/**
	 * Only these infill arguments and the boundary array differ from the PA12CB preset; every
	 * later field matches it.
	 */
	final Hatch4x90 infillStrategy = new Hatch4x90(330, false, 60);
	final int layerThickness = 100;
	final int maxNumEmptyLayers = 20;
	final boolean enablePostscaling = false;
	final float[] scalingFactors = new float[] {1f, 1f, 1f};
	final boolean stlReparing = true;
	final LayerApplyRatioMode layerApplyRatioMode =	LayerApplyRatioMode.AUTO_RATIO;
	final DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill =	DrawingSequenceBoundaryInfill.INFILL_BEFORE_BOUNDARIES;
	final CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED; 
	final boolean enforceMinimumVectorLength = true;
	final int minimumVectorLength = 25;
	
}
