/*
 * Converts between byte arrays and float arrays through ByteBuffer's default big-endian order, and
 * builds a float table from default thresholds overridden by a linked list of index/value entries.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class ByteArrayConverter {
    public static float[] toFloatArray(byte[] src) {
        // Trailing bytes that do not fill a whole float are ignored; for example, 10 bytes give 2
        // floats.
        float[] dest = new float[(src.length / 4)];
        ByteBuffer.wrap(src).asFloatBuffer().get(dest);
        return dest;
    }

    public static byte[] buildFloatBytes(ThresholdPoint.Threshold thrs, int maxIdx) {
        // The table has at least 4 slots; System.arraycopy throws if DEFAULT_THRESHOLDS is shorter
        // than sz.
        int sz = Math.max(maxIdx + 1, 4);
        float[] fltTrh = new float[sz];
        System.arraycopy(ThresholdPoint.DEFAULT_THRESHOLDS, 0, fltTrh, 0, sz);
        // Each entry's index must be below sz; a later entry with the same index overwrites an
        // earlier one.
        while (thrs != null) {
            fltTrh[thrs.i] = thrs.v;
            thrs = thrs.n;
        }
        return toByteArray(fltTrh);
    }

    public static byte[] toByteArray(float[] values) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[(values.length * 4)]);
        byteBuffer.asFloatBuffer().put(values);
        return byteBuffer.array();
    }
}
