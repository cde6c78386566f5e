/*
 * Infill like Hatch2x90, but with four angles in 90 degree steps. Lombok @Value generates the
 * getters RegularHatching needs, and infillOffset, drawInfillBoundaryOffset and hatchingSpacing
 * come from the constructor.
 */
package ch.dalsavex.build.api.config.basics;

import ch.dalsavex.build.api.config.RegularHatching;

import lombok.ToString;
import lombok.Value;

@Value
@ToString
public final class Hatch4x90 implements RegularHatching {

    private static final float PIF = (float) Math.PI;
    /**
     * The angles are 45, -45, -135 and 135 degrees in radians.
     */
    public static final float[] ANGLES4X90 = new float[]{
            PIF / 4, -PIF / 4, -PIF / 4 * 3, PIF / 4 * 3
    };
    private final int[][] multipassInstruction = {{1}};

    private final boolean alternateingMultipassDirection = false;

    private final String description = "90\u00b0 Rotating Hatching";

    private final String name = "Hatch4x90";

    /**
     * Each instance holds a reference to the same static array, so writing into the array changes
     * the angles of every Hatch4x90.
     */
    private final float[] angles = ANGLES4X90;


    int infillOffset;
    boolean drawInfillBoundaryOffset;
    int hatchingSpacing;

    private final boolean alternatingHatching = true;

}
