package ch.dalsavex.build.jslicer.halfedge.model;

import com.badlogic.gdx.math.Vector3;

/**
 * Built only in HalfedgeBuilder from each facet's first three floats, then discarded.
 */
public final class Point {

  // the position is not stored
  public Point(Vector3 position) {
  }
}
