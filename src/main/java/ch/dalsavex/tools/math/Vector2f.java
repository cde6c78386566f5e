package ch.dalsavex.tools.math;

/**
 * A 2D float vector; {@link #add}, {@link #subtract} and {@link #mult} return
 * new vectors, {@link #rotateAroundOrigin} changes this one.
 */
public class Vector2f {

    public float x;
    public float y;

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Rotates this vector around the origin.
     *
     * @param angle     the angle in radians
     * @param clockwise true rotates by -angle, false by +angle
     */
    public void rotateAroundOrigin(float angle, boolean clockwise) {
        double a = clockwise ? -angle : angle;
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float newX = cos * x - sin * y;
        y = sin * x + cos * y;
        x = newX;
    }

    public Vector2f subtract(Vector2f other) {
        return new Vector2f(x - other.x, y - other.y);
    }

    public Vector2f add(Vector2f other) {
        return new Vector2f(x + other.x, y + other.y);
    }

    public Vector2f mult(float scalar) {
        return new Vector2f(x * scalar, y * scalar);
    }
}
