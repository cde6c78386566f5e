/*
 * Contract for one z-level slice: it holds original contours, offset contours, infill boundaries
 * and hatch pairs, and its state tracks how far processing has gone.
 */
package ch.dalsavex.build.api.crosssection;

import ch.dalsavex.build.api.buildprocessor.BuildProcessingLevel;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.crosssection.Boundary.BoundaryType;
import ch.dalsavex.build.api.config.InfillStrategy;
import ch.dalsavex.build.api.iteration.VectorIterator;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

import javafx.util.Pair;

public interface CrossSection {
    enum CrossSectionState {
        EMPTY, SLICED, OFFSETTED, INFILLED
    }

    CrossSectionState getCrossSectionState();

    /**
     * In CrossSectionBase, setting an earlier state clears the lists that later stages fill; for
     * example, SLICED drops offsets, infill boundaries and hatching.
     */
    void setCrossSectionState(CrossSectionState crossSectionState);

    void setZ(float z);

    void setDeltaZMultiple(int deltaZMultiple);

    float getZ();

    int getDeltaZMultiple();

    ArrayList<Boundary> getBoundariesOriginal();

    ArrayList<Boundary> getBoundaryOffsets();

    ArrayList<Boundary> getInfillBoundary();

    ArrayList<Pair<Vector2, Vector2>> getHatching();

    void process(final BuildProcessingLevel buildProcessingLevel, final BoundaryStrategy boundaryStrategy, final InfillStrategy infillStrategy) throws BuildProcessorException;

    public VectorIterator vectorIterator();

    /**
     * CrossSectionBase returns a BoundaryBase whose point list starts with this capacity.
     */
    public Boundary createBoundary(final BoundaryType boundaryType, final int boundaryOrder, final int capacity);
}
