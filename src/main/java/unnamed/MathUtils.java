package unnamed;

/**
 * Small numeric helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Height of the triangle with sides a, b and c, measured onto side a (Heron's formula): the
     * distance from the corner opposite a to the line through a. With a of length 0 the corner's
     * distance to that point, b, is returned.
     */
    public static double triangleHeight(double a, double b, double c) {
        if (a <= 0) {
            return b;
        }
        double s = (a + b + c) / 2;
        double area = Math.sqrt(Math.max(0, s * (s - a) * (s - b) * (s - c)));
        return 2 * area / a;
    }

    /**
     * The distance from a point to the middle of a segment's line: the triangle height onto the
     * segment, given the segment length and the point's distances to both ends.
     */
    public static double middle(double segment, double toStart, double toEnd) {
        return triangleHeight(segment, toStart, toEnd);
    }

    /**
     * Rounds to the given number of decimals, so round(72.46f, 1) gives 72.5.
     */
    public static float round(float value, int decimals) {
        double f = Math.pow(10, decimals);
        return (float) (Math.round(value * f) / f);
    }

    /**
     * 返回log2(value)的下界
     * e.g.
     * log2(1) = 0
     * log2(2) = 1
     * log2(3) = 1
     * log2(4) = 2
     * log2(5) = 2
     *
     * @param value 一个正整数
     * @return log2(value)的下界
     */
    public static int floorLog2(final float value) {
        int i;
        for (i = 0; i < Integer.SIZE - 1; i++) {
            if ((1 << i) > value) {
                break;
            }
        }
        // e.g. value 5: 1, 2 and 4 are not above 5, 8 is, so i stops at 3 and 2 is returned. Any
        // value below 1 gives -1.
        return (i - 1);
    }

    /**
     * 返回log2(value)的上界
     * e.g.
     * log2(1) = 0
     * log2(2) = 1
     * log2(3) = 2
     * log2(4) = 2
     * log2(5) = 3
     *
     * @param value 一个正整数
     * @return log2(value)的上界
     */
    public static int ceilLog2(final float value) {
        int i;
        for (i = 0; i < Integer.SIZE - 1; i++) {
            if ((1 << i) >= value) {
                break;
            }
        }
        // e.g. value 5: i stops at 3 because 8 >= 5, so 3 is returned. Any value up to 1 gives 0.
        return i;
    }

    /**
     * 限制一个值在一个范围内，超过最大值或最小值时会相应的返回最大值或最小值
     *
     * @param v 原始值
     * @param min 最小值
     * @param max 最大值
     * @return 限制在最大值和最小值之间的值
     */
    public static int clamp(int v, int min, int max) {
        if (v > max) {
            return max;
        }

        return Math.max(v, min);
    }

   /**
    * Closed intervals: boxes that only touch at an edge count as intersecting.
    */
   public static boolean intersects(double xMin1, double yMin1, double xMax1, double yMax1, double xMin2, double yMin2, double xMax2, double yMax2) {
      return xMin1 <= xMax2 && xMin2 <= xMax1 && yMin1 <= yMax2 && yMin2 <= yMax1;
   }

   /**
    * NaN is not propagated the way Math.min does it: a NaN first argument makes min return the
    * second.
    */
   public static float min(float i, float y) {
      return i < y ? i : y;
   }

   public static float max(float i, float y) {
      return i < y ? y : i;
   }

   public static double min(double i, double y) {
      return i < y ? i : y;
   }

   public static double max(double i, double y) {
      return i < y ? y : i;
   }

    /**
     * Returns values[start] when length is 0 or 1; start must be a valid index.
     */
    public static double maxInRange(double[] values, int start, int length) {
        double max = values[start];
        for (int index = start + 1; index < start + length; index++) {
            if (values[index] > max) {
                max = values[index];
            }
        }
        return max;
    }

    public static double EPSILON = Math.pow(2.0, -52.0);
}
