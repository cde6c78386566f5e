/*
 * A JavaFX group that carries one translation, three axis rotations and one scale as its own
 * transforms, so the placing and preview scenes can move, turn and size child nodes by setting
 * angles and offsets. The transform objects are public and can also be changed directly or bound
 * through the property accessors.
 */
package ch.dalsavex.central.gui.windowapi.tools;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/**
 * A group with its own translation, rotations around z, y and x, and scale,
 * applied in the order t, rz, ry, rx, s.
 */
public class Xform extends Group {

    /**
     * These are the same instances that the constructor adds to getTransforms(), so changing one
     * of them moves the group at once.
     */
    public Translate t = new Translate();
    public Rotate rx = new Rotate(0, Rotate.X_AXIS);
    public Rotate ry = new Rotate(0, Rotate.Y_AXIS);
    public Rotate rz = new Rotate(0, Rotate.Z_AXIS);
    public Scale s = new Scale();

    public Xform() {
        // The list order is the transform order: a child point is scaled first, then turned about
        // x, y and z, then translated.
        getTransforms().addAll(t, rz, ry, rx, s);
    }

    public Xform(Node child) {
        this();
        getChildren().add(child);
    }

    /**
     * Returns this, so it can be chained after the constructor.
     */
    public Xform setTranslate(double x, double y, double z) {
        t.setX(x);
        t.setY(y);
        t.setZ(z);
        return this;
    }

    public void setTx(double x) {
        t.setX(x);
    }

    public void setTy(double y) {
        t.setY(y);
    }

    public void setTz(double z) {
        t.setZ(z);
    }

    public void setRx(double angle) {
        rx.setAngle(angle);
    }

    public void setRy(double angle) {
        ry.setAngle(angle);
    }

    public void setRz(double angle) {
        rz.setAngle(angle);
    }

    public void setRotateX(double angle) {
        rx.setAngle(angle);
    }

    /**
     * Uniform scale, for example 2 gives x, y and z all equal to 2.
     */
    public void setScale(double scale) {
        setScale(scale, scale, scale);
    }

    public void setScale(double x, double y, double z) {
        s.setX(x);
        s.setY(y);
        s.setZ(z);
    }

    public double getRx() {
        return rx.getAngle();
    }

    public double getRz() {
        return rz.getAngle();
    }

    /**
     * This is the rotation's live angle property, so binding it turns the group.
     */
    public DoubleProperty rxProperty() {
        return rx.angleProperty();
    }

    public DoubleProperty rzProperty() {
        return rz.angleProperty();
    }

    public DoubleProperty txProperty() {
        return t.xProperty();
    }

    public DoubleProperty tzProperty() {
        return t.zProperty();
    }
}
