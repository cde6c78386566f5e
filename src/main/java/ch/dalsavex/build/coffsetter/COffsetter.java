package ch.dalsavex.build.coffsetter;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.Boundary;
import ch.dalsavex.build.api.processingcomponents.Offsetter;

import java.util.Collection;
import java.util.List;

/**
 * Offsetter implementation using the native offsetter library
 */
public class COffsetter implements Offsetter
{
    /**
     * Generate contours by using offset properties from the provided config.
     * Uses the offsetter lib
     * 
     * @param boundaries Input boundaries, as libgdx Vector2 objects
     * @param config Offset properties
     * @return Resulting contours, represented as a list of boundaries, each containing a list of vectors
     * @throws BuildProcessorException When offsetter lib could not be loaded or the offsetting failed
     */
    @Override
    public List<Boundary> offset(Collection<? extends Boundary> boundaries, final BuildProcessorConfig config) throws BuildProcessorException
    {
        // OffsetterAccess.offset is static and synchronized, so calls from every instance share
        // one class lock and run one at a time. The native library is loaded on the first call.
        return OffsetterAccess.offset(boundaries, config);
    }

    /**
     * Generate offset polygons from input polygons, using the offset amounts from boundaryOffsets.
     * Delegates to the native offsetter lib.
     *
     * @param boundaryOffsets                Offset values to use for each iteration
     * @param inputPolygons                  The initial (outermost) polygons
     * @param outputPolyOrder                Order of the output polygons on the same level
     * @param modus                          The offsetting modus
     * @param simplifyOffset                 Use distance based simplification of the resulting polygons
     * @param minimumAllowedDistanceSquared  Squared distance used for simplifying
     * @return Resulting contours, or null for invalid arguments
     * @throws BuildProcessorException When offsetter lib could not be loaded or the offsetting failed
     */
    @Override
    public List<Boundary> offset(int[] boundaryOffsets,
                                 Collection<? extends Boundary> inputPolygons,
                                 OutputBoundaryOrder outputPolyOrder,
                                 Modus modus,
                                 boolean simplifyOffset,
                                 int minimumAllowedDistanceSquared) throws BuildProcessorException
    {
        // Returns null, not an exception, when any argument is null or simplifyOffset is set with
        // a zero squared distance. Returns an empty list when there are no polygons or no offsets.
        return OffsetterAccess.offset(boundaryOffsets, inputPolygons, outputPolyOrder, modus, simplifyOffset, minimumAllowedDistanceSquared);
    }
}
