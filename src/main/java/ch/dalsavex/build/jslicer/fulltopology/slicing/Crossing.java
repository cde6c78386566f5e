/*
 * Records where an edge meets a slicing layer, in one of three forms fixed by the constructor: a
 * 2D point inside the layer, a single vertex lying on the layer, or a pair of vertices when a
 * horizontal edge lies in it. Its static combineDuplicates walks a position-sorted edge list and
 * links equal edges so they can share slicing results.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public class Crossing {
    private Vector2 point;
    private boolean marked = false;
    private boolean singleFacet = false;
    private boolean facetPair = false;
    private boolean pointCrossing = false;
    /**
     * Holds one vertex for the single form and two for the pair form; getFacet exposes only the
     * first slot.
     */
    private final Vertex[] facets = new Vertex[2];

    public Crossing(final Vector2 point) {
        this.point = point;
        pointCrossing = true;
    }

    public Crossing(final Vertex facet) {
        facets[0] = facet;
        singleFacet = true;
    }

    public Crossing(final Vertex facet1, final Vertex facet2) {
        facets[0] = facet1;
        facets[1] = facet2;
        facetPair = true;
    }

    public boolean isSingleFacet() {
        return singleFacet;
    }

    public boolean isFacetPair() {
        return facetPair;
    }

    public boolean isPointCrossing() {
        return pointCrossing;
    }

    public Vector2 getPoint() {
        return point;
    }

    public Vertex getFacet() {
        return facets[0];
    }

    public boolean isMarked() {
        return marked;
    }

    public void mark(boolean marked) {
        this.marked = marked;
    }

    /**
     * Expects a non-empty list sorted so equal edges are adjacent, since get(0) is read before the
     * loop. With the <= 0.0f tests only endpoints equal in all six coordinates merge; e.g. sorted
     * A, A', B keeps A and B, and A' is linked to A.
     */
    public static ArrayList<Edge> combineDuplicates(final ArrayList<Edge> edges, final float globalTolerance) {
        if (edges == null) {
            return null;
        }
        final ArrayList<Edge> combinedEdges = new ArrayList<>();
        Edge lastEdge = edges.get(0);

        // Combine duplicates, connect neighbors
        combinedEdges.add(lastEdge);
        for (int i = 1; i < edges.size(); i++) {
            Edge thisEdge = edges.get(i);

            if (Math.abs(lastEdge.first.getPosition().x - thisEdge.first.getPosition().x) <= 0.0f &&
                    Math.abs(lastEdge.second.getPosition().x - thisEdge.second.getPosition().x) <= 0.0f &&
                    Math.abs(lastEdge.first.getPosition().y - thisEdge.first.getPosition().y) <= 0.0f &&
                    Math.abs(lastEdge.second.getPosition().y - thisEdge.second.getPosition().y) <= 0.0f &&
                    Math.abs(lastEdge.first.getPosition().z - thisEdge.first.getPosition().z) <= 0.0f &&
                    Math.abs(lastEdge.second.getPosition().z - thisEdge.second.getPosition().z) <= 0.0f) {
                mergeEdges(thisEdge, lastEdge);
            } else {
                combinedEdges.add(thisEdge);
                // lastEdge only advances on a new position, so every duplicate in a run is merged
                // into the first edge of that run.
                lastEdge = thisEdge;
            }
        }
        return combinedEdges;
    }

    /**
     * The first merge sets lastEdge's next; later ones also land in lastEdge's neighbors and are
     * cross-linked with each edge listed there.
     */
    private static void mergeEdges(final Edge thisEdge, final Edge lastEdge) {
        // Connect thisEdge and lastEdge with each other, and thisEdge with all neighbors of lastEdge.
        lastEdge.addEdge(thisEdge);
        thisEdge.addEdge(lastEdge);
        if (lastEdge.isMultiple()) {
            for (Edge neighbor : lastEdge.getNeighbors()) {
                neighbor.addEdgeFlagged(thisEdge);
                thisEdge.addEdgeFlagged(neighbor);
            }
        }
    }
}
