// Stand-in for the vhacd convex decomposition library, which no registry serves.
package vhacd;

import java.util.ArrayList;

/**
 * The hulls of a decomposition.
 */
public class VHACDResults extends ArrayList<VHACDResults.Hull> {

    public static class Hull {
        public float[] positions;
        public int[] indexes;
    }
}
