/*
 * Placement: an immutable rigid transform in the XY plane, a rotation about Z and then a
 * translation by tx, ty, plus an integer Z offset that the transform methods do not read.
 */
package ch.dalsavex.build.api;

import com.badlogic.gdx.math.Vector2;

/**
 * Defines how something (eg a cross section, or complete Processable3DObject) can be placed
 */
public class Placement {
    float rotationAroundZ;
    float tx;
    float ty;
    int dzMultipleOffset;

    public static final Placement NO_TRANSFORMS = new Placement(0, 0, 0, 0);

    public Placement(float rotationAroundZ, float tx, float ty, int dzMultipleOffset) {
        this.rotationAroundZ = rotationAroundZ;
        this.tx = tx;
        this.ty = ty;
        this.dzMultipleOffset = dzMultipleOffset;
    }

    public float getRotationAroundZ() {
        return rotationAroundZ;
    }

    public float getTx() {
        return tx;
    }

    public float getTy() {
        return ty;
    }

    public int getDzMultipleOffset() {
        return dzMultipleOffset;
    }

    public Vector2 transform(Vector2 toTransform) {
        // The cpy() call lets transformInternal work on a copy, so the caller's vector is left
        // unchanged.
        return toTransform.equals(NO_TRANSFORMS) ? toTransform : transformInternal(toTransform.cpy());
    }

    /**
     * This changes its argument in place. It rotates by rotationAroundZ in radians and then adds
     * the translation, so rotating (1,0) by PI/2 and translating by (2,3) gives about (2,4).
     */
    public Vector2 transformInternal(Vector2 toTransform) {
        toTransform.rotateRad(rotationAroundZ);
        toTransform.add(tx, ty);
        return toTransform;
    }
}
