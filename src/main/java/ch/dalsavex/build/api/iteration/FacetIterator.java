/*
 * Iterates facets as float arrays, and also exposes their placements and an estimate of what
 * remains.
 */
package ch.dalsavex.build.api.iteration;

import ch.dalsavex.build.api.Placement;

import java.util.Collection;
import java.util.Iterator;

public interface FacetIterator extends Iterator<float[]> {

    public float[] next();

    Collection<Placement> getPlacements();

    public int remainingEstimate();

}
