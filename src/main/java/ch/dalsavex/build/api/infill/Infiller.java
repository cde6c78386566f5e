/*
 * Declares a component that holds an infill strategy of the bounded type E and creates vector
 * iterators.
 */
package ch.dalsavex.build.api.infill;

import ch.dalsavex.build.api.config.InfillStrategy;
import ch.dalsavex.build.api.iteration.VectorIterator;

public interface Infiller<E extends InfillStrategy> {

    void setStrategy(E strategy);

    E getStrategy();

    VectorIterator createVectorIterator();

}
