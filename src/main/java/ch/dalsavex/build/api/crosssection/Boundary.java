/*
 * Contract for a 2D polyline in a slice, tagged with a type and an order, filled point by point,
 * through a distance-checked add, or by appending another boundary.
 */
package ch.dalsavex.build.api.crosssection;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

public interface Boundary {
    enum BoundaryType {
        ORIGINAL, OFFSET, INFILL_BOUNDARY
    }

    BoundaryType getBoundaryType();

    int getBoundaryOrder();

    void setBoundaryOrder(int boundaryOrder);

    ArrayList<Vector2> getVecs();

    boolean isContourClosed();

    void setContourClosed(boolean contourClosed);

    void concatenateAtEnd(Boundary otherBoundaryHandler, boolean reverse);

    void add(Vector2 pathVector);

    boolean addQualified(Vector2 pathVector, float minimumAllowedDistanceSquared);

    void add(Vector3 pathVector);

    Vector2 getStartVector();

    Vector2 getEndVector();

    /**
     * BoundaryBase answers true while it holds at most two points, so a two-point boundary counts
     * as empty.
     */
    boolean isEmpty();
}
