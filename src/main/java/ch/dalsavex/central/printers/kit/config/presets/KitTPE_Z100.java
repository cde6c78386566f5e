/*
 * Supplies a fixed set of TPE build values: one outer boundary at offset 250, a 4x90 hatch infill
 * with arguments 250 and 80, layer thickness 100 and AUTO_RATIO layer mode. It differs from
 * KitPA12CB_Z100 only in the boundary offset (250 instead of 200) and the third hatch argument (80
 * instead of 120), and every value is a constant set at construction.
 */
package ch.dalsavex.central.printers.kit.config.presets;

import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.basics.BoundaryCustom;
import ch.dalsavex.build.api.config.basics.Hatch4x90;

/**
 * Fixed build processor preset for TPE.
 */
public final class KitTPE_Z100 implements BuildProcessorConfig {

    /**
     * A single boundary, drawn outermost first, at offset 250.
     */
    private final BoundaryCustom boundaryStrategy = new BoundaryCustom(new int[]{250}, false, BoundaryStrategy.BoundaryDrawingSequence.DRAW_OUTERMOST_FIRST);

    @Override
    public BoundaryCustom getBoundaryStrategy() {
        return this.boundaryStrategy;
    }

    /**
     * The third argument, 80, is narrower than the 120 used in the PA12CB preset.
     */
    private final Hatch4x90 infillStrategy = new Hatch4x90(250, false, 80);

    @Override
    public Hatch4x90 getInfillStrategy() {
        return this.infillStrategy;
    }

    private final int layerThickness = 100;

    @Override
    public int getLayerThickness() {
        return this.layerThickness;
    }

    private final int maxNumEmptyLayers = 20;

    public int getMaxNumEmptyLayers() {
        return this.maxNumEmptyLayers;
    }

    private final boolean enablePostscaling = false;

    public boolean isEnablePostscaling() {
        return this.enablePostscaling;
    }

    private final float[] scalingFactors = new float[]{
        1f, 1f, 1f
    };

    /**
     * Returns the field's own array, so edits by a caller change this preset.
     */
    public float[] getScalingFactors() {
        return this.scalingFactors;
    }

    /**
     * AUTO_RATIO here, where KitExpertConfig uses RATIO_ONE.
     */
    private final LayerApplyRatioMode layerApplyRatioMode = LayerApplyRatioMode.AUTO_RATIO;

    public LayerApplyRatioMode getLayerApplyRatioMode() {
        return this.layerApplyRatioMode;
    }

    private final DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill = DrawingSequenceBoundaryInfill.BOUNDARIES_BEFORE_INFILL;

    public DrawingSequenceBoundaryInfill getDrawingSequenceBoundaryInfill() {
        return this.drawingSequenceBoundaryInfill;
    }
    private final CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED;

    public CrossSectionSequence getCrossSectionSequence() {
        return this.crossSectionSequence;
    }

    private final boolean enforceMinimumVectorLength = true;

    public boolean isEnforceMinimumVectorLength() {
        return this.enforceMinimumVectorLength;
    }

    private final int minimumVectorLength = 25;

    public int getMinimumVectorLength() {
        return this.minimumVectorLength;
    }

}
