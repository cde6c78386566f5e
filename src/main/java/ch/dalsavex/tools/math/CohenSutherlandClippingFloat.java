package ch.dalsavex.tools.math;

import com.badlogic.gdx.math.Vector2;

/**
 * Clips against an axis-aligned rectangle. The comparisons are strict, so points on the border
 * count as INSIDE.
 */
public class CohenSutherlandClippingFloat {
    private float xMin, yMin, xMax, yMax;
    // bit code reflecting the outcode
    public static final int INSIDE = 0; // 0000
    public static final int LEFT = 1;   // 0001
    public static final int RIGHT = 2;  // 0010
    public static final int BOTTOM = 4; // 0100
    public static final int TOP = 8;    // 1000
    private static final float EPSILON = 0.01f;

    // Constructor
    public CohenSutherlandClippingFloat(float xmin, float ymin, float xmax, float ymax) {
       this.xMin = xmin;
       this.yMin = ymin;
       this.xMax = xmax;
       this.yMax = ymax;
    }

    public final int regionCode(Vector2 in) {
    	return regionCode(in.x, in.y);
    }
    
    /**
     * This assumes xMin <= xMax and yMin <= yMax, so LEFT/RIGHT and BOTTOM/TOP never combine.
     * Example: x < xMin and y > yMax gives LEFT|TOP = 9.
     */
    public final int regionCode(float x, float y) {
    	int outcode = 0;
    	if (x < xMin) {
    		outcode |= LEFT;
    	} else if (x > xMax) {
    		outcode |= RIGHT;
    	}
    	if (y < yMin) {
    		outcode |= BOTTOM;
    	} else if (y > yMax) {
    		outcode |= TOP;
    	}
    	
    	
    	return outcode;
    }
    
    /**
     * Returns a new vector only when exactly one endpoint is inside, otherwise null; the inputs
     * are not modified. Example: inside (0,0), outside (0,4), yMax 2 gives a scale of 2/4 = 0.5,
     * so the result is (0,2).
     */
    public Vector2 intersectClip(Vector2 p1, Vector2 p2){
       int code1 = regionCode(p1.x, p1.y); // region code for point 1
       int code2 = regionCode(p2.x, p2.y); // region code for point 2

       if ((code1 == 0 && code2 == 0) || (code1 != 0 && code2 != 0)) {
          // Both inside, or both outside
          return null;
       }
       
       // Exactly one of the points is outside, compute the point to intersection
       Vector2 vecInside,vecOutside;
       int codeOutside;
       if (code1 == 0) {
    	   vecInside = p1;
    	   vecOutside = p2;
    	   codeOutside = code2;
       } else {
    	   vecInside = p2;
    	   vecOutside = p1;
    	   codeOutside = code1;
       }
       Vector2 deltaVec = vecOutside.cpy().sub(vecInside);
       
       switch (codeOutside) {
       case TOP:
    	   return deltaVec.scl((yMax - vecInside.y) / deltaVec.y).add(vecInside);
	   case BOTTOM:
		   return deltaVec.scl((yMin - vecInside.y) / deltaVec.y).add(vecInside);
		case RIGHT:
			return deltaVec.scl((xMax - vecInside.x) / deltaVec.x).add(vecInside);
		case LEFT:
			return deltaVec.scl((xMin - vecInside.x)/ deltaVec.x).add(vecInside);
       }

       // corner regions (two outcode bits set) are not handled
       return null;
    }

  // Cohen-Sutherland clipping algorithm clips a line from
  // P0 = (x0, y0) to P1 = (x1, y1) against a rectangle with 
  // diagonal from (xmin, ymin) to (xmax, ymax).
  public boolean clip(Vector2 p1,Vector2 p2) {
	  return clip(p1.x, p1.y,
			  p2.x, p2.y);
  }
 /**
  * Coordinates are passed by value, so the caller's points never move. Only whether some part of
  * the line lies inside is reported.
  */
 public boolean clip(float p1X,float p1Y,float p2X,float p2Y) {
    			float x = 0, y = 0; // Variables to store temporarily the computed coordinate points
    			
    			//fake derivation special case, w/a for 0 division
     		   	boolean vertical = p1X == p2X;
    		   	// The slope is taken once from the original endpoints; it stays valid because
    		   	// clipping only moves points along the same line. A horizontal line cannot reach
    		   	// the dy/m branches, since both ends then share the BOTTOM or TOP bit and the loop
    		   	// exits first.
    		   	float m = vertical ? 0 : ((p2Y - p1Y) / (p2X - p1X));
    		   	
           		int outcode0 = regionCode(p1X, p1Y);
           		int outcode1 = regionCode(p2X, p2Y);

           		// Each pass puts one endpoint on an edge and recomputes its code, so the loop ends
           		// after a few passes.
           		while (true) {
              		if (outcode0 == 0 && outcode1 == 0) {
              			// Bitwise OR is 0: both points inside window
              			// draw (p1X,p1Y) to (p2X,p2Y) as a line
                 		return true;
              		}
              		if ((outcode0 & outcode1) != 0) {
					   	// Bitwise AND is not 0:
					  	// both points share an outside zone (LEFT, RIGHT, TOP,
					 	// or BOTTOM), so both must be outside window; exit
					 	return false;
              		}
              		
              		// At least one endpoint of line is outside the clip rectangle; pick it.
              		int outcodeOut = outcode0 != 0 ? outcode0 : outcode1;

              		// Now find the intersection point;
              		// use formulas:
              		//   slope = (p2Y - p1Y) / (p2X - p1X)
              		//   x = p1X + (1 / slope) * (ym - p1Y), where ym is yMin or yMax
              		//   y = p1Y + slope * (xm - p1X), where xm is xMin or xMax
              		// No need to worry about divide-by-zero because, in each case, the
              		// outcode bit being tested guarantees the denominator is non-zero
              			
              		if ((outcodeOut & LEFT) != 0) { // point is to the left of clip rectangle
						x = xMin;
						// Due to small errors of floating point, the window clipping often produces non visible artefacts due to the porcessing of very closed points.
						//to circumvent this problem, we accept very closed points as giving 0 and add the y has the orign, such that the line result has length 0.
						float dx = x - p1X;
						// A distance under EPSILON counts as zero so y stays exactly p1Y, avoiding
						// tiny artefact segments.
						if(feq(dx,0)){dx=0;}
						y = p1Y + m * dx;
              		} else if ((outcodeOut & RIGHT) != 0) { // point is to the right of clip rectangle
						x = xMax;
						float dx = x - p1X;
						if(feq(dx,0)){dx=0;}
						y = p1Y + m * dx;
				  	}else  if ((outcodeOut & BOTTOM) != 0) { // point is below the clip rectangle
						y = yMin;
						float dy = y - p1Y;
						if(feq(dy,0)){dy=0;}
						x = vertical ? p1X : p1X +  dy/m;
              		} else if ((outcodeOut & TOP) != 0) { // point is above the clip rectangle
						y = yMax;
						float dy = y - p1Y;
						if(feq(dy,0)){dy=0;}
						x = vertical ? p1X : p1X +  dy/m;
              		}

              		// Now we move outside point to intersection point to clip
              		// and get ready for next pass.
              		if (outcodeOut == outcode0) {
						p1X = x;
						p1Y = y;
						outcode0 = regionCode(p1X, p1Y);
              		} else {
		 		 		p2X = x;
						p2Y = y;
						outcode1 = regionCode(p2X, p2Y);
              		}
           		}
        }

    /**
     * The tolerance is absolute, in coordinate units.
     */
    private boolean feq(float f1,float f2){
    	return Math.abs(f1-f2) < EPSILON;
    }
}
