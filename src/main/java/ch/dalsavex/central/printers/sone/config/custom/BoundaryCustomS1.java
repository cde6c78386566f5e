/*
 * Holds a user-supplied boundary setup as an immutable value: offsets, whether the original
 * boundary is also drawn, and the drawing sequence, all set by the generated three-argument
 * constructor whose parameter names match the listed constructor properties.
 */
package ch.dalsavex.central.printers.sone.config.custom;

import ch.dalsavex.build.api.config.BoundaryStrategy;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A boundary with custom boundary offsets.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = { "boundaryOffsets", "drawOriginalBoundary",
        "boundaryDrawingSequence", })))
@EqualsAndHashCode
@ToString
public final class BoundaryCustomS1 implements BoundaryStrategy {

    // The getter returns this array itself, so the caller sees the same array object held here.
    private final int[]                      boundaryOffsets;
    private final boolean                    drawOriginalBoundary;
    private final BoundaryDrawingSequence    boundaryDrawingSequence;

    public String getName() {
        return "Custom Boundary";
    }

    @Override
    public int[] getBoundaryOffsets() {
        return boundaryOffsets;
    }

    @Override
    public boolean isDrawOriginalBoundary() {
        return drawOriginalBoundary;
    }

    public BoundaryDrawingSequence getBoundaryDrawingSequence() {
        return boundaryDrawingSequence;
    }
}
