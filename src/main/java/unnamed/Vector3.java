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

    public Vector3 copyFrom(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    public Vector3 addVector(Vector3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public float distanceSquared(Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
