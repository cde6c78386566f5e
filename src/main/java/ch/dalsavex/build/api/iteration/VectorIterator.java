/*
 * Iterates libGDX Vector2 points and reports a VectorType, a VectorFamily and the previous point.
 */
package ch.dalsavex.build.api.iteration;

import com.badlogic.gdx.math.Vector2;

import java.util.Iterator;

public interface VectorIterator extends Iterator<Vector2> {

    VectorType vectorType();
    VectorFamily vectorFamily();

    Vector2 previous();

}
