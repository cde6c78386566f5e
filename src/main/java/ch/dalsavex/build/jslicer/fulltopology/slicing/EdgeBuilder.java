/*
 * Turns each triangle facet into three Edge objects, one per pair of its vertices, attaches them
 * to the facet and returns them all in one list in facet order. Each edge gets its endpoints
 * ordered by z, then y, then x, so its first vertex is never higher than its second, which slicing
 * relies on.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EdgeBuilder creates the three edges of every facet.
 */
public final class EdgeBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(EdgeBuilder.class);

    /**
     * Throws so the utility class cannot be instantiated, even by reflection.
     */
    private EdgeBuilder() {
        throw new AssertionError();
    }

    /**
     * Returns null when facets is null, and also when any facet has no vertex array, discarding
     * the edges already built.
     */
    public static ArrayList<Edge> buildEdges(final ArrayList<Facet> facets, final float globalTolerance) {
        if (facets == null) {
            return null;
        }

        ArrayList<Edge> edges = new ArrayList<>();

        for (Facet facet : facets) {
            // A count other than 3 only prints a warning; the facet is still processed and needs
            // all three slots filled for createEdge to read positions.
            if (facet.countVertices() != 3) {
                System.out.println("WARNING: not 3 points in triangle");
            }
            Edge e0, e1, e2;
            {
                if (facet.getVertices() == null) {
                    LOG.error("UniqueVerices is null");
                    return null;
                }
                //edge defined by the first two points in the facet
                e0 = createEdge(facet.getVertices()[0], facet.getVertices()[1], facet, 0.0f);
                //edge defined by the third and the first point in the facet
                e1 = createEdge(facet.getVertices()[0], facet.getVertices()[2], facet, 0.0f);
                //edge defined by the second and the third point in the facet
                e2 = createEdge(facet.getVertices()[1], facet.getVertices()[2], facet, 0.0f);
            }
            facet.setEdges(e0, e1, e2);
            edges.add(e0);
            edges.add(e1);
            edges.add(e2);
        }

        return edges;
    }

    private static Edge createEdge(final Vertex v1, final Vertex v2, final Facet facet, final float globalTolerance) {
        Edge e;
        // Endpoints are ordered by the first axis on which they differ by more than
        // globalTolerance, checking z, then y, then x; e.g. (0,0,1) and (5,5,0) give Edge((5,5,0),
        // (0,0,1)). Fully coincident points keep the given order.
        if (Math.abs(v1.getPosition().z - v2.getPosition().z) <= globalTolerance) {
            if (Math.abs(v1.getPosition().y - v2.getPosition().y) <= globalTolerance) {
                if (Math.abs(v1.getPosition().x - v2.getPosition().x) <= globalTolerance) {
                    e = new Edge(v1, v2, facet);
                } else {
                    if (v1.getPosition().x < v2.getPosition().x) {
                        e = new Edge(v1, v2, facet);
                    } else {
                        e = new Edge(v2, v1, facet);
                    }
                }
            } else {
                if (v1.getPosition().y < v2.getPosition().y) {
                    e = new Edge(v1, v2, facet);
                } else {
                    e = new Edge(v2, v1, facet);
                }
            }
        } else {
            if (v1.getPosition().z < v2.getPosition().z) {
                e = new Edge(v1, v2, facet);
            } else {
                e = new Edge(v2, v1, facet);
            }
        }
        return e;
    }
}
