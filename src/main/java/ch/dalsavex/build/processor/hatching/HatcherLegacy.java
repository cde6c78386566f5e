/*
 * Fills the infill boundaries of each cross section with parallel hatch segments using a scan-line
 * method. hatchLayers picks an angle for each layer in turn and calls hatchSection. hatchSection
 * rotates every boundary vertex by that angle and cuts each non-horizontal edge against horizontal
 * scan lines spaced one hatching distance apart, collecting the cuts as HatchIntersection objects.
 * The cuts are sorted by scan-line index and then x, and each multipass row selects scan lines by
 * index modulo its divisors. addHatchLines rotates the chosen cuts of one line by the angle and
 * joins them pairwise into segments in the section's hatching list.
 */
package ch.dalsavex.build.processor.hatching;

import ch.dalsavex.build.api.config.RegularHatching;
import ch.dalsavex.build.api.crosssection.Boundary;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.processor.BuildProgressTracker;
import ch.dalsavex.tools.math.Vector2f;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan-line hatcher that fills the infill boundaries of cross sections with
 * parallel hatch lines.
 */
public class HatcherLegacy {
    private static final Logger log = LoggerFactory.getLogger(HatcherLegacy.class);

    /**
     * Sections with an empty infill boundary list are skipped and add no progress, so step
     * progress grows by the full 1 only when every section has infill.
     */
    public final void hatchLayers(List<CrossSection> m_CrossSection, RegularHatching hatchingIn, BuildProgressTracker buildProgressTracker) {
        double progressOverCurrentLayerPerAddedSection = 1 / (double) m_CrossSection.size();
        CrossSection l_Section;
        for (int i = 0; i < m_CrossSection.size(); i++) {
            if ((l_Section = m_CrossSection.get(i)).getInfillBoundary().size() > 0) {
                log.trace("HatcherLegacy: Calculating Infill layer " + (i + 1) + "/" + m_CrossSection.size());
                // With three angles, layers 0, 3 and 6 use the first angle, layers 1, 4 and 7 the
                // second, and so on.
                hatchSection(l_Section, hatchingIn, i % hatchingIn.getAngles().length);
                buildProgressTracker.setStepProgress(buildProgressTracker.getCurrentStepProgress() + progressOverCurrentLayerPerAddedSection);
            }
        }
    }

    /**
     * method implements the scan-line algorithm
     *
     * @param t_Section
     * @param hatchingIn
     * @param idx
     *            index of rotation angle which should be used
     */
    private void hatchSection(CrossSection t_Section, final RegularHatching hatchingIn, final int idx) {

        float angle = hatchingIn.getAngles()[idx];
        // conversion to [m]
        float hatchingDistance = hatchingIn.getHatchingSpacing() / 1000f;

        Vector2f l_Vec, l_VecLast, l_VecFirst;
        ArrayList<HatchIntersection> l_HatchList = new ArrayList<HatchIntersection>();
        for (Boundary l_Boundary : t_Section.getInfillBoundary()) {
            Iterator<Vector2> t_Iterator = l_Boundary.getVecs().iterator();
            // The first vertex is kept as l_VecFirst so the last iteration can close the polygon
            // with the edge back to it.
            Vector2 t_Vertex = t_Iterator.next();
            l_VecFirst = new Vector2f(t_Vertex.x, t_Vertex.y);
            l_VecFirst.rotateAroundOrigin(angle, true);
            l_Vec = l_VecFirst;
            l_VecLast = l_VecFirst;
            // Inside the loop this equals i - 1, the index of the vertex before the edge's start
            // vertex; for i = 0 it is -1, which vertexAt maps to the last vertex.
            int vertexCounter = -2; // necessary to check whether y is at vertex.
            // Iteration i handles the edge from vertex i to vertex i + 1, and the final iteration
            // handles the closing edge from the last vertex to the first, so n vertices yield n
            // edges.
            for (int i = 0; i <= l_Boundary.getVecs().size() - 1; i++) {
                vertexCounter++;
                if (i < l_Boundary.getVecs().size() - 1) {
                    l_VecLast = l_Vec;
                    Vector2 t_Next = t_Iterator.next();
                    l_Vec = new Vector2f(t_Next.x, t_Next.y);
                    l_Vec.rotateAroundOrigin(angle, true);
                } else if (i == l_Boundary.getVecs().size() - 1) {
                    l_VecLast = l_Vec;
                    l_Vec = l_VecFirst;
                }
                // Horizontal edges add no cuts, and the step used by the branches below would
                // divide by a zero y difference.
                if (l_Vec.y == l_VecLast.y) {
                    continue;
                } else {
                    Vector2f vecDiff = l_Vec.subtract(l_VecLast);
                    if (vecDiff.y > 0) {
                        int j = (int) (l_VecLast.y / hatchingDistance);
                        float y = j * hatchingDistance;

                        // A start vertex exactly on a scan line is normally cut on that line; only
                        // when the edge before it is horizontal at the same y is that line skipped
                        // for the next one.
                        if (y == l_VecLast.y) {
                            Vector2f l_VecPrev = vertexAt(vertexCounter, l_Boundary);
                            l_VecPrev.rotateAroundOrigin(angle, true);
                            if (l_VecLast.y == l_VecPrev.y) {
                                j++;
                                y = j * hatchingDistance;
                            }
                        } else if (l_VecLast.y >= 0) {
                            j++;
                            y = j * hatchingDistance;
                        }

                        float yDiff = Math.abs(y - l_VecLast.y);

                        float vecDiffY = Math.abs(l_Vec.y - l_VecLast.y);

                        // vecDelta is the move along the edge per scan line, and cutPoint is the
                        // edge point at height y, found by linear interpolation from the start
                        // vertex.
                        Vector2f vecDelta = (vecDiff.mult(hatchingDistance / vecDiff.y));
                        Vector2f cutPoint = l_VecLast.add(vecDiff.mult(yDiff / vecDiffY));

                        // The range is half-open: a line through the end vertex is left to the
                        // next edge, which starts there, so it is not recorded twice from the
                        // shared vertex.
                        while (y < l_Vec.y) {
                            l_HatchList.add(new HatchIntersection(j, y, cutPoint));
                            j++;
                            y = j * hatchingDistance;
                            cutPoint = cutPoint.add(vecDelta);
                        }
                    } else {
                        // Downward edges mirror the upward case with decreasing j; truncation
                        // already rounds a positive start down, while a start of -2.5 gives j = -2
                        // and is stepped to -3.
                        int j = (int) (l_VecLast.y / hatchingDistance);
                        float y = j * hatchingDistance;

                        if (y == l_VecLast.y) {
                            Vector2f l_VecPrev = vertexAt(vertexCounter, l_Boundary);
                            l_VecPrev.rotateAroundOrigin(angle, true);
                            if (l_VecLast.y == l_VecPrev.y) {
                                j--;
                                y = j * hatchingDistance;
                            }
                        } else if (l_VecLast.y <= 0) {
                            j--;
                            y = j * hatchingDistance;
                        }

                        float yDiff = Math.abs(y - l_VecLast.y);

                        float vecDiffY = Math.abs(l_Vec.y - l_VecLast.y);

                        // Math.abs keeps the factor positive, so vecDelta keeps the downward
                        // direction of vecDiff with a y step of minus one spacing.
                        Vector2f vecDelta = (vecDiff.mult(hatchingDistance / Math.abs(vecDiff.y)));
                        Vector2f cutPoint = l_VecLast.add(vecDiff.mult(yDiff / vecDiffY));

                        while (y > l_Vec.y) {
                            l_HatchList.add(new HatchIntersection(j, y, cutPoint));
                            j--;
                            y = j * hatchingDistance;
                            cutPoint = cutPoint.add(vecDelta);
                        }
                    }
                }
            }
        }
        // Sorting places all cuts of a scan line next to each other in ascending x, which the pass
        // loop needs to group them line by line.
        l_HatchList.sort(new IntersectionComparator());
        // Each row of the multipass instruction is one pass, numbered z.
        int[][] l_PassArray = hatchingIn.getMultipassInstruction();
        for (int z = 0; z < l_PassArray.length; z++) {
            if (l_HatchList.size() > 0) {
                ArrayList<HatchIntersection> l_PassList = new ArrayList<>();
                boolean l_Even = false;
                boolean passStarted = false;
                boolean currentEven = (0 == z % 2);

                // l_i of 1 walks the sorted list forward from its start, otherwise backward from
                // its end; forward walks happen only on even passes with alternating multipass
                // direction enabled.
                int l_i = (currentEven && hatchingIn.isAlternateingMultipassDirection()) ? 1 : 0;
                // Starting with the first cut's index lets the cuts of that first line join the
                // group without a flush.
                int l_lastY = l_HatchList.get(l_i > 0 ? 0 : l_HatchList.size() - 1).getIndex();

                ListIterator<HatchIntersection> it = l_HatchList.listIterator(l_i > 0 ? 0 : l_HatchList.size());
                HatchIntersection hInt;
                while (l_i > 0 ? it.hasNext() : it.hasPrevious()) {
                    hInt = l_i > 0 ? it.next() : it.previous();

                    // Matching cuts with one index collect in l_PassList; on an index change a
                    // started group becomes segments, the direction flag flips if alternating
                    // hatching is on, and the new line's cut opens the next group.
                    if (matchesPass(l_PassArray[z], hInt.getIndex(), z)) {
                        if (l_lastY == hInt.getIndex()) {
                            passStarted = true;
                            l_PassList.add(hInt);
                        } else {
                            if (passStarted) {
                                addHatchLines(t_Section, l_PassList, l_Even, angle);
                                if (hatchingIn.isAlternatingHatching()) {
                                    l_Even = !l_Even;
                                }
                                l_PassList.clear();
                            }
                            l_lastY = hInt.getIndex();
                            if (matchesPass(l_PassArray[z], hInt.getIndex(), z)) {
                                l_PassList.add(hInt);
                            }
                        }
                    }
                }
                // The last group has no following index change, so it is flushed here; an empty
                // group adds nothing.
                addHatchLines(t_Section, l_PassList, l_Even, angle);
            }
        }
    }

    /**
     * returns true if (|index| % divisors[k] - pass) == 0 for any k
     *
     * @param divisors
     *            current multipass instruction
     * @param index
     *            scan-line index of the intersection
     * @param pass
     *            current pass nr
     * @return true if condition is met
     */
    private static boolean matchesPass(int[] divisors, int index, int pass) {
        // For divisors {2} and pass 1, index -3 matches since |-3| % 2 is 1, and pass 0 takes even
        // indices; a pass at least as large as every divisor matches nothing, and a zero divisor
        // throws ArithmeticException.
        for (int k = 0; k < divisors.length; k++) {
            if (0 == Math.abs(index) % divisors[k] - pass) {
                return true;
            }
        }
        return false;
    }

    /**
     * method generates the lines according to the passList that is submitted
     *
     * @param t_Section
     * @param passList2
     *            pass list to be added to the infill geometry
     * @param l_Even
     *            iterate the pass list forward if true, backward otherwise
     * @param angle
     *            rotation angle to transform the intersections back
     * @return Length to add to current layers infill geometry
     */
    private static float addHatchLines(CrossSection t_Section, ArrayList<HatchIntersection> passList2, boolean l_Even, float angle) {
        float l_ret = 0;
        // An odd number of cuts cannot be paired, so the whole line is dropped with a warning and
        // 0 is returned.
        if (passList2.size() % 2 == 1) {
            log.warn("InfillOffsetFiller: ERROR detected while infilling layer NR ");
        } else {
            float t_OldX = 0;
            float t_X;
            float t_Y = 0;
            Vector2f l_LastInters = null;
            // Forward walking keeps the order the group was built in and backward reverses it, so
            // alternate lines can be drawn in opposite directions.
            ListIterator<HatchIntersection> it = l_Even ? passList2.listIterator() : passList2.listIterator(passList2.size());
            boolean firstLine = true;
            HatchIntersection l_l;
            while (l_Even ? it.hasNext() : it.hasPrevious()) {
                l_l = l_Even ? it.next() : it.previous();
                t_X = l_l.getPoint().x;
                // The scan-line coordinate is used instead of the cut point's y, so both ends of a
                // segment share one exact height before rotation.
                t_Y = l_l.getCoordinate();
                // Applies the counterclockwise rotation matrix for angle; Math.cos and Math.sin
                // take it in radians.
                float xR = (float) Math.cos(angle) * t_X - (float) Math.sin(angle) * t_Y;
                float yR = (float) Math.sin(angle) * t_X + (float) Math.cos(angle) * t_Y;

                t_X = xR;
                t_Y = yR;

                // firstLine is true when the next point opens a segment: points 1 and 2 form one
                // segment, 3 and 4 the next, and so on in walking order.
                if (!firstLine) {
                    t_Section.getHatching().add(new Pair<Vector2, Vector2>(new Vector2(l_LastInters.x, l_LastInters.y), new Vector2(t_X, t_Y)));
                    // The sum adds each segment's x distance after rotation, which equals its
                    // length only when the rotated segment is horizontal.
                    l_ret = l_ret + Math.abs(t_X - t_OldX);
                    firstLine = true;
                } else {
                    l_LastInters = new Vector2f(t_X, t_Y);
                    firstLine = false;
                    t_OldX = t_X;
                }
            }
        }
        return l_ret;
    }

    /**
     * function takes index and returns corresponding vertex, the last vertex
     * for a negative index
     *
     * @param j
     * @return
     */
    private static Vector2f vertexAt(int j, Boundary p_Boundary) {
        // Each call builds a new Vector2f, so the caller can rotate the result in place without
        // changing the boundary's vertices.
        if (j < 0) {
            Vector2 t_Vertex = p_Boundary.getVecs().get(p_Boundary.getVecs().size() - 1);
            return new Vector2f(t_Vertex.x, t_Vertex.y);
        } else {
            Vector2 t_Vertex = p_Boundary.getVecs().get(j);
            return new Vector2f(t_Vertex.x, t_Vertex.y);
        }
    }

    /**
     * orders the intersections by scan-line index, then by x
     *
     */
    static final class IntersectionComparator implements Comparator {
        @Override
        public final int compare(Object arg0, Object arg1) {
            HatchIntersection l_int0 = (HatchIntersection) arg0;
            HatchIntersection l_int1 = (HatchIntersection) arg1;
            HatchIntersection ret = l_int0;
            if (Integer.compare(l_int0.getIndex(), l_int1.getIndex()) == 0) {
                return Float.compare(ret.getPoint().x, l_int1.getPoint().x);
            } else {
                return Integer.compare(l_int0.getIndex(), l_int1.getIndex());
            }
        }

        /**
         * The private constructor limits creation to the enclosing class.
         */
        private IntersectionComparator() {
            super();
        }
    }
}
