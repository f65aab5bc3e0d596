package unnamed;

/**
 * A point or direction in 3D space, as used by the 3D map view's camera and sprites.
 */
public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 reset() {
        return set(0, 0, 0);
    }

    public Vector3 copyFrom(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    public Vector3 add(float dx, float dy, float dz) {
        return set(x + dx, y + dy, z + dz);
    }

    public Vector3 addVector(Vector3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 subtract(Vector3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 scale(float f) {
        return set(x * f, y * f, z * f);
    }

    /** To length 1; a zero vector stays zero. */
    public Vector3 normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return len == 0 ? this : scale(1 / len);
    }

    public float distanceSquared(Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
