/*
 * Orders vertices by z, then y, then x, treating coordinates within tolerance as equal;
 * TopologyBuilder sorts with 0.0f so identical points end up adjacent for merging.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import java.util.Comparator;

/**
 * VertexComparator can compare and sort vertex lists
 */

public final class VertexComparator implements Comparator {
    private final float tolerance;

    public VertexComparator(final float tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public final int compare(final Object vertex1, final Object vertex2) {
        final Vertex v1 = (Vertex) vertex1;
        final Vertex v2 = (Vertex) vertex2;
        int retval;
        // The first axis whose values differ by more than tolerance decides via Float.compare, and
        // 0 is returned only when all three are within tolerance; e.g. (1,2,3) against (0,5,3)
        // returns the y comparison, which is negative.
        if (Math.abs(v1.getPosition().z - v2.getPosition().z) <= tolerance) {
            if (Math.abs(v1.getPosition().y - v2.getPosition().y) <= tolerance) {
                if (Math.abs(v1.getPosition().x - v2.getPosition().x) <= tolerance) {
                    retval = 0;
                } else {
                    retval = Float.compare(v1.getPosition().x, v2.getPosition().x); // z and y equal, compare x positions
                }
            } else {
                retval = Float.compare(v1.getPosition().y, v2.getPosition().y); // z equal, compare y positions
            }
        } else {
            retval = Float.compare(v1.getPosition().z, v2.getPosition().z); // compare z positions
        }
        return retval;
    }
}
