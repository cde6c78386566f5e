/*
 * Describes a fixed alternating hatch whose only caller-chosen values are infill offset, whether
 * to draw the infill boundary offset, and hatch spacing. Lombok's constructor skips fields that
 * already have initial values, so its three parameters follow declaration order and match the
 * constructor properties. Angles, the single-pass instruction and the name are the same for every
 * instance.
 */
package ch.dalsavex.central.printers.sone.config.custom;

import ch.dalsavex.build.api.config.RegularHatching;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Alternating hatching with two angles 90° apart.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = { "infillOffset", "drawInfillBoundaryOffset", "hatchingSpacing",})))
@ToString
@EqualsAndHashCode
public final class Hatch2x90S1 implements RegularHatching {

    private final static float PIF = (float) Math.PI;
    // In radians, π/4 is 45° and -π/4 is -45°, so the two hatch directions differ by 90°.
    private final float[]         angles                  = new float[] { PIF / 4, -PIF / 4 };
    // One pass with the single entry 1, and alternation of multipass direction stays off.
    private final int[][]         multipassInstruction    = new int[][] { { 1 } };
    private final boolean         alternateingMultipassDirection = false;
    private final int             infillOffset;
    private final boolean         drawInfillBoundaryOffset;
    private final int             hatchingSpacing;
    @Getter
    private final String          name                    = " 90° Alternating Hatching";
    @Getter
    private final String          description             = "";
    private final boolean         alternatingHatching     = true;

    
    public float[] getAngles() {
        return angles;
    }

    
    public int[][] getMultipassInstruction() {
        return multipassInstruction;
    }

    public boolean isAlternateingMultipassDirection() {
        return alternateingMultipassDirection;
    }

    
    public int getInfillOffset() {
        return infillOffset;
    }

    public boolean isDrawInfillBoundaryOffset() {
        return drawInfillBoundaryOffset;
    }

    
    public int getHatchingSpacing() {
        return hatchingSpacing;
    }

    public boolean isAlternatingHatching() {
        return alternatingHatching;
    }

}
