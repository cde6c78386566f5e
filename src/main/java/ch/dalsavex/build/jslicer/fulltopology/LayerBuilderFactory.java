package ch.dalsavex.build.jslicer.fulltopology;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.Boundary;
import ch.dalsavex.build.api.crosssection.BoundaryBase;
import ch.dalsavex.build.jslicer.fulltopology.slicing.Crossing;
import ch.dalsavex.build.jslicer.fulltopology.slicing.Edge;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the crossings of the sliced edges into contours, layer by layer, and
 * hands them to a {@link LayerBuilder}. A contour goes from an edge's crossing
 * to the other crossed edge of the same facet, then across to that edge's twin
 * in the neighbouring facet, which shares the crossings, until it is back at
 * its first crossing.
 */
public class LayerBuilderFactory {

    private static final Logger LOG = LoggerFactory.getLogger(LayerBuilderFactory.class);

    private final ArrayList<Edge> combinedEdges;
    private final BuildProcessorConfig config;

    public LayerBuilderFactory(ArrayList<Edge> combinedEdges, BuildProcessorConfig config) {
        this.combinedEdges = combinedEdges;
        this.config = config;
    }

    /**
     * @return the layer builder with every contour, or null when the edges
     *         cannot be walked
     */
    public LayerBuilder create() {
        if (combinedEdges == null) {
            return null;
        }
        try {
            LayerBuilder layerBuilder = new LayerBuilder(config, config.getLayerThickness() / 1000f);
            for (Edge start : combinedEdges) {
                for (Map.Entry<Integer, Crossing> entry : start.crossings.entrySet()) {
                    Crossing crossing = entry.getValue();
                    if (!crossing.isMarked() && !crossing.isFacetPair()) {
                        layerBuilder.add(entry.getKey(), walk(start, entry.getKey()));
                    }
                }
            }
            return layerBuilder;
        } catch (RuntimeException ex) {
            LOG.error("Could not walk the sliced edges", ex);
            return null;
        }
    }

    private static Boundary walk(Edge start, Integer layer) {
        BoundaryBase boundary = new BoundaryBase(Boundary.BoundaryType.ORIGINAL, 1);
        Crossing first = start.crossings.get(layer);
        first.mark(true);
        boundary.add(pointOf(start, first));
        // the first step stays in the start edge's facet, every later one crosses to the twin
        Edge edge = otherCrossedEdge(start, layer, first);
        while (edge != null) {
            Crossing crossing = edge.crossings.get(layer);
            if (crossing == first) {
                boundary.setContourClosed(true);
                break;
            }
            crossing.mark(true);
            boundary.add(pointOf(edge, crossing));
            edge = edge.getNext() == null ? null : otherCrossedEdge(edge.getNext(), layer, first);
        }
        return boundary;
    }

    /**
     * The edge of the same facet, other than the given one, whose crossing in
     * the layer is still open or is the contour's first.
     */
    private static Edge otherCrossedEdge(Edge edge, Integer layer, Crossing first) {
        for (Edge other : edge.getFacet().getEdges()) {
            if (other == edge || other.isHorizontal()) {
                continue;
            }
            Crossing crossing = other.crossings.get(layer);
            if (crossing != null && (crossing == first || !crossing.isMarked())) {
                return other;
            }
        }
        return null;
    }

    private static Vector2 pointOf(Edge edge, Crossing crossing) {
        if (crossing.isPointCrossing()) {
            return new Vector2(crossing.getPoint());
        }
        Vector3 vertex = crossing.getFacet().getPosition();
        return new Vector2(vertex.x, vertex.y);
    }
}
