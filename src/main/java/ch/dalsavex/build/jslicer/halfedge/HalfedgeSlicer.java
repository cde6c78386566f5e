/*
 * Cuts the half-edge mesh at the fixed height 2.5 and returns one cross section. buildCrossSection
 * runs a state machine: SEARCH finds an unvisited edge crossing the plane, and START_BOUNDARY
 * opens a boundary there. WALK records intersection points while stepping through each edge's
 * partner into the adjacent triangle, and FINISH stores the boundary and resumes the search.
 * Visited flags, set on edge and partner together, stop a crossing from starting a second
 * boundary.
 */
package ch.dalsavex.build.jslicer.halfedge;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.Boundary;
import ch.dalsavex.build.api.crosssection.BoundaryBase;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.crosssection.CrossSectionBase;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.build.api.processingcomponents.Slicer;
import ch.dalsavex.build.jslicer.SlicerConfig;
import ch.dalsavex.build.jslicer.halfedge.model.HalfEdge;

import com.badlogic.gdx.math.Vector2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HalfedgeSlicer implements Slicer {

  private static final Logger LOG = LoggerFactory.getLogger(HalfedgeSlicer.class);


  @Override
  public ArrayList<CrossSection> slice(
      FacetIterator facetIterator,
      BuildProcessorConfig buildProcessorConfig,
      Consumer<Double> progressListener) throws IOException, BuildProcessorException {

    // Each entry is one joined pair; fewer than six ends the build with an exception.
    ArrayList<HalfEdge> halfEdges
        = new HalfedgeBuilder().build(facetIterator);
    if (halfEdges.size() < 6) {
      LOG.error("not enough half edges, {}", halfEdges.size());
      throw new BuildProcessorException("Not enough edges in 3D mesh");
    }

    ArrayList<CrossSection> crossSections = new ArrayList<>();
    crossSections.add(buildCrossSection(halfEdges));


    return crossSections;
  }

  /**
   * values returns a copy, so callers cannot alter the shared array.
   */
  static final class SliceState {

    public static final int SEARCH = 1;
    public static final int START_BOUNDARY = 2;
    public static final int WALK = 3;
    public static final int FINISH = 4;
    private static final int[] values = {SEARCH, START_BOUNDARY, WALK, FINISH};

    public static int[] values() {
      return values.clone();
    }

  }

  private static CrossSection buildCrossSection(ArrayList<HalfEdge> halfEdges) {

    final float heightFromBuildBed = 2.5f;

    // Only one edge of each pair is listed, so the partner is cleared too.
    halfEdges.stream().forEach(e -> {
      e.setVisited(false);
      if (!e.isOpen()) {
        e.getNext().setVisited(false);
      }
    });
    CrossSection crossSection = new CrossSectionBase(new SlicerConfig(),
        heightFromBuildBed, 1);
    Boundary boundary = null;

    int state = SliceState.SEARCH;
    // Kept across searches, so each SEARCH resumes after the edge that began the last boundary.
    Iterator<HalfEdge> iter = halfEdges.iterator();
    HalfEdge currentEdge = null;
    HalfEdge startEdge = null;
    main:
    while (true) {
      switch (state) {
        case SliceState.SEARCH:
          while (iter.hasNext()) {
            currentEdge = iter.next();

            if (!currentEdge.isVisited() && currentEdge.crossesPlane(heightFromBuildBed)) {
              state = SliceState.START_BOUNDARY;
              continue main;
            }
          }
          // end search
          return crossSection;
        case SliceState.START_BOUNDARY: {
          boundary = new BoundaryBase(Boundary.BoundaryType.ORIGINAL, 1);
          startEdge = currentEdge;
          state = SliceState.WALK;
          continue main;
        }
        case SliceState.WALK: {
          Vector2 pointOnPlane = currentEdge.intersectionPoint(heightFromBuildBed);
          boundary.add(pointOnPlane);
          // Flags the partner too, so the same crossing is not recorded again from the adjacent
          // triangle.
          currentEdge.markVisited(true);
          // An edge with no partner ends the walk with the boundary left open.
          if (currentEdge.isOpen()) {
            state = SliceState.FINISH;
            continue main;
          }

          // outBoundary lies in the adjacent triangle; its prev and that edge's prev are the
          // triangle's other two edges, tried in that order, and the one not taken is flagged so
          // no later search starts there.
          HalfEdge outBoundary = currentEdge.getNext().setVisited(true);
          HalfEdge currentEdgeTriangleEdge = outBoundary.getPrev();
          if (currentEdgeTriangleEdge.crossesPlane(heightFromBuildBed)) {
            currentEdge = currentEdgeTriangleEdge;
            // mark edge 2 as visited
            currentEdgeTriangleEdge.getPrev().markVisited(true);
          } else if (currentEdgeTriangleEdge.getPrev().crossesPlane(heightFromBuildBed)) {
            currentEdge = currentEdgeTriangleEdge.getPrev();
            // mark edge 1 as visited
            currentEdgeTriangleEdge.markVisited(true);
          } else {
            // no other edge of the triangle crosses the plane
            state = SliceState.FINISH;
            continue main;
          }

          // HalfEdge does not override equals, so closing needs a return to the very half-edge the
          // walk began on.
          if (currentEdge.equals(startEdge)) {
            boundary.setContourClosed(true);
            state = SliceState.FINISH;
            continue main;
          } else {
            if (currentEdge.isVisited()) {
              // Boundary already visited
              state = SliceState.FINISH;
              continue main;
            }
          }

          state = SliceState.WALK;
          continue main;
        }
        case SliceState.FINISH: {
          // Open and closed boundaries are both stored.
          crossSection.getBoundariesOriginal().add(boundary);
          currentEdge = null;
          boundary = null;
          state = SliceState.SEARCH;
          continue main;
        }
      }
    }
  }

}
