// Stand-in for the vhacd convex decomposition library, which no registry serves: it does not
// decompose, it returns the whole mesh as one hull.
package vhacd;

public final class VHACD {

    private VHACD() {
    }

    public static VHACDResults compute(float[] positions, int[] indexes, VHACDParameters parameters) {
        VHACDResults.Hull hull = new VHACDResults.Hull();
        hull.positions = positions.clone();
        hull.indexes = indexes.clone();
        VHACDResults results = new VHACDResults();
        results.add(hull);
        return results;
    }
}
