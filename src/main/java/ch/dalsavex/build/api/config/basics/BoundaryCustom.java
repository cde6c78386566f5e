package ch.dalsavex.build.api.config.basics;

import ch.dalsavex.build.api.config.BoundaryStrategy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class BoundaryCustom implements BoundaryStrategy {

    @Override
    public String getName() {
        return "Custom Boundary";
    }

    /**
     * Defines the offsets between the outer and inner boundaries
     */
    int[] boundaryOffsets;


    boolean drawOriginalBoundary;


    /**
     * Order in which the boundaries are drawn.
     */
    BoundaryDrawingSequence boundaryDrawingSequence;

}
