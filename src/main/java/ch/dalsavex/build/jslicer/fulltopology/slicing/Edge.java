/*
 * Represents one side of a triangle facet as two vertices, with first not above second, and turns
 * it into per-layer Crossing entries. Edges at one position are chained through next and neighbors
 * by the duplicate-combining step. sliceAt stores its results in the crossings map and hands that
 * same map to next, marking it done. sliceAt relies on first.z <= second.z, which EdgeBuilder's
 * endpoint ordering provides.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;

public class Edge {

    public final Vertex first, second;
    private Vector3 direction;
    private final Facet facet;
    private Edge next;
    // multiple Edges on same position
    private boolean multiple = false;
    private ArrayList<Edge> neighbors;
    /**
     * Set in the constructor when the endpoints' z differ by at most 0.00001, so a tiny tilt still
     * counts as flat.
     */
    private boolean horizontal = false;


    public Edge(final Vertex first, final Vertex second, final Facet facet) {
        this.first = first;
        this.second = second;
        this.facet = facet;
        if (Math.abs(first.getPosition().z - second.getPosition().z) <= 0.00001f) {
            horizontal = true;
        }
    }

    /**
     * The first linked edge becomes next; each later one goes to neighbors, which is created on
     * demand and sets multiple to true.
     */
    public final void addEdge(final Edge edge) {
        if (next == null) {
            next = edge;
        } else {
            if (neighbors == null) {
                neighbors = new ArrayList<>();
                multiple = true;
            }
            neighbors.add(edge);
        }
    }

    public final Edge getNext() {
        return next;
    }

    public final boolean isMultiple() {
        return multiple;
    }

    public final ArrayList<Edge> getNeighbors() {
        return neighbors;
    }

    public final void addEdgeFlagged(final Edge edge) {
        if (next == null) {
            next = edge;
        } else {
            if (neighbors == null) {
                neighbors = new ArrayList<>();
            }
            multiple = true;
            neighbors.add(edge);
        }
    }

    public final Facet getFacet() {
        return facet;
    }

    public final boolean isEnd() {
        if (null == next) {
            return true;
        }
        return false;
    }

    public final boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Maps layer index to the crossing on that layer; sliceAt may replace this map with the one of
     * the edge pointing here, so several edges can share one instance.
     */
    public HashMap<Integer, Crossing> crossings = new HashMap<>();
    private boolean done = false;


    private void putCrossing(final Integer layer, final Crossing crossing) {
        crossings.put(layer, crossing);
    }

    public final boolean isDone() {
        return done;
    }

    private Vector3 getDirection() {
        if (direction == null) {
            direction = second.getPosition().cpy().sub(first.getPosition());
        }
        return direction;
    }

    /**
     * @return true if intersection with the layer, false otherwise.
     */
    public final boolean sliceAt(final float layerWidth) {
        assert first.getPosition().z <= second.getPosition().z;
        if (first.getPosition().z < 0 && second.getPosition().z < 0) {
            return false; // ignore layer under build platform
        }
        assert getDirection().z >= 0;
        // layer is the first layer index above first's z: width 0.5 and z 1.2 give (int)2.4 + 1 =
        // 3. The cast truncates toward zero, so z -0.3 still gives layer 1.
        int layer = (int) (first.getPosition().z / layerWidth) + 1;
        // When first lies on layer (layer - 1) within 0.00001, e.g. z 1.0 at width 0.5, that layer
        // gets a vertex crossing; a horizontal edge there gets the pair crossing and returns at
        // once, since it reaches no higher layer.
        if (Math.abs(first.getPosition().z - (layer - 1) * layerWidth) <= 0.00001f) {
            // first is already on slice
            if (horizontal) {
                putCrossing(layer - 1, new Crossing(first, second));
                done = true;
                if (!isEnd()) {
                    next.done = true;
                    next.crossings = crossings;
                }
                return true;
            }
            putCrossing(layer - 1, new Crossing(first));
            done = true;
            if (!isEnd()) {
                next.done = true;
                next.crossings = crossings;
            }
        }

        // f is the fraction of the edge at which it reaches height layer * layerWidth; with
        // first.z 1.2, second.z 2.2 and width 0.5 it is (1.5 - 1.2) / 1.0 = 0.3.
        float f = (layer * layerWidth - first.getPosition().z) / (second.getPosition().z - first.getPosition().z);

        Vector3 manipulationVector = getDirection().cpy().scl(f);

        Vector3 sliceVector = manipulationVector.add(first.getPosition());
        int lastLayer = Integer.MAX_VALUE;
        // When second lies on a layer boundary, lastLayer becomes that layer and the edge stops
        // below it: second.z 2.0 at width 0.5 gives lastLayer 4, so crossings go up to layer 3. A
        // float remainder just under layerWidth counts as on the boundary too.
        float od1 = second.getPosition().z % layerWidth;
        if (od1 <= 0.00001f || Math.abs(od1 - layerWidth) <= 0.00001f) { //z == layerwidth is possible if we are at the second point of the previous layer
            lastLayer = Math.round(second.getPosition().z / layerWidth);
        }
        if (sliceVector.z < second.getPosition().z - 0.00001f && layer < lastLayer) {
            putCrossing(layer, new Crossing(new Vector2(sliceVector.x, sliceVector.y)));
        } else {
            return false; //not intersection with any layer
        }
        // The step is scaled so its z equals layerWidth, moving sliceVector from one layer height
        // to the next; in the 1.2 to 2.2 example layers 3 (z 1.5) and 4 (z 2.0) are stored and the
        // loop stops at z 2.5.
        manipulationVector = getDirection().cpy().scl(layerWidth / getDirection().z);
        sliceVector.add(manipulationVector);
        assert manipulationVector.z > 0;
        while (sliceVector.z < second.getPosition().z - 0.00001f && layer + 1 < lastLayer) {
            layer++;
            putCrossing(layer, new Crossing(new Vector2(sliceVector.x, sliceVector.y)));
            sliceVector.add(manipulationVector);
        }
        done = true;
        if (!isEnd()) {
            next.done = true;
            next.crossings = crossings;
        }
        return true;
    }
}
