/*
 * Holds one triangle's normal, up to three corner vertices filled one at a time, and the three
 * edges set afterwards. A facet is flagged degenerate when all three edges are horizontal, meaning
 * it lies flat at one height.
 */
package ch.dalsavex.build.jslicer.fulltopology.slicing;

import com.badlogic.gdx.math.Vector3;

public final class Facet {

    private final Vector3 normal;
    private Vertex [] vertices;
    private Edge[] edges;
    private int vertexCount=0;
    private boolean degenerate = false;

    public final boolean isDegenerate() {
        return degenerate;
    }

    Facet(final Vector3 normal) {
        this.normal = normal;
    }

    public final Vector3 getNormal() {
        return normal;
    }

    public final Edge[] getEdges() {
        return edges;
    }

    public final Vertex[] getVertices() {
        return vertices;
    }

    /**
     * Add vertex to vertices list
     */
    public final void addVertex(final Vertex vertex) {
        if (vertices == null ) {
            vertices = new Vertex[3];
        }
        // A fourth and any later vertex is reported and dropped, keeping the array at three slots.
        if(vertexCount > 2){
            System.out.println("ERROR IN STL: Added more than 3 points to triangle");
            return;
        }
        vertices[vertexCount] = vertex;
        vertexCount++;
    }


    /**
     * Counts non-null slots, so a facet that received fewer than three addVertex calls reports
     * fewer.
     */
    public final int countVertices() {
        if (vertices == null) {
            return 0;
        }
        int vertexCount = 0;
        for (int i = 0; i < 3; i++) {
            if (vertices[i] != null) {
                vertexCount++;
            }
        }
        return vertexCount;
    }

    public final void setEdges(final Edge e0, final Edge e1, final Edge e2) {
        if (edges == null) {
            edges = new Edge[3];
        }
        edges[0] = e0;
        edges[1] = e1;
        edges[2] = e2;
        // degenerate is only ever set here, never cleared by a later call.
        if(e0.isHorizontal() && e1.isHorizontal() && e2.isHorizontal()){
            degenerate = true;
        }
    }

}
