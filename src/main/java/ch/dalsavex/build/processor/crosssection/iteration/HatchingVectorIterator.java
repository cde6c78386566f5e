package ch.dalsavex.build.processor.crosssection.iteration;

import static ch.dalsavex.build.api.iteration.VectorType.GO;
import static ch.dalsavex.build.api.iteration.VectorType.JUMP;

import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;

import com.badlogic.gdx.math.Vector2;

import java.util.Iterator;
import java.util.List;

import javafx.util.Pair;

/**
 * creates a wrapped iterator over vectors from a given CrossSection, variant HATCHING
 */
public final class HatchingVectorIterator implements VectorIterator {

	private final Iterator<Pair<Vector2, Vector2>> segments;
	private final VectorFamily family;
	private final Placement    placement;

	/**
	 * @param segments pairs of vectors (start first, end second) which must be drawn completely (eg with GO and JUMP)
	 * @param placement the placement used to transform the current vector from the CrossSection to linear BuildProcess coordinates
	 * @param family the vector family
	 */
	public HatchingVectorIterator(List<Pair<Vector2,Vector2>> segments, Placement placement, VectorFamily family) {
		this.segments = segments.iterator();
		this.family = family;
		this.placement = placement;
	}

	/**
	 * GO means no segment is half emitted, so next() starts a new segment. It is also what
	 * vectorType() reports before the first next().
	 */
	private VectorType         type = GO;
	private Pair<Vector2,Vector2> seg;

	@Override
	public final VectorType vectorType() {
		return type;
	}

	@Override
	public final VectorFamily vectorFamily() {
		return family;
	}

	@Override
	public final boolean hasNext() {
		// After a JUMP the segment's end is still owed, even if no segments remain.
		return (type == JUMP) ? true : segments.hasNext();
	}

	private Vector2 previousVector = null; 
	@Override
	public final Vector2 previous() {
		return previousVector;
	}

	private Vector2 currentVector = null;
	@Override
	public final Vector2 next() {
		previousVector = currentVector;
		final Vector2 nextVector;
		// Each segment yields its start as a JUMP and its end as a GO: segments (a,b),(c,d) give
		// JUMP a, GO b, JUMP c, GO d.
		if (type == JUMP) {
			nextVector = seg.getValue();
			type = GO;
		}
		else {
			type = JUMP;
			seg = segments.next();
			nextVector = seg.getKey();
		}
		currentVector = placement.transform(nextVector);
		return currentVector;
	}
}
