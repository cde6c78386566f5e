package ch.dalsavex.build.api.buildprocessor;

/**
 * Constants are declared in the order a build passes through them.
 */
public enum BuildProcessingLevel {
    /**
     * Generate a list of cross sections from a mesh
     */
    SLICING,

    /**
     * Generate boundary offsets for each cross section.
     */
    OFFSETTING,

    /**
     * Generate hatches inside boundaries for each cross section.
     */
    INFILL
}
