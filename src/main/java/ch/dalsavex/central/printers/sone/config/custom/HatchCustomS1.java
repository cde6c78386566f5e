/*
 * Carries a fully caller-defined hatch: offsets, spacing, angles, multipass instruction and both
 * alternation flags all come from the seven-argument Lombok constructor, whose parameter order
 * follows field declaration and matches the constructor properties list. Only name and description
 * are fixed. Getters return the stored arrays, and Lombok's equals compares those arrays by
 * content, including the nested rows of the instruction.
 */
package ch.dalsavex.central.printers.sone.config.custom;

import ch.dalsavex.build.api.config.RegularHatching;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Hatching with custom angles and multipass instructions.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = { "infillOffset", "drawInfillBoundaryOffset",
        "hatchingSpacing", "angles", "alternateingMultipassDirection", "multipassInstruction", "alternatingHatching",
})))
@ToString
@EqualsAndHashCode
public final class HatchCustomS1 implements RegularHatching {

    @Getter
    private final String          description             = "Custom Angle Hatching";
    @Getter
    private final String          name                    = "HatchAngles";
    private final int             infillOffset;
    private final boolean         drawInfillBoundaryOffset;
    private final int             hatchingSpacing;
    // Stored as passed in, with no length or range checks, so an empty or null array reaches the
    // hatching code unchanged.
    private final float[]         angles;
    private final boolean         alternateingMultipassDirection;
    private final int[][]         multipassInstruction;
    private final boolean         alternatingHatching;

    
    public int getInfillOffset() {
        return infillOffset;
    }

    public boolean isDrawInfillBoundaryOffset() {
        return drawInfillBoundaryOffset;
    }

    
    public int getHatchingSpacing() {
        return hatchingSpacing;
    }

    
    public float[] getAngles() {
        return angles;
    }

    public boolean isAlternateingMultipassDirection() {
        return alternateingMultipassDirection;
    }

    
    public int[][] getMultipassInstruction() {
        return multipassInstruction;
    }

    public boolean isAlternatingHatching() {
        return alternatingHatching;
    }

}
