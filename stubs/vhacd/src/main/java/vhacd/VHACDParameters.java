// Stand-in for the vhacd convex decomposition library, which no registry serves.
package vhacd;

/**
 * Decomposition parameters; the stand-in keeps them but does not use them.
 */
public class VHACDParameters {

    private int voxelResolution;
    private int clippingDepth;
    private int maxVerticesPerHull;

    public void setVoxelResolution(int voxelResolution) {
        this.voxelResolution = voxelResolution;
    }

    public void setClippingDepth(int clippingDepth) {
        this.clippingDepth = clippingDepth;
    }

    public void setMaxVerticesPerHull(int maxVerticesPerHull) {
        this.maxVerticesPerHull = maxVerticesPerHull;
    }
}
