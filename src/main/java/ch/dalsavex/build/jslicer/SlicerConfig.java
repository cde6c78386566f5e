/*
 * Supplies a fixed set of slicing and hatching settings through the BuildProcessorConfig
 * interface. Every getter returns a literal or a final field set at construction, so each instance
 * reports the same values. The boundary and hatch objects are built once and returned as the
 * boundary and infill strategies.
 */
package ch.dalsavex.build.jslicer;

import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.InfillStrategy;
import ch.dalsavex.build.api.config.basics.BoundaryCustom;
import ch.dalsavex.build.api.config.basics.HatchCustom;

public final class SlicerConfig implements BuildProcessorConfig {
    private final BoundaryCustom boundary =
            new BoundaryCustom(new int[]{230, 20}, false, BoundaryStrategy.BoundaryDrawingSequence.DRAW_INNERMOST_FIRST);
    // hatch angles in radians: 45, -45, -135 and 135 degrees
    private final HatchCustom hatch =
            new HatchCustom(360,
                    false, 115,
                    new float[]{0.7853982f, -0.7853982f, -2.3561945f, 2.3561945f}, false,
                    new int[][]{{2},{2}}, true);
    private final float[] scalingFactors = {1.0f, 1.0f, 1.0f};
    private final LayerApplyRatioMode layerApplyRatioMode = LayerApplyRatioMode.AUTO_RATIO;
    private final DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill = DrawingSequenceBoundaryInfill.INFILL_BEFORE_BOUNDARIES;
    private final CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED;

    /**
     * FastSlicer divides this by 1000f, so 100 becomes a slicing step of 0.1.
     */
    @Override
    public final int getLayerThickness() {
        return 100;
    }

    public final boolean isEnablePostscaling() {
        return false;
    }


    public final int getMaxNumEmptyLayers() {
        return 20;
    }

    public final float[] getScalingFactors() {
        return scalingFactors;
    }

    public final LayerApplyRatioMode getLayerApplyRatioMode() {
        return layerApplyRatioMode;
    }


    public final DrawingSequenceBoundaryInfill getDrawingSequenceBoundaryInfill() {
        return drawingSequenceBoundaryInfill;
    }

    public final CrossSectionSequence getCrossSectionSequence() {
        return crossSectionSequence;
    }

    /**
     * Read together with getMinimumVectorLength; because this returns true, the limit of 25
     * applies.
     */
    @Override
    public final boolean isEnforceMinimumVectorLength() {
        return true;
    }

    @Override
    public final int getMinimumVectorLength() {
        return 25;
    }

    /**
     * The HatchCustom field serves as the infill strategy, so its angles and other parameters
     * drive the infill.
     */
    public final InfillStrategy getInfillStrategy() {
        return hatch;
    }

    public final BoundaryStrategy getBoundaryStrategy() {
        return boundary;
    }

}
