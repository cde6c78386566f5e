/*
 * Builds a BoxCollisionShape from the mesh's point bounds; the name and import transforms are not
 * used.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import ch.dalsavex.central.ddd.Print3DModel;

import javafx.scene.shape.TriangleMesh;

/**
 * Builds boxes
 */
public class BoxCollisionShapeFactory implements CollisionShapeFactory {
    @Override
    public CollisionShape createCollisionShape(TriangleMesh triangleMesh, String nameInternal, Print3DModel.MeshImportTransforms meshImportTransforms) {
        return new BoxCollisionShape(triangleMesh);
    }
}
