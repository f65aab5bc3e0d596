package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The items of one clustering level with a static KD tree over their positions: ids and coords
 * are laid out so that each range's middle element splits x (axis 0) or y (axis 1), alternating,
 * as Clusterer.searchRange expects. Ranges of at most nodeSize + 1 entries are left unsorted.
 */
public class ClusterLevel {
    public final List<ClusterItem> items;
    public final int[] ids;
    public final double[] coords;

    public ClusterLevel(List<ClusterItem> items, int nodeSize) {
        this.items = items;
        int n = items.size();
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        build(order, 0, n - 1, 0, Math.max(1, nodeSize));
        ids = new int[n];
        coords = new double[2 * n];
        for (int i = 0; i < n; i++) {
            ClusterItem item = items.get(order[i]);
            ids[i] = order[i];
            coords[2 * i] = item.getX();
            coords[2 * i + 1] = item.getY();
        }
    }

    private void build(Integer[] order, int left, int right, int axis, int nodeSize) {
        if (right - left <= nodeSize) {
            return;
        }
        Comparator<Integer> byAxis = axis == 0
                ? (a, b) -> Double.compare(items.get(a).getX(), items.get(b).getX())
                : (a, b) -> Double.compare(items.get(a).getY(), items.get(b).getY());
        Arrays.sort(order, left, right + 1, byAxis);
        int mid = (left + right) / 2;
        build(order, left, mid - 1, 1 - axis, nodeSize);
        build(order, mid + 1, right, 1 - axis, nodeSize);
    }

    public int[] getIndices() {
        return ids;
    }

    public double[] getCoords() {
        return coords;
    }

    public List<ClusterItem> getItems() {
        return items;
    }

    /**
     * The markers to draw at this level, one per item.
     */
    public List<Waypoint> getClusters() {
        List<Waypoint> markers = new ArrayList<>(items.size());
        for (ClusterItem item : items) {
            markers.add(item.marker);
        }
        return markers;
    }
}
