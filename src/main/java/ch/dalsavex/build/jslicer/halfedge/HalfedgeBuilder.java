/*
 * Turns a stream of triangle facets into a linked half-edge mesh. build makes three corners and
 * three half-edges per facet, sorts all corners by position and passes each run of coincident
 * corners to linkRun. linkRun gives those corners one shared position object and joins edges of
 * neighbouring triangles through their next references. Edges left unjoined keep next null, which
 * the slicer treats as open.
 */
package ch.dalsavex.build.jslicer.halfedge;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.build.jslicer.halfedge.model.HalfEdge;
import ch.dalsavex.build.jslicer.halfedge.model.Point;
import ch.dalsavex.build.jslicer.halfedge.model.Vertex;

import com.badlogic.gdx.math.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"FieldCanBeLocal", "AccessStaticViaInstance",
    "MethodMayBeStatic"}) public class HalfedgeBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(HalfedgeBuilder.class);


  // Reads the iterator to its end; the result holds one edge of each joined pair, and its partner
  // is reachable through getNext.
  public final ArrayList<HalfEdge> build(final FacetIterator facetIterator)
      throws IOException, BuildProcessorException {

    // Holds corners, not edges: three per facet.
    ArrayList<Vertex> halfEdges
        = new ArrayList<>(facetIterator.remainingEstimate() * 3);
    float[] triangle;
    while (true) {
      try {
        triangle = facetIterator.next();
      } catch (NoSuchElementException e) {
        break;
      }

      // Of a facet's twelve floats the first three go into a Point, which keeps nothing; the last
      // nine become corners a, b and c.
      Point u = new Point(new Vector3(triangle[0], triangle[1], triangle[2]));
      Vertex a = new Vertex(new Vector3(triangle[3], triangle[4], triangle[5]));
      Vertex b = new Vertex(new Vector3(triangle[6], triangle[7], triangle[8]));
      Vertex c = new Vertex(new Vector3(triangle[9], triangle[10], triangle[11]));

      HalfEdge eab = new HalfEdge();
      HalfEdge ebc = new HalfEdge();
      HalfEdge eca = new HalfEdge();

      a.setEdge(eab);
      b.setEdge(ebc);
      c.setEdge(eca);

      // A half-edge spans its vertex and its opposite's vertex: eab has vertex b and opposite eca,
      // whose vertex is a. prev and opposite cycle the same three edges in reverse directions.
      eab.setVertex(b);
      ebc.setVertex(c);
      eca.setVertex(a);

      eab.setPrev(ebc);
      ebc.setPrev(eca);
      eca.setPrev(eab);

      eab.setOpposite(eca);
      ebc.setOpposite(eab);
      eca.setOpposite(ebc);

      halfEdges.add(a);
      halfEdges.add(b);
      halfEdges.add(c);
    }

    halfEdges.trimToSize();

    // Exact z, then y, then x ordering makes every set of coincident corners one contiguous run.
    halfEdges.sort((o1, o2) -> compareVertices(o1, o2));

    ArrayList<HalfEdge> edges = new ArrayList<>(0);
    Iterator<Vertex> halfEdgeIterator = halfEdges.iterator();
    // next is called without hasNext, so at least one facet is required.
    Vertex curVertex = halfEdgeIterator.next();
    Vertex lastVertex = curVertex;
    ArrayList<Vertex> samePositionList = new ArrayList<>();
    samePositionList.add(curVertex);
    int badVerts = 0;
    int linkedVerts = 0;
    while (halfEdgeIterator.hasNext()) {
      curVertex = halfEdgeIterator.next();
      if (0 == compareVertices(lastVertex, curVertex)) {
        samePositionList.add(curVertex);
      } else {
        if (samePositionList.size() < 2) {
          // just single
          badVerts++;
          LOG.trace("Alone vertex found");
        } else {
          linkedVerts += linkRun(samePositionList, edges); // join same pos verts
          if (linkedVerts == 0) {
            LOG.trace("Unlinked vertex run found");
          }
        }
        samePositionList.clear();
        lastVertex = curVertex;
        samePositionList.add(lastVertex);
      }
    }

    if (samePositionList.size() > 1) {
      linkedVerts += linkRun(samePositionList, edges); // join same pos verts
    } else {
      badVerts++;
    }
    if (badVerts > 0) {
      LOG.warn("Found {} alone vertices", badVerts);
    }

    edges.trimToSize();
    samePositionList.clear();
    samePositionList.trimToSize();
    halfEdges.clear();
    halfEdges.trimToSize();

    return edges;
  }

  // After sharing the first corner's Vector3, pairs each corner's unjoined own edge with the first
  // later corner's opposite edge that spans the same two positions, links them both ways, and
  // counts two per pair.
  private int linkRun(ArrayList<Vertex> sameList, ArrayList<HalfEdge> edges) {
    int links = 0;
    Iterator<Vertex> it = sameList.iterator();
    Vertex first = it.next();
    while (it.hasNext()) {
      Vertex next = it.next();
      next.setPosition(first.getPosition());
    }
    for (int i = 0; i < sameList.size() - 1; i++) {
      HalfEdge curEdge = sameList.get(i).getEdge();
      // The edge may already be joined, having been matched as compEdge in an earlier run.
      if (null == curEdge.getNext()) {
        Vertex origV = curEdge.getVertex();
        for (int t = i + 1; t < sameList.size(); t++) {
          // A corner's opposite edge spans that corner and its predecessor, so matching origV
          // finds the neighbour's edge between the same two positions.
          HalfEdge compEdge = sameList.get(t).getEdge().getOpposite();
          if (0 == compareVertices(origV, compEdge.getEndVertex())) {
            curEdge.setNext(compEdge);
            compEdge.setNext(curEdge);
            edges.add(curEdge);
            links += 2;
            break;
          }
        }
      }
    }
    return links;
  }

  // abs <= 0 means only exactly equal coordinates tie.
  private static int compareVertices(Vertex v1, Vertex v2) {
    if (Math.abs(v1.getPosition().z - v2.getPosition().z) <= 0.0f) {
      if (Math.abs(v1.getPosition().y - v2.getPosition().y) <= 0.0f) {
        if (Math.abs(v1.getPosition().x - v2.getPosition().x) <= 0.0f) {
          // equals
          return 0;
        } else {
          return Float.compare(v1.getPosition().x, v2.getPosition().x);
        }
      } else {
        return Float.compare(v1.getPosition().y, v2.getPosition().y);
      }
    } else {
      return Float.compare(v1.getPosition().z, v2.getPosition().z);
    }
  }

}
