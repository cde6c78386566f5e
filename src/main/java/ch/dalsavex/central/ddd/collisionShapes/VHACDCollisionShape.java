/*
 * Presents a cached VHACD hull group as a CollisionShape: the native compound shape and per-hull
 * meshes belong to the cache entry and are shared by every instance built from it.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;

import java.util.ArrayList;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

public class VHACDCollisionShape implements CollisionShape {

    private final Group group;
    private final HullGroup hull;

    VHACDCollisionShape(HullGroup hull) {
        this.hull = hull;
        ArrayList<Node> arrayList = new ArrayList<>(hull.getMeshes().size());
        // One MeshView per hull mesh; the meshes themselves are shared with other shapes from the
        // same cache entry.
        for (TriangleMesh triangleMesh : hull.getMeshes()) {
            arrayList.add(new MeshView(triangleMesh));
        }
        group = new Group(arrayList);
    }


    @Override
    public void rescale(Vector3 vector3) {
        throw new IllegalStateException("not implemented");
    }

    @Override
    public Node getNode() {
        return group;
    }

    @Override
    public btCollisionShape getCollisionShape() {
        return hull.getCollisionShape();
    }

    @Override
    public double getMaxExtent() {
        Matrix4 transform = new Matrix4();//TODO cache?
        Vector3 min = new Vector3();
        Vector3 max = new Vector3();
        // Bounds under the identity transform; the diagonal's length is the same whichever corner
        // is subtracted, e.g. (0,0,0) to (3,4,0) gives 5.
        hull.getCollisionShape().getAabb(transform, min, max);
        min.sub(max);
        return min.len();
    }

    @Override
    public CollisionShape cpy() {
        throw new IllegalStateException("need to copy with factory");
    }

    @Override
    public void close() {
        // the hull is shared through the cache
    }
}
