/*
 * Holds a 2D segment as two libGDX vectors kept by reference, with length, difference and
 * intersection helpers built on libGDX vector math.
 */
package ch.dalsavex.tools.math;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

public class LineSegment2 {
	private final Vector2 start, end;

	public LineSegment2(Vector2 start, Vector2 end) {
		super();
		this.start = start;
		this.end = end;
	}

	public Vector2 getStart() {
		return start;
	}

	public Vector2 getEnd() {
		return end;
	}
	
	/**
	 * Copies end before subtracting, so neither stored endpoint is changed.
	 */
	public Vector2 deltaVector() {
		return end.cpy().sub(start);
	}

	public float len() {
		return deltaVector().len();
	}

	/**
	 * Squared length skips the square root and suits comparisons.
	 */
	public float len2() {
		return deltaVector().len2();
	}

	/**
	 * The result point is written into the caller's vector.
	 */
	public boolean intersection(LineSegment2 toIntersect, Vector2 intersection) {
		return Intersector.intersectSegments(start, end, toIntersect.start, toIntersect.end, intersection);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LineSegment2 ? equals((LineSegment2) other) : false;
	}

	/**
	 * Endpoint order matters: (a,b) and (b,a) are not equal.
	 */
	public boolean equals(LineSegment2 other) {
		return this.start.equals(other.start) && this.end.equals(other.end);
	}

	
}
