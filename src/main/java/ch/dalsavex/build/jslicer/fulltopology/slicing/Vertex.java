package ch.dalsavex.build.jslicer.fulltopology.slicing;

import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

/**
 * Vertex is a corner of a facet, used for building the edges.
 */
public final class Vertex {

    /**
     * setPosition may install a Vector3 shared with other merged vertices, so changing it in place
     * moves all of them.
     */
    private Vector3 position;
    /**
     * The facet this vertex was read from; it stays fixed while other facets may be added.
     */
    private final Facet facet;
    private ArrayList<Facet> adjacentFacets;
    private boolean merged = false;

    public final ArrayList<Facet> getAdjacentFacets() {
        return adjacentFacets;
    }

    public final boolean isMerged() {
        return merged;
    }

    /**
     * Sets the merged flag; the argument is ignored.
     *
     */
    public final void setMerged(final boolean merged) {
        this.merged = true;
    }

    public final Vector3 getPosition() {
        return position;
    }

    public final void setPosition(final Vector3 position) {
        this.position = position;
    }

    public Vertex(final Vector3 position, final Facet facet) {
        this.position = position;
        this.facet = facet;
    }


    public final Facet getFacet() {
        return facet;
    }

    /**
     * Add facet to adjacent facets of the vertex
     */
    public final void addFacet(final Facet facet) {
        // The list is seeded with the vertex's own facet before the given one is added.
        if (adjacentFacets == null) {
            adjacentFacets = new ArrayList<>();
            adjacentFacets.add(this.facet);
        }
        adjacentFacets.add(facet);
    }

    /**
     * Check if the passed vertex is coincident with this one
     *
     * @param vertex    the vertex to compare
     * @param tolerance the allowable variance between the components of the vertex position
     * @return true if the vertices are coincident, otherwise false
     */
    public final boolean isCoincident(final Vertex vertex, final float tolerance) {
        // Each axis is checked with an inclusive tolerance. With 0 only exact matches count, so
        // -0.0 and 0.0 are coincident, and any NaN component never is.
        if (Math.abs(this.position.x - vertex.position.x) <= tolerance &&
                Math.abs(this.position.y - vertex.position.y) <= tolerance &&
                Math.abs(this.position.z - vertex.position.z) <= tolerance) {
            return true;
        }
        return false;
    }
}
