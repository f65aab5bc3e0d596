package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * A point or a cluster of points of one clustering level, in pixels of the deepest zoom. marker is
 * what the map draws for it: the waypoint itself, or a cluster marker whose payload is this item.
 */
public class ClusterItem {
    public final double x;
    public final double y;
    public final int id;
    /**
     * How many waypoints the cluster holds; 0 for a single point.
     */
    public final int pointCount;
    public int zoomLevel;
    public int group;
    public Waypoint[] items = new Waypoint[0];
    public Waypoint marker;

    public ClusterItem(double x, double y, int id, int pointCount, int zoomLevel) {
        this.x = x;
        this.y = y;
        this.id = id;
        this.pointCount = pointCount;
        this.zoomLevel = zoomLevel;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getCount() {
        return pointCount;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setItems(Waypoint[] items, Waypoint marker) {
        this.items = items;
        this.marker = marker;
    }

    public List<Waypoint> getItems() {
        return Arrays.asList(items);
    }
}
