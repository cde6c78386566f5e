package ch.dalsavex.build.api.config;

/**
 * Settings read by the processor while slicing, offsetting and filling. Layer thickness and infill
 * offset are given in resolution steps (bit indices).
 */
public interface BuildProcessorConfig {

    BoundaryStrategy getBoundaryStrategy();

    /**
     * What strategy to use for hatching inside the boundaries.
     */
    InfillStrategy getInfillStrategy();

    /**
     * What is the material height at one layer.
     *
     * @return thickness in bit indices
     */
    int getLayerThickness();

    /**
     * Should the input model be scaled (additional to the ratio provided in scaleFactors)
     */
    boolean isEnablePostscaling();

    /**
     * Custom ratio for the mesh; getLayerApplyRatioMode chooses whether it is used alone,
     * multiplied with the automatic ratio, or replaced by one.
     */
    float[] getScalingFactors();

    /**
     * Describes the method how to apply the ratio to the mesh
     */
    LayerApplyRatioMode getLayerApplyRatioMode();

    /**
     * Maximum number of empty layers.
     */
    int getMaxNumEmptyLayers();

    /**
     * Whether the cross sections of a build are processed individually or fused.
     */
    CrossSectionSequence getCrossSectionSequence();


    /**
     * Whether a boundary can be burned before the infill has been drawn or vice versa
     */
    DrawingSequenceBoundaryInfill getDrawingSequenceBoundaryInfill();


    /**
     * With this option it is possible to enforce a minimum length for each vector.
     */
    boolean isEnforceMinimumVectorLength();

    /**
     * If option minimum vector length is enabled, it can be set with this option.
     */
    int getMinimumVectorLength();


    public enum DrawingSequenceBoundaryInfill {
        BOUNDARIES_BEFORE_INFILL,
        INFILL_BEFORE_BOUNDARIES
    }

    public enum CrossSectionSequence {
        CROSSSECTIONS_INDIVIDUALLY,
        CROSSSECTIONS_FUSED
    }

    public enum LayerApplyRatioMode {
        AUTO_RATIO,
        CUSTOM_CONSTANT_RATIO,
        AUTO_RATIO_MULTIPLIED_WITH_CUSTOM_RATIO,

        RATIO_ONE
    }
}
