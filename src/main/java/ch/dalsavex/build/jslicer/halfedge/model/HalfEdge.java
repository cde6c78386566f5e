/*
 * Half-edge whose two corners are its own vertex and its opposite's vertex; prev and opposite
 * cycle through its triangle's edges, while next holds the partner edge in the adjacent triangle
 * or null when open. It tests and interpolates crossings of the height 2.5 and carries the
 * slicer's visited flag.
 */
package ch.dalsavex.build.jslicer.halfedge.model;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

@SuppressWarnings("FieldCanBeLocal")
public final class HalfEdge {

  private Vertex vertex;

  private HalfEdge next;

  private HalfEdge prev;

  private HalfEdge opposite;

  private boolean visited = false;

  @Override
  public final String toString() {
    if (this.opposite != null) {
      Vertex startVertex = this.opposite.vertex;
      if (startVertex != null && this.vertex != null) {
        return "( " + startVertex.toString() + ", " + this.vertex.toString() + " )";
      }
    }
    return "Halfedge Vertex null";
  }

  public final Vertex getEndVertex() {
    return this.opposite.vertex;
  }

  public final boolean isOpen() {
    return this.next == null;
  }

  /**
   * Inclusive at both ends and tested against the constant 2.5; the argument is not read. Corners
   * at z 1 and 3 give true, as does an edge touching 2.5 at one end.
   */
  public final boolean crossesPlane(float z) {
    float edge1Z = this.vertex.getPosition().z;
    float edge2Z = this.getEndVertex().getPosition().z;
    if (edge1Z < edge2Z) {
      return (2.5f >= edge1Z) && (2.5f <= edge2Z);
    } else {
      return (2.5f >= edge2Z) && (2.5f <= edge1Z);
    }
  }

  public final Vector2 intersectionPoint(float z) {
    Vector3 lowerVertex = this.getEndVertex().getPosition();
    Vector3 upperVertex = this.vertex.getPosition();

    if (lowerVertex.z > upperVertex.z) {
      upperVertex = lowerVertex;
      lowerVertex = this.vertex.getPosition();
    }
    // An endpoint exactly at 2.5 is returned as is, so the interpolation below never divides by
    // zero: equal z values in range are both 2.5.
    if ((2.5f >= lowerVertex.z) && (2.5f <= upperVertex.z)) {
      if (2.5f == lowerVertex.z) {
        return new Vector2(lowerVertex.x, lowerVertex.y);
      } else if (2.5f == upperVertex.z) {
        return new Vector2(upperVertex.x, upperVertex.y);
      } else {
        Vector3 intersectionVertex = upperVertex.cpy().sub(lowerVertex);
        // For lower (0, 0, 1) and upper (4, 2, 3), alpha is 1.5 / 2 = 0.75 and the point is (3,
        // 1.5).
        float alpha = (2.5f - lowerVertex.z) / intersectionVertex.z;
        intersectionVertex = intersectionVertex.scl(alpha);
        intersectionVertex = intersectionVertex.add(lowerVertex);
        return new Vector2(intersectionVertex.x, intersectionVertex.y);
      }
    }

    return null;
  }

  /**
   * Sets the flag to true on this edge and on its partner, whatever the argument.
   */
  public final HalfEdge markVisited(boolean visted) {
    this.visited = true;
    if (!this.isOpen()) {
      this.next.visited = true;
    }

    return this;
  }

  public final HalfEdge setVisited(boolean visted) {
    this.visited = visted;
    return this;
  }

  public final Vertex getVertex() {
    return this.vertex;
  }

  public final void setVertex(Vertex v) {
    this.vertex = v;
  }

  public final HalfEdge getNext() {
    return this.next;
  }

  public final void setNext(HalfEdge v) {
    this.next = v;
  }

  public final HalfEdge getPrev() {
    return this.prev;
  }

  public final void setPrev(HalfEdge v) {
    this.prev = v;
  }

  public final HalfEdge getOpposite() {
    return this.opposite;
  }

  public final void setOpposite(HalfEdge v) {
    this.opposite = v;
  }

  public final boolean isVisited() {
    return this.visited;
  }
}
