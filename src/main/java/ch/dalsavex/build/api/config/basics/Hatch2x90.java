/*
 * Infill that hatches at two fixed angles, one single line per polygon and alternating direction.
 * Lombok @Value makes every field private final, and the three fields without initializers are
 * taken from the generated constructor.
 */
package ch.dalsavex.build.api.config.basics;

import ch.dalsavex.build.api.config.RegularHatching;

import lombok.ToString;
import lombok.Value;

@Value
@ToString
public final class Hatch2x90 implements RegularHatching {

    private static final float PIF = (float) Math.PI;

    /**
     * PI/4 and -PI/4 radians are 45 and -45 degrees, so the two hatch directions are at right
     * angles.
     */
    private final float[] angles = {
            PIF / 4, -PIF / 4
    };

    private final int[][] multipassInstruction = {{1}};

    private final boolean alternateingMultipassDirection = false;

    int infillOffset;
    boolean drawInfillBoundaryOffset;
    int hatchingSpacing;

    private final String name = " 90\u00b0 Alternating Hatching";

    private final String description = "";

    private final boolean alternatingHatching = true;

}
