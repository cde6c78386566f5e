/*
 * Orders edges by their first vertex and then their second, each compared by z, then y, then x,
 * with coordinates within the tolerance treated as equal. Sorting with it places edges with
 * identical endpoints next to each other, which combineDuplicates depends on.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import java.util.Comparator;

/**
 * EdgeComparator can compare and sort edge lists
 */
public final class EdgeComparator implements Comparator {
    private final float tolerance;

    public EdgeComparator(final float tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * The first axis differing by more than tolerance decides through Float.compare; 0 only when
     * all three are within tolerance.
     */
    private int compareVertices(final Vertex v1, final Vertex v2) {
        int returnval;
        if (Math.abs(v1.getPosition().z - v2.getPosition().z) <= tolerance) {
            if (Math.abs(v1.getPosition().y - v2.getPosition().y) <= tolerance) {
                if (Math.abs(v1.getPosition().x - v2.getPosition().x) <= tolerance) {
                    returnval = 0;
                } else {
                    returnval = Float.compare(v1.getPosition().x, v2.getPosition().x);
                }
            } else {
                returnval = Float.compare(v1.getPosition().y, v2.getPosition().y);
            }
        } else {
            returnval = Float.compare(v1.getPosition().z, v2.getPosition().z);
        }
        return returnval;
    }

    @Override
    public final int compare(final Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        int returnval;
        int compVerticesFirst;
        int compVerticesSecond;
        compVerticesFirst = compareVertices(e1.first, e2.first);
        compVerticesSecond = compareVertices(e1.second, e2.second);
        // The second vertices only decide when the first vertices compare equal.
        if (compVerticesFirst != 0) {
            returnval = compVerticesFirst;
        } else if (compVerticesSecond != 0) {
            returnval = compVerticesSecond;
        } else {
            returnval = 0; //equal edge (both vertices)
        }
        return returnval;
    }
}
