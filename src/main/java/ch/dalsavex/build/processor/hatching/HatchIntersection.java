package ch.dalsavex.build.processor.hatching;

import ch.dalsavex.tools.math.Vector2f;

/**
 * class is storing the relevant information about the intersections
 *
 */
class HatchIntersection {
    /**
     * representing the intersection
     */
    private final Vector2f point;
    /**
     * index of the scan line
     */
    private final int index;
    /**
     * y value of the scan line, index * hatching distance
     */
    private final float coordinate;

    public Vector2f getPoint() {
        return point;
    }

    int getIndex() {
        return index;
    }

    /**
     * t_y_Int is the scan-line number, t_y is its y in the rotated frame (index times spacing),
     * and t_Intersection is the crossing point on the edge.
     */
    HatchIntersection(int t_y_Int, float t_y, Vector2f t_Intersection) {
        this.index = t_y_Int;
        this.point = t_Intersection;
        this.coordinate = t_y;
    }

    float getCoordinate() {
        return coordinate;
    }
}
