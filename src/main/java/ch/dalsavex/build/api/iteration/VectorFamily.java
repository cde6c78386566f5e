package ch.dalsavex.build.api.iteration;

/**
 * Reordering constants changes their ordinal values and compareTo order.
 */
public enum VectorFamily {

    /**
     * Boundary based on the input geometry.
     */
    BOUNDARY_ORIGINAL,

    /**
     * Offset of the input geometry.
     */
    BOUNDARY_OFFSET,

    /**
     * Offset of the infill.
     */
    BOUNDARY_INFILL_OFFSET,

    INFILL,

}
