package unnamed;

import java.util.Arrays;

/**
 * A growable list of primitive floats, without boxing.
 */
public final class FloatList {
    private float[] values = new float[16];
    private int size;

    public void add(float value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public float get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    /**
     * Copies as many values as fit into target, from index 0.
     */
    public void copyTo(float[] target) {
        System.arraycopy(values, 0, target, 0, Math.min(size, target.length));
    }
}
