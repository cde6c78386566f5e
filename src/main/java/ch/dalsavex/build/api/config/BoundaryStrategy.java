/*
 * Serializable rule for cross-section boundaries: the offsets to generate, whether the unoffset
 * boundary is also drawn, and in which order.
 */
package ch.dalsavex.build.api.config;

import java.io.Serializable;

public interface BoundaryStrategy extends Serializable {

    String getName();

    int[] getBoundaryOffsets();

    boolean isDrawOriginalBoundary();


    /**
     * Order in which the boundaries are drawn.
     */
    BoundaryDrawingSequence getBoundaryDrawingSequence();

    public enum BoundaryDrawingSequence {
        DRAW_INNERMOST_FIRST,
        DRAW_OUTERMOST_FIRST
    }
}
