/*
 * Flattens a stream of placed cross sections into one vector stream by chaining per-slice boundary
 * and hatching iterators, each tagged with its vector family. The constructor builds an ordered
 * sequence of sub-iterators from the configuration. hasNext and next then walk that sequence and
 * switch the current sub-iterator whenever it runs dry. vectorType, vectorFamily and previous
 * delegate to whichever sub-iterator is current. In fused mode every slice is read up front;
 * otherwise each slice's iterators are created only when iteration reaches that slice.
 */
package ch.dalsavex.build.processor.crosssection.iteration;

import static ch.dalsavex.build.api.iteration.VectorFamily.BOUNDARY_INFILL_OFFSET;
import static ch.dalsavex.build.api.iteration.VectorFamily.BOUNDARY_OFFSET;
import static ch.dalsavex.build.api.iteration.VectorFamily.BOUNDARY_ORIGINAL;
import static ch.dalsavex.build.api.iteration.VectorFamily.INFILL;

import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javafx.util.Pair;

/**
 * This class wraps the BoundaryVectorIterator and HatchingVectorIterator together for sequences of CrossSections.
 * Depending on the configuration, the CrossSections are either drawn "fused", grouped by vector family over all
 * CrossSections, or one by one, each CrossSection with all its boundaries and its infill.
 */
public final class CrossSectionVectorIterator implements VectorIterator {

    private final BuildProcessorConfig config;
    /**
     * Passed to every boundary iterator; hatching iterators do not take it.
     */
    private final boolean             closed;
    /**
     * Ordered sub-iterators still to visit; the constructor sets it once, which the assert at its
     * end checks.
     */
    private Iterator<? extends VectorIterator> sequence;
    /**
     * Sub-iterator being drained; null until the first hasNext or next, so vectorType and
     * vectorFamily need one of those calls first.
     */
    private VectorIterator current;

    public CrossSectionVectorIterator(Stream<Pair<Placement, CrossSection>> slices, BuildProcessorConfig config, boolean closed) {
        this.config = config;
        this.closed = closed;

        // The fused branch consumes all slices now; any other sequence setting takes the default
        // branch.
        switch (config.getCrossSectionSequence()) {
            case CROSSSECTIONS_FUSED:
                final ArrayList<BoundaryVectorIterator>
                    original = new ArrayList<>(),
                    offset   = new ArrayList<>(),
                    infill   = new ArrayList<>();

                final ArrayList<HatchingVectorIterator>
                    fill     = new ArrayList<>();

                // collect the iterators
                slices.forEach(pair -> {
                    // Original and infill-offset boundaries are collected only when their flags
                    // are on; offset boundaries and hatching are collected for every slice.
                    if (this.config.getBoundaryStrategy().isDrawOriginalBoundary())
                        original.add(new BoundaryVectorIterator(pair.getValue().getBoundariesOriginal(), pair.getKey(), BOUNDARY_ORIGINAL, this.closed));
                    if (this.config.getInfillStrategy().isDrawInfillBoundaryOffset())
                        infill.add(new BoundaryVectorIterator(pair.getValue().getInfillBoundary(), pair.getKey(), BOUNDARY_INFILL_OFFSET, this.closed));
                    offset.add(new BoundaryVectorIterator(pair.getValue().getBoundaryOffsets(), pair.getKey(), BOUNDARY_OFFSET, this.closed));
                    fill.add(new HatchingVectorIterator(pair.getValue().getHatching(), pair.getKey(), INFILL));
                });

                // order them fused according to the config
                List<VectorIterator> layerSequenceFused = new ArrayList<>();
                // For slices A and B with both flags on, boundaries first gives origA, origB,
                // offA, offB, infA, infB, fillA, fillB. Any other setting puts fillA, fillB first
                // and keeps the boundaries in that same order.
                switch (this.config.getDrawingSequenceBoundaryInfill()) {
                    case BOUNDARIES_BEFORE_INFILL:
                        if (this.config.getBoundaryStrategy().isDrawOriginalBoundary())
                            layerSequenceFused.addAll(original);
                        layerSequenceFused.addAll(offset);
                        if (this.config.getInfillStrategy().isDrawInfillBoundaryOffset())
                            layerSequenceFused.addAll(infill);
                        layerSequenceFused.addAll(fill);
                        break;
                    default:
                        layerSequenceFused.addAll(fill);
                        if (this.config.getBoundaryStrategy().isDrawOriginalBoundary())
                            layerSequenceFused.addAll(original);
                        layerSequenceFused.addAll(offset);
                        if (this.config.getInfillStrategy().isDrawInfillBoundaryOffset())
                            layerSequenceFused.addAll(infill);
                }

                this.sequence = layerSequenceFused.stream().iterator();
                break;

            default:
                // Here the order is per slice. With boundaries first, a slice yields original,
                // offset, infill-offset and then hatching before the next slice starts. Otherwise
                // hatching comes first, then original, infill-offset and offset last.
                this.sequence = slices.flatMap(slice -> {
                    final List<VectorIterator> layerSequence = new ArrayList<>();
                    // All three boundary iterators are built for each slice, even when a flag then
                    // leaves one out of the sequence.
                    final BoundaryVectorIterator
                        originalBoundary = new BoundaryVectorIterator(slice.getValue().getBoundariesOriginal(), slice.getKey(), BOUNDARY_ORIGINAL, this.closed),
                        offsetBoundary   = new BoundaryVectorIterator(slice.getValue().getBoundaryOffsets(),    slice.getKey(), BOUNDARY_OFFSET,   this.closed),
                        infillBoundary   = new BoundaryVectorIterator(slice.getValue().getInfillBoundary(),     slice.getKey(), BOUNDARY_INFILL_OFFSET, this.closed);
                    final HatchingVectorIterator fillIterator = new HatchingVectorIterator(slice.getValue().getHatching(), slice.getKey(), INFILL);

                    switch (this.config.getDrawingSequenceBoundaryInfill()) {
                        case BOUNDARIES_BEFORE_INFILL:
                            if (this.config.getBoundaryStrategy().isDrawOriginalBoundary())
                                layerSequence.add(originalBoundary);
                            layerSequence.add(offsetBoundary);
                            if (this.config.getInfillStrategy().isDrawInfillBoundaryOffset())
                                layerSequence.add(infillBoundary);
                            layerSequence.add(fillIterator);
                            break;
                        default:
                            layerSequence.add(fillIterator);
                            if (this.config.getBoundaryStrategy().isDrawOriginalBoundary())
                                layerSequence.add(originalBoundary);
                            if (this.config.getInfillStrategy().isDrawInfillBoundaryOffset())
                                layerSequence.add(infillBoundary);
                            layerSequence.add(offsetBoundary);
                            break;
                    }
                    return layerSequence.stream();
                }).iterator();
                break;
        }
        assert sequence != null;
    }

    @Override
    public final VectorType vectorType() {
        return current.vectorType();
    }

    @Override
    public final VectorFamily vectorFamily() {
        return current.vectorFamily();
    }

    @Override
    public final boolean hasNext() {
        // Skips sub-iterators that are empty or exhausted, so an empty slice or family never makes
        // this report true. It leaves current on the sub-iterator that will serve the next vector.
        while (current == null || !current.hasNext()) {
            if (sequence.hasNext())
                current = sequence.next();
            else
                return false;
        }
        return true;
    }

    @Override
    public final Vector2 previous() {
        // At the first vector of a new sub-iterator this reports that sub-iterator's own previous
        // value, not the last vector of the one before it. It returns null before iteration
        // starts.
        return current != null ? current.previous() : null;
    }

    @Override
    public final Vector2 next() {
        return nextVector();
    }

    /**
     * Advances by trying current.next() and moving to the next sub-iterator whenever that throws:
     * a null current raises NullPointerException, and a drained one raises NoSuchElementException.
     * Once the sequence is empty, sequence.next() throws NoSuchElementException outside the try,
     * which ends the loop and reaches the caller.
     */
    private Vector2 nextVector() throws NoSuchElementException {
        while(true) {
            try {
                return (Vector2) current.next();
            } catch (NoSuchElementException | NullPointerException e) {
                current = sequence.next();
            }
        }
    }
}
