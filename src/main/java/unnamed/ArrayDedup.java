package unnamed;

public abstract class ArrayDedup {
    public static final Point2[] EMPTY = new Point2[0];

    /**
     * Compares neighbours only, so a repeat is found only when adjacent; empty or single-element
     * arrays give false.
     */
    public static boolean hasDuplicates(Point2[] data) {
        for (int i = 1; i < data.length; ++i) {
            Point2 prev = data[i - 1];
            Point2 curr = data[i];

            if (prev.equals(curr))
                return true;
        }
        return false;
    }

    /**
     * Returns the same array when nothing repeats, else a new one.
     */
    public static Point2[] removeDuplicates(Point2[] data) {
        if (!hasDuplicates(data))
            return data;
        PointList2 pl = new PointList2(data, false);
        data = pl.toPointArray();
        return data;
    }
}
