/*
 * Models a box collision shape sized to the point bounds of a triangle mesh, together with a frame
 * of twelve thin boxes drawn along its edges. The constructor takes the bounds from
 * CollisionShape.findExtrema, halves their dimensions into half extents for a native btBoxShape
 * and builds the frame once from those extents. Only the size of the bounds is kept, so the box is
 * centred on its own origin wherever the mesh lies. rescale later changes just the native scaling,
 * cpy creates a separate native shape and close disposes this instance's one.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import ch.dalsavex.central.gui.windowapi.tools.Xform;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.TriangleMesh;

/**
 * Wraps a physical box. Creates the view.
 */
public class BoxCollisionShape implements CollisionShape {


    /**
     * One material for every edge box of every instance, so changing it recolours all frames at
     * once.
     */
    private static final PhongMaterial material = new PhongMaterial(Color.rgb(255, 150, 150));

    private final Vector3 halfExtents;
    private final Group node;
    private final btCollisionShape collisionShape;
    private final double maxExtent;

    BoxCollisionShape(TriangleMesh triangleMesh) {
        this(CollisionShape.findExtrema(triangleMesh));
    }

    private BoxCollisionShape(BoundingBox minMax) {
        Vector3 vector3 = new Vector3();
        minMax.getDimensions(vector3);


        // The length is taken before scl(0.5F) because scl changes the same vector in place;
        // maxExtent is the full diagonal, e.g. dimensions (2, 4, 4) give 6 and half extents (1, 2,
        // 2).
        maxExtent = vector3.len();
        halfExtents = vector3.scl(0.5F);
        // Makes the extents non-negative whatever order the bounding box corners were given in.
        halfExtents.set(Math.abs(halfExtents.x), Math.abs(halfExtents.y), Math.abs(halfExtents.z));
        collisionShape = new btBoxShape(halfExtents);
        // The frame reads halfExtents, so it must be built after they are set.
        node = buildFrame();
    }


    /**
     * Each copy gets its own native btBoxShape, so closing one copy never disposes another.
     * Scaling set through rescale is not carried over; the copy of a Print3DModel rescales it.
     */
    private BoxCollisionShape(BoxCollisionShape that) {
        maxExtent = that.maxExtent;
        halfExtents = that.halfExtents.cpy();
        collisionShape = new btBoxShape(halfExtents);
        node = buildFrame();
    }

    @Override
    public void rescale(Vector3 vector3) {
        // The scaling only affects the physics shape. The frame built in the constructor keeps its
        // size. A scale with a component of 0 (e.g. while 0.5 is typed) leaves the shape as it is,
        // because Bullet divides by the old scaling at the next rescale.
        if (vector3.x == 0 || vector3.y == 0 || vector3.z == 0) {
            return;
        }
        collisionShape.setLocalScaling(vector3.cpy());
    }

    /**
     * Each edge is a box 0.6 thick; with half extents (10, 5, 3) the four z-edges are 6 long at
     * (±10, ±5, 0) and the other eight, 20 or 10 long, lie in the faces z = ±3.
     */
    private Group buildFrame() {
        Group group = new Group();
        double x = halfExtents.x;
        double y = halfExtents.y;
        double z = halfExtents.z;
        double xa = x * 2;
        double ya = y * 2;
        double za = z * 2;
        double t = 0.6D;

        group.getChildren().add(new Xform(new ColoredBox(t, t, za)).setTranslate(-x, -y, 0));
        group.getChildren().add(new Xform(new ColoredBox(t, t, za)).setTranslate(x, -y, 0));
        group.getChildren().add(new Xform(new ColoredBox(t, t, za)).setTranslate(-x, y, 0));
        group.getChildren().add(new Xform(new ColoredBox(t, t, za)).setTranslate(x, y, 0));

        group.getChildren().add(new Xform(new ColoredBox(xa, t, t)).setTranslate(0, -y, z));
        group.getChildren().add(new Xform(new ColoredBox(xa, t, t)).setTranslate(0, y, z));
        group.getChildren().add(new Xform(new ColoredBox(t, ya, t)).setTranslate(-x, 0, z));
        group.getChildren().add(new Xform(new ColoredBox(t, ya, t)).setTranslate(x, 0, z));

        group.getChildren().add(new Xform(new ColoredBox(xa, t, t)).setTranslate(0, -y, -z));
        group.getChildren().add(new Xform(new ColoredBox(xa, t, t)).setTranslate(0, y, -z));
        group.getChildren().add(new Xform(new ColoredBox(t, ya, t)).setTranslate(-x, 0, -z));
        group.getChildren().add(new Xform(new ColoredBox(t, ya, t)).setTranslate(x, 0, -z));
        return group;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public btCollisionShape getCollisionShape() {
        return collisionShape;
    }

    @Override
    public double getMaxExtent() {
        return maxExtent;
    }

    @Override
    public CollisionShape cpy() {
        return new BoxCollisionShape(this);
    }

    /**
     * Frees only this instance's native shape; its getCollisionShape result must not be used after
     * this.
     */
    @Override
    public void close() {
        collisionShape.dispose();
    }

    final static class ColoredBox extends Box {
        private ColoredBox(double width, double height, double depth) {
            super(width, height, depth);
            setMaterial(material);
        }
    }
}
