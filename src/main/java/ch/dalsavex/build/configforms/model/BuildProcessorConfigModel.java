/*
 * Holds build processor settings as a mutable bean whose Lombok-generated getters back the
 * configuration interface; unset fields start as zero, false or null.
 */
package ch.dalsavex.build.configforms.model;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.basics.BoundaryCustom;
import ch.dalsavex.build.api.config.basics.HatchCustom;
import lombok.Data;

@Data
public class BuildProcessorConfigModel implements BuildProcessorConfig {
    /**
     * Final, so Lombok generates no setter; callers edit this one boundary instance instead of
     * replacing it.
     */
    final BoundaryCustom boundaryStrategy = new BoundaryCustom();
    HatchCustom infillStrategy = new HatchCustom();
    int layerThickness;
    int maxNumEmptyLayers;
    boolean enablePostscaling;
    float[] scalingFactors;
    float constantPowderApplyRatio;
    LayerApplyRatioMode layerApplyRatioMode;
    DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill;
    CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED;
    /**
     * Final with an initializer, so these two get getters only and hold the same values in every
     * instance.
     */
    private final boolean enforceMinimumVectorLength = true;
    private final int minimumVectorLength = 25;
}
