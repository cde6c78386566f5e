/*
 * Describes a fixed four-direction hatch in which only infill offset, infill boundary offset
 * drawing and hatch spacing come from the constructor, in that declaration order. Angles, the
 * one-pass instruction, name and description are constants. Equality and string form come from
 * Lombok and include the initialized fields too, though those never differ between instances.
 */
package ch.dalsavex.central.printers.sone.config.custom;

import ch.dalsavex.build.api.config.RegularHatching;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Rotating hatching with four angles 90° apart.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = { "infillOffset", "drawInfillBoundaryOffset",
        "hatchingSpacing", })))
@ToString
@EqualsAndHashCode
public final class Hatch4x90S1 implements RegularHatching {

    private final static float PIF = (float) Math.PI;
    // Radians for 45°, -45°, -135° and 135°, where each neighbour differs by 90° (for example -45°
    // to -135°) and the last wraps back to the first.
    public static final float[]   ANGLES4X90              = new float[] { PIF/4, -PIF/4, -3*PIF / 4, 3*PIF / 4 };
    private final int[][]         multipassInstruction    = new int[][] { { 1 } };
    private final boolean         alternateingMultipassDirection = false;
    private final String          description             = "90° Rotating Hatching";
    private final String          name                    = "Hatch4x90";
    // Refers to the shared static array, so every instance holds the same array object.
    private final float[]         angles                  = ANGLES4X90;
    private final int             infillOffset;
    private final boolean         drawInfillBoundaryOffset;
    private final int             hatchingSpacing;
    private final boolean         alternatingHatching     = true;

    
    public int[][] getMultipassInstruction() {
        return multipassInstruction;
    }

    public boolean isAlternateingMultipassDirection() {
        return alternateingMultipassDirection;
    }

    
    public String getDescription() {
        return description;
    }

    
    public String getName() {
        return name;
    }

    
    public float[] getAngles() {
        return angles;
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
