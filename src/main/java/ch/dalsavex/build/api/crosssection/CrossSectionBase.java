package ch.dalsavex.build.api.crosssection;

import ch.dalsavex.build.api.buildprocessor.BuildProcessingLevel;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.crosssection.Boundary.BoundaryType;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.InfillStrategy;
import ch.dalsavex.build.api.iteration.VectorIterator;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

import javafx.util.Pair;

import lombok.Data;

/**
 *
 * A planar slice through (that is, a two-dimensional intersection of) an
 * object's geometry.
 *
 */
@Data
public class CrossSectionBase implements CrossSection {
    private static final boolean DRAW_BOUNDARY = false;

    private BuildProcessorConfig config;
    private float z;
    private int deltaZMultiple;
    private CrossSectionState crossSectionState = CrossSectionState.EMPTY;
    private ArrayList<Boundary> boundariesOriginal = new ArrayList<>();
    private ArrayList<Boundary> boundaryOffsets = new ArrayList<>();
    private ArrayList<Boundary> infillBoundary = new ArrayList<>();
    private ArrayList<Pair<Vector2, Vector2>> hatching = new ArrayList<>();

    public CrossSectionBase(final BuildProcessorConfig config, final float z, final int deltaZMultiple) {
        this.config = config;
        this.z = z;
        this.deltaZMultiple = deltaZMultiple;
    }

    @Override
    public void process(final BuildProcessingLevel buildProcessingLevel, final BoundaryStrategy boundaryStrategy, final InfillStrategy infillStrategy) throws BuildProcessorException {
    }

    @Override
    public void setCrossSectionState(CrossSectionState crossSectionState) {
        // Cases fall through on purpose: EMPTY clears the original boundaries, boundary offsets,
        // infill boundary and hatching; SLICED clears the boundary offsets, infill boundary and
        // hatching; OFFSETTED clears only the
        // hatching; INFILLED clears nothing. A null state throws NullPointerException here before
        // anything changes.
        switch (crossSectionState) {
            case EMPTY:
                if (this.boundariesOriginal.isEmpty() != true) {
                    this.boundariesOriginal.clear();
                    // trimToSize releases the backing array as well, not only the elements.
                    this.boundariesOriginal.trimToSize();
                }

                //Fall through to clean all the other variables as well
            case SLICED:
                if (this.boundaryOffsets.isEmpty() != true) {
                    this.boundaryOffsets.clear();
                    this.boundaryOffsets.trimToSize();
                }

                if (this.infillBoundary.isEmpty() != true) {
                    this.infillBoundary.clear();
                    this.infillBoundary.trimToSize();
                }

            // Falls through from SLICED as well.
            case OFFSETTED:
                if (this.hatching.isEmpty() != true) {
                    this.hatching.clear();
                    this.hatching.trimToSize();
                }
            default:
                break;
        }

        // The state is stored only after the lists that no longer belong to it have been cleared.
        this.crossSectionState = crossSectionState;
    }

    @Override
    public VectorIterator vectorIterator() {
        return null;
    }

    @Override
    public Boundary createBoundary(final BoundaryType boundaryType, final int boundaryOrder, final int capacity) {
        return new BoundaryBase(boundaryType, boundaryOrder, capacity);
    }

}
