/*
 * Splits a point sequence into runs, where each run is a stretch of consecutive segments that
 * share one quadrant as given by Quadrants.getQuadrant. It returns the indices where runs meet,
 * starting at 0 and ending at the last index.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class BreakFinder {
    public static int[] toIntArray(List list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = (Integer)list.get(i);
        return ret;
    }
    /**
     * Needs start_f + 1 < pts.length. The first segment always matches itself, so the result is at
     * least start_f + 1 and findBreaks always advances.
     */
    public final int findRunEnd(PlanarPoint[] pts, int start_f) {
        int quad = Quadrants.getQuadrant(pts[start_f], pts[start_f + 1]);
        int f = start_f + 1;
        while ((f < pts.length) && (Quadrants.getQuadrant(pts[f - 1], pts[f]) == quad)) {
            f++;
        }
        return f - 1;
    }
    public int[] findBreaks(PlanarPoint[] tg) {
        List<Integer> runList = new ArrayList<>();
        int f = 0;
        runList.add(f);
        do {
            f = findRunEnd(tg, f);
            runList.add(f);
        } while (f < tg.length - 1);
        return toIntArray(runList);
    }
}
