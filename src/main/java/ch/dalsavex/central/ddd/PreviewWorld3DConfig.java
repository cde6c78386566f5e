/*
 * Immutable bundle of eleven double settings: three cuboid extents, three preferred extents, an
 * edge diameter, three bottom grid values and a camera distance. Lombok generates the getters,
 * equals, hashCode, toString and all-args constructor.
 */
package ch.dalsavex.central.ddd;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({
    "printcuboidDX",
    "printcuboidDY",
    "printcuboidDZ",
    "printcuboidPrefDX",
    "printcuboidPrefDY",
    "printcuboidPrefDZ",
    "printcuboidEdgesDiam",
    "bottomgridSpacing",
    "bottomgridWidth",
    "bottomgridHeight",
    "perspectiveCameraDefaultNegZDistance"
})))
public final class PreviewWorld3DConfig {

    private final double printcuboidDX;
    private final double printcuboidDY;
    private final double printcuboidDZ;

    private final double printcuboidPrefDX;
    private final double printcuboidPrefDY;
    private final double printcuboidPrefDZ;

    private final double printcuboidEdgesDiam;

    private final double bottomgridSpacing;
    private final double bottomgridWidth;
    private final double bottomgridHeight;

    private final double perspectiveCameraDefaultNegZDistance;
    
}
