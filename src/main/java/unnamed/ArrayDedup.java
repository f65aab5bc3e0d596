/*
 * Checks a point array for equal neighbours and, only when it finds some, rebuilds the array
 * through PlanarPointList.
 */
package unnamed;

public abstract class ArrayDedup {
    public static final PlanarPoint[] EMPTY = new PlanarPoint[0];

    /**
     * Compares adjacent pairs only, so equal points that are not next to each other are not found;
     * an array of length 0 or 1 gives false.
     */
    public static boolean hasDuplicates(PlanarPoint[] data) {
        for (int i = 1; i < data.length; ++i) {
            PlanarPoint prev = data[i - 1];
            PlanarPoint curr = data[i];

            if (prev.equals(curr))
                return true;
        }
        return false;
    }

    public static PlanarPoint[] removeDuplicates(PlanarPoint[] data) {
        // The fast path returns the caller's own array, not a copy.
        if (!hasDuplicates(data))
            return data;
        PlanarPointList pl = new PlanarPointList(data, false);
        data = pl.toPointArray();
        return data;
    }
}
