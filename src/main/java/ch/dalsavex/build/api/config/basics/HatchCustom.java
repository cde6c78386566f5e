package ch.dalsavex.build.api.config.basics;

import ch.dalsavex.build.api.config.RegularHatching;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok leaves the initialized final fields description and name out of the all-args constructor
 * and gives them no setters, so that constructor takes the remaining seven fields in declaration
 * order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class HatchCustom implements RegularHatching {
    final String description = "Custom Angle Hatching";
    final String name = "HatchAngles";
    int infillOffset;
    boolean drawInfillBoundaryOffset;
    int hatchingSpacing;
    float[] angles;

    /**
     * Change the angles alternatively between positive and as well negative orientation.
     */
    boolean alternateingMultipassDirection;
    /**
     * Multidimensional array that takes the indices from the {@link #angles} array, for as much hatchings are
     * contained in this array there will be as much multipass layers. Must be ordered in ascending order.<br>
     * <br>
     * ABC<br>
     * <ul>
     * <li>A: Pass</li>
     * <li>B: Index in {@link #angles} array</li>
     * <li>C: Are we drawing the infill boundary?<br>
     * <br>
     * -1 := undefined; 0 := false; 1 := true<br>
     * </li>
     * </ul>
     */
    int[][] multipassInstruction;
    boolean alternatingHatching;

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getInfillOffset() {
        return infillOffset;
    }

    @Override
    public boolean isDrawInfillBoundaryOffset() {
        return drawInfillBoundaryOffset;
    }

    @Override
    public int getHatchingSpacing() {
        return hatchingSpacing;
    }

    @Override
    public float[] getAngles() {
        // The array itself is returned, so changes made by a caller also change this
        // configuration.
        return angles;
    }

    @Override
    public boolean isAlternateingMultipassDirection() {
        return alternateingMultipassDirection;
    }

    @Override
    public int[][] getMultipassInstruction() {
        return multipassInstruction;
    }

    @Override
    public boolean isAlternatingHatching() {
        return alternatingHatching;
    }

}
