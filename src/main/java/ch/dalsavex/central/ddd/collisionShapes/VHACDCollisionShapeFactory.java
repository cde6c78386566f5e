/*
 * Builds VHACD-based shapes from the shared cache and falls back to a bounds box when the cache
 * reports a failed computation.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import ch.dalsavex.central.ddd.Print3DModel;

import java.util.concurrent.ExecutionException;

import javafx.scene.shape.TriangleMesh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VHACDCollisionShapeFactory implements CollisionShapeFactory {

    private final static Logger log = LoggerFactory.getLogger(VHACDCollisionShapeFactory.class);

    @Override
    public final CollisionShape createCollisionShape(TriangleMesh triangleMesh, String nameInternal, Print3DModel.MeshImportTransforms meshImportTransforms) {
        try {
            HullGroup hullGroup = VHACDCache.getInstance().loadCollisionShape(nameInternal, meshImportTransforms);
            return new VHACDCollisionShape(hullGroup);
        } catch (ExecutionException e) {
            log.warn("couldn't load vhacd. Using box instead", e);
            // The fallback box is sized from the mesh passed in here and ignores the import
            // transforms.
            return new BoxCollisionShapeFactory().createCollisionShape(triangleMesh, nameInternal, meshImportTransforms);
        }
    }
}
