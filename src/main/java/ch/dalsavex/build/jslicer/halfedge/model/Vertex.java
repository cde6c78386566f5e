/*
 * Triangle corner holding its position and the half-edge given by setEdge; in HalfedgeBuilder that
 * edge's vertex is the next corner, so a's edge has vertex b.
 */
package ch.dalsavex.build.jslicer.halfedge.model;

import com.badlogic.gdx.math.Vector3;

@SuppressWarnings("FieldCanBeLocal")
public final class Vertex {

  private Vector3 position;

  private HalfEdge edge;

  public Vertex(Vector3 vector3) {
    this.position = vector3;
  }

  @Override
  public final String toString() {
    if (position == null) {
      return "null";
    }

    return position.toString();
  }

  public final void setEdge(HalfEdge edge) {
    this.edge = edge;
  }

  public final HalfEdge getEdge() {
    return this.edge;
  }

  public final Vector3 getPosition() {
    return this.position;
  }

  /**
   * HalfedgeBuilder uses this to make coincident corners share one Vector3 instance.
   */
  public final void setPosition(Vector3 position) {
    this.position = position;
  }

}
