/*
 * Builds a connected triangle mesh from raw facet data and slices it. build reads each facet as
 * twelve floats, sorts all corners by z, y, x, merges exactly coinciding corners into shared
 * Vertex objects, then creates each facet's edges, sorts them and combines duplicates. sliceAt
 * runs Edge.sliceAt on each combined edge and does nothing until build has completed. The
 * intermediate vertex list is released after merging, while facets, edges and combined edges stay
 * as fields.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import ch.dalsavex.build.api.iteration.FacetIterator;

import com.badlogic.gdx.math.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(TopologyBuilder.class);

    private final FacetIterator facetIterator;
    private ArrayList<Facet> facets;
    private ArrayList<Vertex> vertices;
    private ArrayList<Vertex> uniqueVertices;
    private ArrayList<Edge> edges;
    private ArrayList<Edge> combinedEdges;

    private int initialFacetCount;
    private int initialVertexCount;
    private int uniqueVertexCount;
    private boolean built = false;

    public TopologyBuilder(final FacetIterator facetIterator) {
        this.facetIterator = facetIterator;
    }

    /**
     * The steps must run in this order: merging needs vertices sorted so equal ones are adjacent,
     * edge building needs each facet's vertices filled in by the merge, and combining needs sorted
     * edges. Each timing is logged in seconds from System.nanoTime.
     */
    public final TopologyBuilder build() throws IOException {

        long startTime = System.nanoTime();

        // Read all the facets and the vertices
        initialFacetCount = readFacets();
        LOG.trace("Finished sorting {} vertices. Took: {} s", vertices.size(), (System.nanoTime() - startTime) / 1000000000.0d);

        startTime = System.nanoTime();

        // Collect the unique vertices in the facets, remove duplicates
        uniqueVertices = new ArrayList<>();
        // The loop starts at index 0 again; that vertex is coincident with itself, so it is not
        // added twice, but it still gets its facet linked.
        if (!vertices.isEmpty()) {
            Vertex lastVertex = vertices.get(0);
            uniqueVertices.add(lastVertex);
            // With tolerance 0.0f only exact matches merge. Because vertices are visited in sorted
            // order, each facet receives its three corners in z, y, x order rather than the order
            // read.
            for (Vertex thisVertex : vertices) {
                if (!lastVertex.isCoincident(thisVertex, 0.0f)) {
                    uniqueVertices.add(thisVertex);
                    lastVertex = thisVertex;
                }
                // Every duplicate takes its representative's Vector3 instance, so all copies of a
                // corner share one position object.
                thisVertex.setPosition(lastVertex.getPosition());
                final Facet facet = thisVertex.getFacet();
                // readFacets creates facets empty; their vertex arrays are filled here, always
                // with the unique representative, so two triangles sharing a corner both receive
                // the same Vertex object.
                facet.addVertex(lastVertex);
                lastVertex.addFacet(facet);
            }
        }

        uniqueVertexCount = uniqueVertices.size();
        initialVertexCount = vertices.size();
        // Only the unique vertices survive; the sorted list is cleared and dropped to free memory,
        // leaving vertices null after build.
        vertices.clear();
        vertices.trimToSize();
        vertices = null;

        LOG.trace("Finished combining {} vertices to {} vertices. Took: {} s", initialVertexCount, uniqueVertexCount,
                (System.nanoTime() - startTime) / 1000000000.0d);
        logFacetStatistics();
        startTime = System.nanoTime();

        // Build edges: the 3 edges of each facet
        edges = EdgeBuilder.buildEdges(facets, 0.0f);
        LOG.trace("Finished building {} Edges. Took: {} s", edges.size(), (System.nanoTime() - startTime) / 1000000000.0d);
        startTime = System.nanoTime();

        // Sort Edges by position (z,y,x)
        edges = sortEdges(edges, 0.0f);
        LOG.trace("Finished sorting {} Edges. Took: {} s", edges.size(), (System.nanoTime() - startTime) / 1000000000.0d);
        startTime = System.nanoTime();

        // Combine overlapping or touching edges, sort neighbors in
        combinedEdges = Crossing.combineDuplicates(edges, 0.0f);
        LOG.trace("Finished combining {} Edges to {} Edges. Took: {} s", edges.size(), combinedEdges.size(),
                (System.nanoTime() - startTime) / 1000000000.0d);
        built = true;
        return this;
    }


    public final ArrayList<Edge> getCombinedEdges() {
        return combinedEdges;
    }

    /**
     * Reads until the iterator throws NoSuchElementException, which marks the end of data. Each
     * float array holds the normal at 0-2 and three corners at 3-5, 6-8 and 9-11. A null iterator
     * yields empty lists and a count of 0.
     */
    private int readFacets() throws IOException {
        if (facetIterator == null) {
            facets = new ArrayList<>();
            vertices = new ArrayList<>();
            return 0;
        }
        // remainingEstimate only presizes the lists; they are trimmed after reading.
        facets = new ArrayList<>(facetIterator.remainingEstimate());
        vertices = new ArrayList<>(facetIterator.remainingEstimate() * 3); // Storing 3 vertices per facet

        try {
            while (true) {
                final float[] facetData = facetIterator.next();
                Facet facet = new Facet(new Vector3(facetData[0], facetData[1], facetData[2]));
                vertices.add(new Vertex(new Vector3(facetData[3], facetData[4], facetData[5]), facet));
                vertices.add(new Vertex(new Vector3(facetData[6], facetData[7], facetData[8]), facet));
                vertices.add(new Vertex(new Vector3(facetData[9], facetData[10], facetData[11]), facet));
                facets.add(facet);
            }
        } catch (NoSuchElementException e) {
            // No more elements in iterator, so ignore the exception.
        }

        vertices.trimToSize();
        facets.trimToSize();
        vertices = sortVertices(vertices, 0.0f);

        return facets.size();
    }

    /**
     * Before build completes this does nothing; afterwards every combined edge is sliced, while
     * edges merged away as duplicates are not visited directly.
     */
    public final void sliceAt(final float layerWidth) {
        if (built) {
            combinedEdges.stream().forEach(edge -> {
                edge.sliceAt(layerWidth);
            });
        }
    }

    private static ArrayList<Edge> sortEdges(final ArrayList<Edge> list, final float globalTolerance) {
        if (list == null) {
            return null;
        } else {
            Collections.sort(list, new EdgeComparator(0.0f));
            return list;
        }
    }

    private static ArrayList<Vertex> sortVertices(final ArrayList<Vertex> list, final float globalTolerance) {
        if (list == null) {
            return null;
        } else {
            Collections.sort(list, new VertexComparator(0.0f));
            return list;
        }
    }

    /**
     * Runs after the merge, so the counts show how many corner slots each facet got filled with
     * shared vertices.
     */
    private void logFacetStatistics() {

        int facetsEq0Vertices = 0;
        int facetsEq1Vertices = 0;
        int facetsEq2Vertices = 0;
        int facetsEq3Vertices = 0;
        int facetsGt3Vertices = 0;

        for (final Facet facet : facets) {
            switch (facet.countVertices()) {
            case 0:
                facetsEq0Vertices++;
                break;
            case 1:
                facetsEq1Vertices++;
                break;
            case 2:
                facetsEq2Vertices++;
                break;
            case 3:
                facetsEq3Vertices++;
                break;
            default:
                facetsGt3Vertices++;
                break;
            }
        }
        LOG.trace("Number of initial facets: " + initialFacetCount + ". Number of unique facets: " + facets.size()
                + ". Number of unique vertices of those: " + facetsEq0Vertices + " eq0, " + facetsEq1Vertices + " eq1, " + facetsEq2Vertices
                + " eq2, " + facetsEq3Vertices + " eq3, " + facetsGt3Vertices + " gt3");
    }

}
