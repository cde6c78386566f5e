/*
 * Declares what the box and convex-decomposition shapes share: a JavaFX node for display, a native
 * Bullet shape for physics, a size measure, copying and release of native memory. findExtrema
 * walks the faces of a mesh to get the bounds from which the box shape is sized.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;

import javafx.collections.ObservableFloatArray;
import javafx.scene.Node;
import javafx.scene.shape.ObservableFaceArray;
import javafx.scene.shape.TriangleMesh;

/**
 * Wraps a physical object. Controls its appearance and updates its position.
 */
public interface CollisionShape extends AutoCloseable {
    /**
     * The box implementation changes only the physics scaling; the VHACD one throws.
     */
    void rescale(Vector3 vector3);

    Node getNode();

    btCollisionShape getCollisionShape();

    double getMaxExtent();

    /**
     * redeclared without a throws clause so callers don't need to handle Exceptions
     */
    @Override
    void close();

    CollisionShape cpy();


    /**
     * calc the min and max of a TriangleMesh
     */
    static BoundingBox findExtrema(TriangleMesh triangleMesh) {
        ObservableFaceArray faces = triangleMesh.getFaces();
        ObservableFloatArray points = triangleMesh.getPoints();

        float minX, minY, minZ;

        minX = minY = minZ = Float.MAX_VALUE;
        float maxX, maxY, maxZ;

        maxX = maxY = maxZ = -Float.MAX_VALUE;
        // Faces are read as six ints, point and texcoord index alternating, so only the
        // POINT_TEXCOORD layout is handled; i = 0, 2, 4 picks the three point indices, and a point
        // index p reads points[3p..3p+2]. Points no face refers to don't count.
        int faceSize = 6; // point/texcoord index pairs of one face
        int plusX = 0;
        int plusY = 1;
        int plusZ = 2;
        int pF = 0; // points of face
        while (pF < faces.size()) {
            for (int i = 0; i <= 4; i += 2) {
                float xx = points.get((faces.get(pF + i)) * 3 + plusX);
                float yy = points.get((faces.get(pF + i)) * 3 + plusY);
                float zz = points.get((faces.get(pF + i)) * 3 + plusZ);

                // Float.compare orders NaN above every number, so a NaN coordinate becomes a
                // maximum; with no faces the corners keep the ±Float.MAX_VALUE start values.
                if (Float.compare(xx, maxX) > 0) maxX = xx;
                if (Float.compare(xx, minX) < 0) minX = xx;
                if (Float.compare(yy, maxY) > 0) maxY = yy;
                if (Float.compare(yy, minY) < 0) minY = yy;
                if (Float.compare(zz, maxZ) > 0) maxZ = zz;
                if (Float.compare(zz, minZ) < 0) minZ = zz;
            }
            pF += faceSize;
        }

        final Vector3 min = new Vector3(minX, minY, minZ);
        final Vector3 max = new Vector3(maxX, maxY, maxZ);
        return new BoundingBox(max, min);
    }
}
