package ch.dalsavex.central.ddd.collisionShapes;

import ch.dalsavex.central.ddd.Print3DModel;

import javafx.scene.shape.TriangleMesh;

/**
 * Factory to build objects for the physics engine and the view.
 */
public interface CollisionShapeFactory {
    /**
     * The VHACD factory uses the id as the cache key, so equal ids share one decomposition.
     */
    CollisionShape createCollisionShape(TriangleMesh triangleMesh, String id, Print3DModel.MeshImportTransforms meshImportTransforms);
}
