package ch.dalsavex.build.api.processingcomponents;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.Boundary;

import java.util.Collection;
import java.util.List;

public interface Offsetter {

    /**
     * The numbers start at 1, so getNumber never returns 0 for any constant.
     */
    public enum OutputBoundaryOrder {
        /**
         * Output boundary order is first all SAME_LEVEL at INSIDE, than next level.
         */
        SAME_LEVEL__INSIDE_TO_OUTSIDE(1),

        /**
         * Output boundary order is first all SAME_LEVEL at OUTSIDE, than next level.
         */
        SAME_LEVEL__OUTSIDE_TO_INSIDE(2),
        ;

        /**
         * The explicit number stays fixed if constants are reordered, unlike ordinal.
         */
        private final int number;

        private OutputBoundaryOrder(int num) {
            this.number = num;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * This numbering also starts at 1, matching OutputBoundaryOrder.
     */
    public enum Modus {
        /**
         * Keep the same distance on all sides.
         */
        UNIFORM_OFFSET(1),

        /**
         * X/Y offset is applied with oval shape.
         */
        X_Y_OVAL_OFFSET(2),
        ;

        private final int number;

        private Modus(int num) {
            this.number = num;
        }

        public int getNumber() {
            return number;
        }
    }

    List<Boundary> offset(Collection<? extends Boundary> boundary, BuildProcessorConfig config) throws BuildProcessorException;

    /**
     * Distances are whole ints, so fractional offsets cannot be passed here.
     */
    List<Boundary> offset(int[] distances, Collection<? extends Boundary> boundary, OutputBoundaryOrder order, Modus modus, boolean openContour, int bordering) throws BuildProcessorException;

}
