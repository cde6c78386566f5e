/*
 * Holds one native compound shape of convex hulls together with a display mesh per hull, as stored
 * in VHACDCache; dispose frees the compound shape and is called when the cache drops the entry.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.collision.btCompoundShape;

import java.util.List;

import javafx.scene.shape.TriangleMesh;

class HullGroup {
    private final btCompoundShape shape;
    private final List<TriangleMesh> meshes;

    HullGroup(btCompoundShape shape, String nameInternal, List<TriangleMesh> meshes) {
        this.meshes = meshes;

        this.shape = shape;
    }

    public void dispose() {
        shape.dispose();
    }

    List<TriangleMesh> getMeshes() {
        return meshes;
    }

    btCollisionShape getCollisionShape() {
        return shape;
    }
}
