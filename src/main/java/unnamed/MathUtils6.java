package unnamed;

public abstract class MathUtils6 {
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
