/*
 * Fast float approximations of atan2, sin and cos that read precomputed tables, plus clamp and a
 * power-of-two round-up. Each nested table class fills its array in its own static initializer the
 * first time it is used. Atan2Table is sized by tableSize and read by atan2, while CosTable and
 * SinTable share an 8192-step layout that cos and sin index with the same angle scaling.
 */
package unnamed;

import java.util.Random;

public abstract class MathUtil {
        public static Random random;
        public static final int tableSize;
        public static final float invTableSize;
        public static final double MAX_LIMIT;

        static {
                random = new Random();
                // sqrt(0x4000) is exactly 128, so the atan2 table is 128 by 128 and fills all
                // 16384 entries. invTableSize is 1/127, which maps the larger input onto index
                // 127.
                tableSize = (int) Math.sqrt(0x4000);
                invTableSize = 1.0f / (float) (tableSize - 1);
                // largest double below 16385
                long maxBits = Double.doubleToLongBits(0x4001);
                --maxBits;
                MAX_LIMIT = Double.longBitsToDouble(maxBits);
        }

        // Approximates Math.atan2(x, y) using a lookup table.
        public static final float atan2(float x, float y) {
                // Folds the point into the quadrant where both arguments are non-negative and
                // records how to undo the fold. A negative y adds an offset of minus pi, and sign
                // flips the result, so x < 0 with y >= 0 returns minus the angle of (-x, y).
                float offset = 0.0f;
                float sign = -1.0f;
                if (y < 0.0f) {
                        if (x < 0.0f) {
                                x = -x;
                                sign = 1.0f;
                        }
                        y = -y;
                        offset = -3.14159265f;
                } else if (x < 0.0f) {
                        x = -x;
                } else {
                        sign = 1.0f;
                }
                // Scales so the larger of x and y lands on index 127. For x = 1 and y = 1, inverse
                // is 127 and the index is 127*128+127 = 16383, which holds pi/4. When both are 0,
                // 0 times Infinity is NaN, which casts to index 0 and gives 0.
                float inverse = 1.0f / (invTableSize * ((y < x) ? x : y));
                // The row comes from x and the column from y, matching the table's atan2(row,
                // column) layout.
                return (offset + Atan2Table.values[(int) (x * inverse) * tableSize + (int) (y * inverse)]) * sign;
        }

        public static float clamp(float value, float min, float max) {
                // Comparisons with NaN are false, so a NaN value is returned unchanged.
                if (value < min) {
                        return min;
                }
                if (value > max) {
                        return max;
                }
                return value;
        }

        public static final float cos(float x) {
                // 1303.7972 is about 8192 / (2 pi), which turns radians into table steps. The mask
                // wraps negative steps too, so x = -1 gives step -1303, which masks to 6889. The
                // cast truncates toward zero.
                return CosTable.values[(int) (x * 1303.7972f) & 0x1FFF];
        }

        public static int nextPowerOfTwo(int value) {
                // Zero gives 1 rather than 0.
                if (value == 0) {
                        return 1;
                }
                // Decrementing first keeps exact powers unchanged. The shifts copy the top set bit
                // into every lower bit, and adding 1 carries up to the next power: 5 becomes 4,
                // then 7, then 8, and 8 stays 8. Negative inputs return 0, and inputs above 2^30
                // overflow to Integer.MIN_VALUE.
                --value;
                value |= value >> 1;
                value |= value >> 2;
                value |= value >> 4;
                value |= value >> 8;
                value |= value >> 16;
                return value + 1;
        }

        public static final float sin(float x) {
                // Uses the same scaling and wraparound as cos, so pi/2 lands on step 2048, which
                // holds the sine of 90 degrees.
                return SinTable.values[(int) (x * 1303.7972f) & 0x1FFF];
        }

        /**
         * Entry [row * 128 + column] holds atan2(row / 128, column / 128). Both coordinates are
         * divided by the same tableSize, so their ratio, and therefore the angle, is kept.
         */
        public abstract static class Atan2Table {
                public static final float[] values;

                static {
                        values = new float[0x4000];
                        int x = 0;
                        while (x < tableSize) {
                                int y = 0;
                                while (y < tableSize) {
                                        Atan2Table.values[y * tableSize + x] = (float) Math.atan2((float) y / (float) tableSize, (float) x / (float) tableSize);
                                        ++y;
                                }
                                ++x;
                        }
                }
        }

        public abstract static class CosTable {
                public static final float[] values;

                static {
                        values = new float[8192];
                        int i = 0;
                        while (i < 8192) {
                                // Because lookups truncate, every angle in steps [i, i+1) reads
                                // entry i, so each entry is sampled at the middle of that range, i
                                // + 0.5.
                                CosTable.values[i] = (float) Math.cos(((float) i + 0.5f) / 8192.0f * 6.28318548f);
                                ++i;
                        }
                        i = 0;
                        // Then overwrites the entries for 0, 90, 180 and 270 degrees with the
                        // values at those exact angles. 22.755556 is 8192 / 360, so these go to
                        // steps 0, 2048, 4096 and 6144.
                        while (i < 360) {
                                CosTable.values[(int) ((float) i * 22.755556f) & 8191] = (float) Math.cos((float) i * 0.017453292f);
                                i += 90;
                        }
                }
        }

        public abstract static class SinTable {
                public static final float[] values;

                static {
                        // Fills the table with the same midpoint sampling and right-angle
                        // overrides as CosTable, using sine.
                        values = new float[8192];
                        int i = 0;
                        while (i < 8192) {
                                values[i] = (float) Math.sin(((float) i + 0.5f) / 8192.0f * 6.28318548f);
                                ++i;
                        }
                        i = 0;
                        while (i < 360) {
                                values[(int) ((float) i * 22.755556f) & 8191] = (float) Math.sin((float) i * 0.017453292f);
                                i += 90;
                        }
                }
        }

}
