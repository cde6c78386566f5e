package ch.dalsavex.build.coffsetter;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.Boundary;
import ch.dalsavex.build.api.crosssection.BoundaryBase;
import ch.dalsavex.build.api.processingcomponents.Offsetter;

import com.badlogic.gdx.math.Vector2;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class loads the offsetting lib and hands over the contour
 */
public final class OffsetterAccess
{
    /**
     * Volatile so that a load done by one thread is seen by all threads. init() is only called
     * from synchronized methods, so the check-then-set cannot race.
     */
    private static volatile boolean loaded = false;

    private static final Logger log = LoggerFactory.getLogger(OffsetterAccess.class);

    /**
     * JNA adds the platform prefix and suffix to this base name.
     */
    private static final String OFFSETTER_NAME = "offsetter-1.1";  // Filename without platform specific stuff, e.g. liboffsetter-1.1.so

    private static COffsetter cOffsetter;

    // Not instantiable
    private OffsetterAccess()
    {
        throw new AssertionError();
    }

    // JNA mapping of the native offsetter library
    public interface COffsetter extends Library
    {
        // Error codes returned in OffsetResult.errorCode

        interface ErrorCode
        {
            /**
             * Any non-zero code makes offset() throw. Only these three codes have names here.
             */
            int NO_ERROR                         = 0;
            int ARGUMENT_ERROR                   = 5;
            int UNRECOGNIZED_OUTPUT_POLY_ORDER   = 6;
        }

        // These map to the C structs.

        class OffsetOptions extends Structure
        {
            /**
             * The field order and types must match the C struct exactly. JNA lays out memory in
             * the order given by getFieldOrder, so adding, removing or reordering fields changes
             * what the native side reads.
             */
            public int                numBoundaryOffsets;          // Number of iterations for offsetting (number of values in boundaryOffsetsX)
            public Pointer            boundaryOffsetsX;
            public Pointer            boundaryOffsetsY;
            public int                      modus;
            public int               outputPolyOrder;
            /**
             * JNA's default mapping sends a Java boolean as a native int.
             */
            public boolean            simplifyOffset;              // Simplify (polygon simplifying) the resulting polys using a distance based threshold
            public int    minimumAllowedDistanceSquared;                // Polygon simplifying parameter

            public static class ByReference extends OffsetOptions implements Structure.ByReference { }

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("numBoundaryOffsets",
                        "boundaryOffsetsX","boundaryOffsetsY","modus","outputPolyOrder","simplifyOffset","minimumAllowedDistanceSquared");
            }
        }

        class Polygons extends Structure {
            public int          numPolys;                       // Number of polygons to process at once
            public Pointer      polysLengths;                   // Each such polygon: the length (number of vertices)
            public Pointer      polysX;                         // x,y point coordinates of polygons to offset
            public Pointer      polysY;

            public static class ByReference extends Polygons implements Structure.ByReference { }

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("numPolys", "polysLengths", "polysX", "polysY");
            }
        }

        class OffsetResult extends Structure
        {
            /**
             * Must be checked first. When it is non-zero, the counts and pointers below are not to
             * be read.
             */
            public int           errorCode;                      // An error code signals that any other result may not be accessed

            public int        numOffsetPolys;
            public Pointer    offsetPolyLengths;
            public Pointer    offsetPolysX;
            public Pointer    offsetPolysY;
            public Pointer    offsetPolysOrder;                   // The nesting order of each offset poly

            /**
             * ByValue because the native offset() returns the struct itself, not a pointer to it.
             */
            public static class ByValue extends OffsetResult implements Structure.ByValue { }

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("errorCode", "numOffsetPolys", "offsetPolyLengths", "offsetPolysX", "offsetPolysY", "offsetPolysOrder");
            }
        }

        // Actual lib calls

        OffsetResult.ByValue offset(Structure.ByReference input, OffsetOptions.ByReference offsetOptions);

        /**
         * Result arrays are allocated by the native library, so they must be released through this
         * call and not through Java memory.
         */
        void cfree(Pointer ptr);         // Free data in resulting arrays
    }

    private static void init() throws BuildProcessorException
    {
        if (!loaded)
        {
            log.info("Loading offset lib");
            try
            {
                cOffsetter = (COffsetter) Native.loadLibrary(OFFSETTER_NAME, COffsetter.class);
                // Set only after a successful load. A failed load leaves it false, so the next
                // call tries again.
                loaded = true;
            }
            catch (UnsatisfiedLinkError e)
            {
                log.error("Could not load offsetter lib", e);
                throw new BuildProcessorException("Could not load offsetter lib", new Exception(e));
            }
        }
   }

    /**
     * Generate contours (for inner and outer perimeter) by using offset properties from the provided config.
     * Uses the offsetter lib
     *
     * @param boundaries Input boundaries, as libgdx Vector2 objects
     * @param config Offset properties
     * @return Resulting contours, represented as a list of boundaries, each containing a list of vectors
     * @throws BuildProcessorException When offsetter lib could not be loaded or the offsetting failed
     */
    public static synchronized ArrayList<Boundary> offset(final Collection<? extends Boundary> boundaries, final BuildProcessorConfig config) throws BuildProcessorException
    {
        final BoundaryStrategy boundaryStrategy = config.getBoundaryStrategy();
        final int[] boundaryOffsets = boundaryStrategy.getBoundaryOffsets();
        // Both cases return an empty list without loading or calling the native library.
        if (boundaryOffsets.length < 1 ||                                                        // No offsets: nothing to do
                (boundaryOffsets.length == 1 && boundaryOffsets[0] == 0))                        // Single zero offset: nothing to do
        {
            return new ArrayList<>();
        }

        // The switch has no default, so any other drawing sequence keeps this value.
        Offsetter.OutputBoundaryOrder outputPolyOrder = Offsetter.OutputBoundaryOrder.SAME_LEVEL__OUTSIDE_TO_INSIDE;        // For polys on same level
        switch (boundaryStrategy.getBoundaryDrawingSequence())
        {
            case DRAW_INNERMOST_FIRST:
                outputPolyOrder = Offsetter.OutputBoundaryOrder.SAME_LEVEL__INSIDE_TO_OUTSIDE;
                break;

            case DRAW_OUTERMOST_FIRST:
                outputPolyOrder = Offsetter.OutputBoundaryOrder.SAME_LEVEL__OUTSIDE_TO_INSIDE;
                break;
        }

        // The native side works on squared distances. For example, a minimum vector length of 3 is
        // passed as 9.
        return offset(boundaryOffsets, boundaries, outputPolyOrder, Offsetter.Modus.UNIFORM_OFFSET, config.isEnforceMinimumVectorLength(), (config.getMinimumVectorLength() * config.getMinimumVectorLength()));
    }

    /**
     * Generate contours (for inner and outer perimeter) by using given offset points.
     * Uses the offsetter lib
     *
     * @param boundaryOffsets Input config values
     * @param boundaries Input boundaries, as libgdx Vector2 objects
     * @param outputPolyOrder Order of the output polygons on the same level
     * @param modus The offsetting modus
     * @param simplifyOffset Simple function to "de-zig-zag" polygons
     * @param minimumAllowedDistanceSquared Squared distance used for simplifying, must not be 0 if simplifyOffset is set
     * @return Resulting contours, represented as a list of boundaries, each containing a list of vectors; null for invalid arguments
     * @throws BuildProcessorException If offsetter lib could not be loaded or the offsetting failed
     */
    public static synchronized ArrayList<Boundary> offset(final int[] boundaryOffsets,
                                                          final Collection<? extends Boundary> boundaries,
                                                          final Offsetter.OutputBoundaryOrder outputPolyOrder,
                                                          final Offsetter.Modus modus,
                                                          final boolean simplifyOffset,
                                                          final int minimumAllowedDistanceSquared) throws BuildProcessorException {
        // Sanity checks first
        if ((null == boundaryOffsets) ||
            (null == boundaries) ||
            (null == outputPolyOrder) ||
            (null == modus) ||
            (simplifyOffset && (0 == minimumAllowedDistanceSquared)))
        {
            // Argument errors give null, not an exception, so callers must check for null.
            return null;
        }

        // Early quit: no boundary perimeters at all => no contours
        if (boundaries.isEmpty() ||
            boundaryOffsets.length < 1)                                     // No offsets: nothing to do
        {
            return new ArrayList<>();
        }

        init(); // init (load) the native library

        try
        {
            // Every native array holds ints of this size. All offsets below are byte offsets,
            // computed as index * szInt.
            final int        szInt = Native.getNativeSize(int.class);

            // Variable length OffsetOptions
            final COffsetter.OffsetOptions.ByReference optionsStruct = new COffsetter.OffsetOptions.ByReference();

            optionsStruct.numBoundaryOffsets                     = boundaryOffsets.length;
            // Memory blocks are owned by Java. They stay reachable through the struct fields for
            // the whole native call.
            optionsStruct.boundaryOffsetsX                       = new Memory(boundaryOffsets.length * szInt);          // the int pointer array
            for (int i = 0  ;  i < boundaryOffsets.length  ;  ++i)
            {
                optionsStruct.boundaryOffsetsX.setInt(i * szInt, boundaryOffsets[i]);
            }

            optionsStruct.modus                                  = modus.getNumber();
            optionsStruct.outputPolyOrder                        = outputPolyOrder.getNumber();
            optionsStruct.simplifyOffset                         = simplifyOffset;
            optionsStruct.minimumAllowedDistanceSquared          = minimumAllowedDistanceSquared;

            // Variable length Polygons
            final COffsetter.Polygons.ByReference polygonsStruct = new COffsetter.Polygons.ByReference();
            polygonsStruct.numPolys      = boundaries.size();
            polygonsStruct.polysLengths  = new Memory(boundaries.size() * szInt);

            // Fill polygons poly length's
            int vecSumCount = 0;
            Iterator<? extends Boundary> boundaryIt = boundaries.iterator();
            // The lengths are written in the collection's iteration order. The coordinate loop
            // below iterates the same collection, so both loops must see the same order, or
            // lengths and vertices will not match.
            for (int i = 0  ;  i < boundaries.size()  ;  ++i)
            {
                final Boundary currentBoundary = boundaryIt.next();
                final int currentContourSize = currentBoundary.getVecs().size();
                polygonsStruct.polysLengths.setInt(i * szInt, currentContourSize);
                // The total vertex count sizes the flat X and Y arrays. For example, polygons of 4
                // and 3 vertices give 7 ints in each array.
                vecSumCount += currentContourSize;
            }

            // Fill vecSumCount polygon coordinates
            polygonsStruct.polysX = new Memory(vecSumCount * szInt);
            polygonsStruct.polysY = new Memory(vecSumCount * szInt);

            // Coordinates are passed as fixed point ints (factor 1000)
            long currentInputPosition = 0;                                                                                        // Byte offset into the native arrays
            for (final Boundary boundary : boundaries)
            {
                for (final Vector2 vec : boundary.getVecs())
                {
                    // Fixed point with factor 1000. The cast truncates toward zero, so 1.2345
                    // becomes 1234 and -0.0019 becomes 0. Coordinates beyond about ±2147483.647
                    // clamp to the int range.
                    polygonsStruct.polysX.setInt(currentInputPosition, (int) (vec.x * 1000));
                    polygonsStruct.polysY.setInt(currentInputPosition, (int) (vec.y * 1000));
                    // X and Y share one byte offset, so the two arrays stay index-aligned.
                    currentInputPosition += szInt;                                                                                // inc by sizeof(int)
                }
            }

            //////
            /// Calling the native function
            //////

            log.debug("Starting native offsetting operation");

            // JNA writes both structs to native memory before the call and reads the returned
            // struct after it.
            final COffsetter.OffsetResult.ByValue offsetResult = cOffsetter.offset(polygonsStruct, optionsStruct);

            // Handle error
            if (0 != offsetResult.errorCode)
            {
                log.error("OffsetterAccess returned error, code {}", offsetResult.errorCode);
                // Thrown before any result field or pointer is read.
                throw new BuildProcessorException("OffsetterAccess returned error, code " + offsetResult.errorCode);
            }

            // Read out the offset polys, each one as a Boundary
            int currentPolyStart = 0;
            int currentPosition = 0;

            final ArrayList<Boundary> contoursResult = new ArrayList<>(offsetResult.numOffsetPolys);

            int currentOffsetPolyLength;
            int currentOffsetPolyOrder;

            for (int nrOffsetPoly = 0  ;  nrOffsetPoly < offsetResult.numOffsetPolys  ;  ++nrOffsetPoly)
            {
                currentOffsetPolyLength = offsetResult.offsetPolyLengths.getInt(nrOffsetPoly * szInt);
                // The nesting order becomes the level of the created Boundary.
                currentOffsetPolyOrder = offsetResult.offsetPolysOrder.getInt(nrOffsetPoly * szInt);

                final Boundary currentContour = new BoundaryBase(Boundary.BoundaryType.OFFSET, currentOffsetPolyOrder, currentOffsetPolyLength);

                // The loop counts in bytes. A length of 0 yields an empty Boundary.
                for (int insidePolyPosition = 0  ;  insidePolyPosition < (currentOffsetPolyLength * szInt)  ;  insidePolyPosition += szInt)
                {
                    currentPosition = currentPolyStart + insidePolyPosition;

                    // Undo the factor 1000, so 1234 becomes 1.234f.
                    final int x = offsetResult.offsetPolysX.getInt(currentPosition);
                    final int y = offsetResult.offsetPolysY.getInt(currentPosition);

                    // Save to boundary
                    currentContour.add(new Vector2(x/1000f, y/1000f));
                }

                contoursResult.add(currentContour);

                // Set up currentPolyStart to point at the start of the next polygon
                currentPolyStart += currentOffsetPolyLength * szInt;  // inc by length * sizeof(int)
            }

            // Freeing must come after the read loop, because every vertex has been copied into
            // Java vectors by then. After cfree, these pointers must not be read.
            if (0 == offsetResult.errorCode) {
                log.debug("Freeing resources");
                cOffsetter.cfree(offsetResult.offsetPolyLengths);
                cOffsetter.cfree(offsetResult.offsetPolysX);
                cOffsetter.cfree(offsetResult.offsetPolysY);
                cOffsetter.cfree(offsetResult.offsetPolysOrder);
            }

            return contoursResult;
        }
        catch (UnsatisfiedLinkError e)
        {
            // Raised when a library function cannot be found even though the library itself was
            // loaded.
            log.error("error calling native function", e);
            throw new BuildProcessorException("Offset lib native function call error");
        }
    }

    private static void printContours(final List<Boundary> boundaries)
    {
        log.debug("Number of offset polys: " + boundaries.size());
        int offsetPolyCount = 0;
        for (final Boundary boundary : boundaries)
        {
            log.debug("##### Offset Poly #" + offsetPolyCount++ + ", length " + boundary.getVecs().size());
            for (final Vector2 vec : boundary.getVecs())
            {
                log.debug("(" + vec.x + "," + vec.y  + ")");
            }
        }
    }
}
