/*
 * Collects boundaries tagged with an integer layer index and groups them into cross sections.
 * build sorts the pairs by index and treats each run of equal indices as one layer. It passes each
 * run through closeContours and wraps each non-empty result in a CrossSectionBase marked SLICED,
 * at height index times layerThickness. closeContours follows the static joinMode, which is fixed
 * to DROP_OPEN. In that mode open contours are chained by nearest endpoints into closed ones and
 * kept with the contours that were already closed.
 */
package ch.dalsavex.build.jslicer.fulltopology;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.Boundary;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.crosssection.CrossSectionBase;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds CrossSection objects from the Boundary objects collected per layer
 */
public class LayerBuilder {
    private final static Logger LOG = LoggerFactory.getLogger(LayerBuilder.class);
    private final BuildProcessorConfig config;


    /**
     * Integer policy codes for closeContours; each value takes a different branch there.
     */
    static final class JoinMode {
        public static final int KEEP_ALL = 1;    // keep all open contours
        public static final int KEEP_OPEN = 2;
        public static final int DROP_OPEN = 3;
        public static final int MULTI_CLOSE = 4; // join open contours by nearest neighbor
        public static final int NONE = 5;        // dont do anything with open contours
    }

    // define join mode
    private static final int joinMode = JoinMode.DROP_OPEN;

    /**
     * Pairs of layer index and boundary, in the order they were added. build sorts this list in
     * place.
     */
    private final ArrayList<Pair<Integer, Boundary>> boundaries = new ArrayList<>();
    /**
     * Multiplied by the layer index to give each cross section's z height.
     */
    private final float layerThickness;
    private boolean flag = false;

    LayerBuilder(BuildProcessorConfig config, float layerThickness) {
        this.config = config;
        this.layerThickness = layerThickness;
    }

    /**
     * Any order and repeated indices are accepted, because build sorts and groups later.
     */
    final void add(Integer layerHeight, Boundary boundaryOriginal) {
        boundaries.add(new Pair<Integer, Boundary>(layerHeight, boundaryOriginal));
    }

    /**
     * Returns one cross section per distinct layer index whose closed boundary list is not empty,
     * in ascending index order. With no boundaries it returns an empty list.
     */
    public final ArrayList<CrossSection> build(boolean dummy, Consumer<Double> callback) {
        double step = 0.0;
        double d = 0.5;
        // Spreads the remaining half of the progress range over the boundaries. Example: 4
        // boundaries give a step of 0.125, so the callback gets 0.625, 0.75, 0.875 and 1.0.
        if (callback!=null)
            step = 0.5/boundaries.size();

        CrossSection crossSection = null;
        final ArrayList<CrossSection> crossSections = new ArrayList<>();

        if (!boundaries.isEmpty()) {
            LOG.trace("Layer builder: Nr of individual boundariesOriginal: " + boundaries.size());
            LOG.trace("Sorting layers in z.");
            // Grouping below needs equal indices to be adjacent. Collections.sort is stable, so
            // boundaries with the same index keep the order in which they were added.
            Collections.sort(boundaries, new ZComparator());
            Pair<Integer, Boundary> first = boundaries.get(0);
            crossSection = new CrossSectionBase(config, (first.getKey() * layerThickness), (first.getKey()));
            Pair<Integer, Boundary> tmpPair = first;

            LOG.trace("Going through boundariesOriginal");
            // A single boundary skips closeContours. It is only flagged as closed, without any
            // merging, and forms the only cross section.
            if (boundaries.size() == 1) {
                if (!first.getValue().isContourClosed()) {
                    // join a open single boundary layer to close it
                    first.getValue().setContourClosed(true);
                    crossSection.getBoundariesOriginal().add(first.getValue());
                    crossSection.setCrossSectionState(CrossSection.CrossSectionState.SLICED);
                    crossSections.add(crossSection);
                } else {
                    crossSection.getBoundariesOriginal().add(first.getValue());
                    crossSection.setCrossSectionState(CrossSection.CrossSectionState.SLICED);
                    crossSections.add(crossSection);
                }
            } else {
                // Collects the boundaries of the current layer index until the index changes.
                List<Boundary> ring = new ArrayList<>();
                for (Pair<Integer, Boundary> t:boundaries) {
                    // Integer.equals compares values, not object identity, so indices outside the
                    // Integer cache still match. On the first pass tmpPair is the first pair, so
                    // nothing is flushed.
                    if (!t.getKey().equals(tmpPair.getKey())) { // vorherige Schicht ist zu Ende
                        ring = closeContours(ring);
                        // closeContours returns null only under KEEP_ALL or MULTI_CLOSE when no
                        // contour is open. In that case the layer is dropped and its cross section
                        // is discarded.
                        if (ring == null) {
                            ring = new ArrayList<>();
                        } else {
                            if (!ring.isEmpty()) {
                                crossSection.getBoundariesOriginal().addAll(ring);
                                crossSection.setCrossSectionState(CrossSection.CrossSectionState.SLICED);
                                crossSections.add(crossSection);
                            }
                            // addAll has already copied the references into the cross section, so
                            // the list can be cleared and reused for the next layer.
                            ring.clear();
                        }

                        // Example: index 7 with a layerThickness of 0.1 gives a z of 0.7.
                        crossSection = new CrossSectionBase(config, (t.getKey() * layerThickness), (t.getKey()));
                        tmpPair = t;
                    }
                    ring.add(t.getValue());
                    if (callback!=null) {
                        d += step;
                        callback.accept(d);
                    }
                }
                // The last layer has no following index change, so it is flushed here after the
                // loop.
                ring = closeContours(ring);
                if ((ring != null) && !ring.isEmpty()) {
                    crossSection.getBoundariesOriginal().addAll(ring);
                    crossSection.setCrossSectionState(CrossSection.CrossSectionState.SLICED);
                }

                // The final cross section is added only if its closed list added at least one
                // boundary.
                if (!crossSection.getBoundariesOriginal().isEmpty()) {
                    crossSections.add(crossSection);
                }
            }
        }
        return crossSections;
    }

    /**
     * State codes for the closing loop in closeContours.
     */
    static final class ClosingState {
        public static final int PICK_NEXT = 1;
        public static final int FIND_NEAREST = 2;
        public static final int CLOSE_CONTOUR = 3;
    }

    /**
     * Returns the boundaries to keep for one layer: the ring itself, a filtered new list, or null,
     * depending on joinMode. In DROP_OPEN and MULTI_CLOSE it merges open contours into the current
     * one through setContourClosed and concatenateAtEnd.
     */
    private static List<Boundary> closeContours(List<Boundary> ring) {
        // close open contours according to the join mode
        if (JoinMode.NONE == joinMode) {
            return ring;
        }

        List<Boundary> openContours;
        openContours = ring.stream()
                .filter(c -> !c.isContourClosed())
                .collect(Collectors.toList());

        // When no contour is open there is nothing to merge. Two modes return the ring unchanged,
        // and the other two return null, which build treats as an empty layer.
        if (openContours == null | openContours.isEmpty()) {
            switch (joinMode) {
                case JoinMode.KEEP_ALL:
                    return null;
                case JoinMode.KEEP_OPEN:
                    return ring;
                case JoinMode.DROP_OPEN:
                    return ring;
                case JoinMode.MULTI_CLOSE:
                    return null;
            }
        }

        final List<Boundary> closedContours = ring.stream()
                .filter((Boundary::isContourClosed))
                .collect(Collectors.toList());
        // KEEP_OPEN returns only the closed contours and KEEP_ALL only the open ones. DROP_OPEN
        // keeps the closed ones and merges the open ones into them. MULTI_CLOSE clears the closed
        // ones, so it returns only merged contours.
        switch (joinMode) {
            case JoinMode.KEEP_OPEN:
                return closedContours;
            case JoinMode.KEEP_ALL:
                return openContours;
            case JoinMode.DROP_OPEN:
                break;
            case JoinMode.MULTI_CLOSE:
                closedContours.clear();
                break;
        }

        int state = ClosingState.PICK_NEXT;
        boolean executing = true;
        // The loop test allows 201 passes. A merge or a close takes two passes, so a layer with
        // very many open contours can stop early. Any contours still open are then left out of the
        // result.
        int abort = 200;
        Boundary current = null;

        while (executing && abort-- >= 0) {
            switch (state) {
                case ClosingState.PICK_NEXT:
                    // If all boundries are closed, we are done
                    if (0 == openContours.size()) {
                        executing = false;
                    } else {
                        // Select any boundary from open contours to append next contours
                        current = openContours.get(0);

                        // If last open contour from current boundary, close the boundary
                        if (1 == openContours.size()) {
                            // The last remaining open contour is marked closed whatever the gap
                            // between its ends.
                            state = ClosingState.CLOSE_CONTOUR;
                        } else {
                            state = ClosingState.FIND_NEAREST;
                        }
                    }
                    break;

                case ClosingState.CLOSE_CONTOUR:
                    if (current != null) {
                        // Close current contour and store in closed contours
                        current.setContourClosed(true);
                        closedContours.add(current);

                        // Remove current contour from open contours
                        openContours.remove(current);

                        // Pick next open contour
                        state = ClosingState.PICK_NEXT;
                    } else {
                        System.err.println(LayerBuilder.class.getName()
                                + ": Tryed to close a single contour, but contour was NULL.");
                        executing = false;
                    }
                    break;

                case ClosingState.FIND_NEAREST:
                    if (current != null) {
                        // All distances are squared, which keeps the ordering without computing
                        // square roots.
                        Vector2 currentEnd = current.getEndVector();
                        float currentDist = Float.MAX_VALUE;
                        int currentIndex = -1;
                        boolean currentReverse = false;

                        // Find nearest contour
                        for(int i = 1; i < openContours.size(); i++) {
                            Vector2 otherStart = openContours.get(i).getStartVector();
                            Vector2 otherEnd = openContours.get(i).getEndVector();

                            // dist square is sufficient for comparison
                            float dS = currentEnd.dst2(otherStart);
                            float dE = currentEnd.dst2(otherEnd);

                            // Chooses the nearer end of each candidate. Example: dS = 4 and dE = 1
                            // sets currentDist to 1 and reverse to true. A tie between dS and dE
                            // keeps the forward direction.
                            if (dS < currentDist || dE < currentDist) {
                                if (dE < dS) {
                                    currentDist = dE;
                                    currentReverse = true;
                                } else {
                                    currentDist = dS;
                                    currentReverse = false;
                                }
                                currentIndex = i;
                            }
                        }

                        // If current's own start is nearer than any other contour's end, it closes
                        // by itself. Example: an own gap of 0.25 against a nearest candidate of
                        // 2.0 goes to CLOSE_CONTOUR.
                        if (currentEnd.dst2(current.getStartVector()) < currentDist) {
                            // Current open contour is closed
                            state = ClosingState.CLOSE_CONTOUR;
                        } else {
                            try { // merge to get closed contour or multiple open contours
                                // The merged contour stays open at index 0, so PICK_NEXT picks it
                                // up again for the next merge or close.
                                current.concatenateAtEnd(openContours.get(currentIndex), currentReverse);
                                openContours.remove(currentIndex);
                                state = ClosingState.PICK_NEXT;
                            } catch (IndexOutOfBoundsException e) {
                                System.err.println(LayerBuilder.class.getName()
                                        + ": Tryed to multi close, but got index out of bound "
                                        + "when trying to access nearest contour.");
                                executing = false;
                            }
                        }
                    } else {
                        System.err.println(LayerBuilder.class.getName()
                                + ": Tryed to multi close, but initial contour was NULL.");
                        executing = false;
                    }
                    break;
            }

            if (abort <= 0) {
                LOG.warn("Abort counter reached while closing boundariesOriginal");
            }
        }

        // Open contours that were not closed before a stop are missing from this list.
        return closedContours;
    }

    /**
     * Orders the pairs by ascending layer index. Integer.compare avoids the overflow that
     * subtracting the keys could cause.
     */
    static final class ZComparator implements Comparator {
        @Override
        public final int compare(Object arg0, Object arg1) {
            Pair<Integer, Boundary> a = (Pair<Integer, Boundary>)arg0;
            Pair<Integer, Boundary> b = (Pair<Integer, Boundary>)arg1;
            return Integer.compare(a.getKey(), b.getKey());
        }
    }

}
