package ch.dalsavex.build.api.crosssection;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.ListIterator;

public class BoundaryBase implements Boundary {
    private static final boolean CHECK_PARALLELITY = true;

    /**
     * Because of imprecision of floating point number arithmetic, we define a range within
     * two segments should be treaten as parallel.
     */
    private static final float PARALLEL_TEST = 0.99998F;

    private ArrayList<Vector2> vecs;
    private boolean contourFinished = false;
    private int boundaryOrder = 1;
    private BoundaryType boundaryType;

    /**
     * Length of the previous line segment
     */
    private float lengthPreviousLineSegment;

    public BoundaryBase(final BoundaryType boundaryType, final int boundaryOrder) {
        this.vecs = new ArrayList<>();
        this.boundaryType = boundaryType;
        this.boundaryOrder = boundaryOrder;
    }

    public BoundaryBase(final BoundaryType boundaryType, final int boundaryOrder, final int initialCapacity) {
        this.vecs = new ArrayList<>(initialCapacity);
        this.boundaryType = boundaryType;
        this.boundaryOrder = boundaryOrder;
    }

    /**
     * use the following methods to fill the boundary with vertexes: add, addQualified,
     * concatenateAtEnd
     *
     * @return array list
     */
    @Override
    public ArrayList<Vector2> getVecs() {
        return this.vecs;
    }

    @Override
    public int getBoundaryOrder() {
        return this.boundaryOrder;
    }

    @Override
    public void setBoundaryOrder(final int boundaryOrder) {
        this.boundaryOrder = boundaryOrder;
    }

    @Override
    public BoundaryType getBoundaryType() {
        return this.boundaryType;
    }

    @Override
    public boolean isContourClosed() {
        return this.contourFinished;
    }

    @Override
    public void setContourClosed(final boolean contourFinished) {
        this.contourFinished = contourFinished;
    }

    @Override
    public void concatenateAtEnd(final Boundary otherBoundaryHandler, final boolean reverse) {
        final ArrayList<Vector2> otherVecs = otherBoundaryHandler.getVecs();
        if (reverse) {
            // Adds straight to the list without going through add.
            final ListIterator<Vector2> iter = otherVecs.listIterator(otherVecs.size());
            while (iter.hasPrevious()) {
                this.vecs.add(iter.previous());
            }
        } else {
            for (final Vector2 vec : otherVecs) {
                this.add(vec);
            }
        }
    }

    @Override
    public void add(final Vector2 pathVector) {
        this.vecs.add(pathVector);
    }

    /**
     * Adds the vector only if it is far enough from the last point. If the two most recently
     * added line segments are nearly parallel, we consider them as "within one line" and drop
     * the central point between them.
     *
     * @param pathVector                      vector to be added
     * @param minimumAllowedDistanceSquared minimum allowed distance for the next vector
     * @return true, if the vector was added
     */
    @Override
    public boolean addQualified(final Vector2 pathVector, final float minimumAllowedDistanceSquared) {
        // isEmpty is true up to two points, so the first three points are appended with no
        // distance or parallel test.
        if (this.isEmpty()) {
            this.vecs.add(pathVector);
            return true;
        }

        final Vector2 currentSegmentStart = this.getEndVector();

        // Vector from last added to current point
        final Vector2 lineCurrent = pathVector.cpy().sub(currentSegmentStart);
        final float lengthCurrentLineSegment2 = lineCurrent.len2();

        // Points closer than the minimum are rejected and leave the list unchanged.
        if (lengthCurrentLineSegment2 >= minimumAllowedDistanceSquared) {

            if (CHECK_PARALLELITY && this.vecs.size() > 1) {

                final Vector2 previousLineSegmentStart = this.vecs.get(this.vecs.size() - 2);
                final Vector2 linePrevious = currentSegmentStart.cpy().sub(previousLineSegmentStart);

                /* Caution:
                 * The dot product of two identical vectors is here NOT 1!
                 * (Because they are *not* unit vectors.)
                 * Thus, we also need to take their lengths into account when comparing
                 * the value with PARALLEL_TEST.
                 *
                 * Note: all vector functions of LibGDX change the underlying vector!
                 * For this reason we need to create several clones here.
                 */
                final float dotProduct = lineCurrent.dot(linePrevious);
                final float dotProduct2 = dotProduct * dotProduct;

                final float product = (lengthCurrentLineSegment2 * linePrevious.len2());

                // This is the squared cosine of the angle between the segments. For (1,0) then
                // (1,0.004): 1 / 1.000016 ≈ 0.999984 > 0.99998, so the middle point is dropped. A
                // straight reversal such as (1,0) then (-1,0) gives 1 but is kept, as its dot
                // product is negative.
                final float parallelityIndex = dotProduct2 / product;

                // If parallel, please drop the average central point
                if (dotProduct > 0 && parallelityIndex > PARALLEL_TEST) {
                    // Only the shared point is removed; the earlier point becomes the start of the
                    // merged segment that the next call compares against.
                    this.vecs.remove(this.vecs.size() - 1);
                }
            }

            this.lengthPreviousLineSegment = lengthCurrentLineSegment2;

            this.vecs.add(pathVector);

            return true;

        } else {
            return false;
        }

    }

    @Override
    public void add(final Vector3 pathVector) {
        // The z coordinate is discarded.
        this.vecs.add(new Vector2(pathVector.x, pathVector.y));
    }

    @Override
    public Vector2 getStartVector() {
        // Both ends throw IndexOutOfBoundsException when the list holds no points.
        return this.vecs.get(0);
    }

    @Override
    public Vector2 getEndVector() {
        return this.vecs.get(this.vecs.size() - 1);
    }

    /**
     * @return true, if the boundary holds at most two points.
     */
    @Override
    public boolean isEmpty() {
        return this.vecs.size() <= 2;
    }

}
