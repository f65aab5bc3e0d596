/*
 * Groups visible waypoints into map clusters, with one precomputed level per zoom. The constructor
 * projects each kept waypoint to pixels at the last tile's zoom and stores them as the leaf level.
 * It then walks the zooms downward, each pass merging items of the level above that lie within a
 * zoom-scaled radius into clusters at their weighted centre. Neighbour lookups use a k-d tree
 * range search, and getClusters serves a level after clamping the zoom.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class Clusterer {
    public final int gridSize;
    public final ClusterLevel[] levels;
    public final int minZoom;
    public final int maxZoom;
    public final int leafSize;

    public Clusterer(
            MapSource source,
            int gridSize,
            int leaf,
            List items
    ) {
        this.gridSize = gridSize;
        // Zooms come from the first and last tile entries; levels below minZoom are never built,
        // which is why getClusters clamps.
        minZoom = source.tiles[0].tileId;
        int maxTile = source.tiles[source.tiles.length - 1].tileId;
        maxZoom = Math.min(maxTile + 2, 21);
        leafSize = leaf;

        // Indices run from 0 to maxZoom + 1, and the last slot holds the unclustered leaves, one
        // zoom deeper than any clustered level.
        levels = new ClusterLevel[maxZoom + 2];
        List<ClusterItem> pending = new ArrayList<>();
        int[] px = new int[2];
        MapGeometry projection = source.tiles[source.tiles.length - 1].getProjection();

        for (int i = 0; i < items.size(); i++) {
            Waypoint m = (Waypoint) items.get(i);
            if (!m.isVisible()) {
                continue;
            }
            int c = m.type;
            // Types 1000 to 1099 are skipped only while the hide-special-waypoints setting is on.
            if (c > 999 && c < 1100 && Aplicacion.instance.settings.hideSpecialWaypoints) {
                continue;
            }
            if (m instanceof GroundOverlay) {
                continue;
            }
            projection.latLonToPixel(m.latitude, m.longitude, px);
            // The id is the waypoint's index in items; count 0 marks a single point, and zoom
            // maxZoom + 1 marks it as not yet claimed by any cluster.
            ClusterItem item = new ClusterItem(px[0], px[1], i, 0, maxZoom + 1);
            item.setItems(new Waypoint[]{m}, m);
            item.setGroup(-1);
            pending.add(item);
        }

        levels[levels.length - 1] = new ClusterLevel(pending, leafSize);
        ClusterLevel above = levels[levels.length - 1];
        
        for (int z = maxZoom; z >= minZoom; z--) {
            List<ClusterItem> clusters = clusterLevel(pending, z, above, projection, source.tiles[source.tiles.length - 1].tileId);
            levels[z] = new ClusterLevel(clusters, leafSize);
            pending = clusters;
            above = levels[z];
        }
    }

    public final List<ClusterItem> clusterLevel(
            List<ClusterItem> candidates,
            int zoomLevel,
            ClusterLevel parent,
            MapGeometry projection,
            int baseZoom
    ) {
        List<ClusterItem> result = new ArrayList<>();
        // The radius is gridSize at zoomLevel expressed in base-zoom pixels: gridSize 60, baseZoom
        // 18 and zoomLevel 16 give 60 × 4 = 240.
        double radius = gridSize * Math.pow(2.0, baseZoom - zoomLevel);
        double[] dummy = new double[2];

        for (int i = 0; i < candidates.size(); i++) {
            ClusterItem target = candidates.get(i);
            // A zoom at or below this level means the item was already absorbed into a cluster
            // during this pass.
            if (target.getZoomLevel() <= zoomLevel) {
                continue;
            }
            target.setZoomLevel(zoomLevel);
            int[] neighbors = findNeighbors(target.getX(), target.getY(), radius, parent);
            int total = target.getCount();
            // Counts of zero or less weigh as one, so a leaf counts once in both the centre and
            // the total.
            if (total <= 0) total = 1;
            double weightedX = total * target.getX();
            double weightedY = total * target.getY();
            // The low five bits hold zoomLevel + 1, at most 22 because maxZoom is capped at 21,
            // and the rest holds the candidate index: index 3 at zoom 12 gives 96 + 13 = 109.
            int clusterId = (i << 5) + zoomLevel + 1;
            ArrayList<Waypoint> childItems = new ArrayList<>();

            for (int ni : neighbors) {
                ClusterItem neighbor = parent.getItems().get(ni);
                // Skipping neighbours that are already claimed keeps each item in at most one
                // cluster per level.
                if (neighbor.getZoomLevel() <= zoomLevel) {
                    continue;
                }
                childItems.addAll(neighbor.getItems());
                neighbor.setZoomLevel(zoomLevel);
                int w = neighbor.getCount();
                if (w <= 0) w = 1;
                weightedX += w * neighbor.getX();
                weightedY += w * neighbor.getY();
                total += w;
                neighbor.setGroup(clusterId);
            }

            // A total of one means nothing joined, so the target passes through unchanged.
            if (total == 1) {
                result.add(target);
                continue;
            }
            childItems.addAll(target.getItems());
            target.setGroup(clusterId);
            double centerX = weightedX / total;
            double centerY = weightedY / total;
            result.add(createCluster(centerX, centerY, clusterId, total, zoomLevel, projection, dummy, childItems));
        }
        return result;
    }

    public final int clampZoom(int z) {
        return Math.max(minZoom, Math.min(z, maxZoom + 1));
    }

    public final ClusterItem createCluster(double x, double y, int clusterId, int count, int zoomLevel, MapGeometry projection, double[] latLon, ArrayList<Waypoint> children) {
        projection.pixelToLatLon((int) x, (int) y, latLon);
        ClusterItem item = new ClusterItem(x, y, clusterId, count, zoomLevel);
        // A single child is shown as itself rather than as a synthetic cluster marker.
        Waypoint internal = children.size() == 1 ? children.get(0) : createClusterMarker(item, latLon[0], latLon[1]);
        item.setItems(children.toArray(new Waypoint[0]), internal);
        return item;
    }

    public final Waypoint createClusterMarker(ClusterItem item, double lat, double lon) {
        String name = formatCount(item);
        Waypoint m = new GeoPhoto(null, (int) item.getX(), (int) item.getY(), lon, lat, 0.f, new Date(), 1, name, "");
        m.markerType = Waypoint.OVERLAY.CLUSTER;
        m.opacity = 0.5f;
        m.payload = item;
        return m;
    }

    public List<Waypoint> getClusters(int zoomLevel) {
        zoomLevel = clampZoom(zoomLevel);
        return levels[zoomLevel].getClusters();
    }

    public final String formatCount(ClusterItem c) {
        int n = c.pointCount;
        // Integer division truncates, so 2,400,000 shows as 2M and 1,500 as 1K.
        if(n >= 1000000)
            return n / 1000000 + "M";
        if(n >= 1000)
            return n / 1000 + "K";
        return String.valueOf(n);
    }

    public final double squaredDistance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    public final int[] findNeighbors(double targetX, double targetY, double radius, ClusterLevel level) {
        return searchRange(level.getIndices(), level.getCoords(), targetX, targetY, radius, leafSize);
    }

    public final int[] searchRange(int[] ids, double[] coords, double queryX, double queryY, double radius, int nodeSize) {
        // Each stack entry is a triple pushed as left, right, axis and popped in reverse; the
        // first entry covers all of ids with axis 0, meaning x.
        Stack<Integer> stack = new Stack<>();
        stack.push(0);
        stack.push(ids.length - 1);
        stack.push(0);
        List<Integer> results = new ArrayList<>();
        double r2 = radius * radius;

        while (stack.size() > 0) {
            int axis = stack.pop();
            int right = stack.pop();
            int left = stack.pop();

            // Ranges no larger than nodeSize are scanned linearly; an empty ids gives right = -1,
            // so the search returns an empty array.
            if (right - left <= nodeSize) {
                for(int i = left; i <= right; i++) {
                    if (squaredDistance(coords[2 * i], coords[2 * i + 1], queryX, queryY) <= r2) {
                        results.add(ids[i]);
                    }
                }
                continue;
            }

            // The pruning only holds if ids and coords form a k-d tree whose range midpoints split
            // alternately by x and y, with coords holding x, y pairs aligned to ids.
            int mid = (left + right) / 2;
            double midX = coords[2 * mid];
            double midY = coords[2 * mid + 1];
            if (squaredDistance(midX, midY, queryX, queryY) <= r2) {
                results.add(ids[mid]);
            }
            int nextAxis = (axis + 1) % 2;
            // Each half is pushed only if the query box reaches it along the current axis, and
            // both are pushed when the box straddles the midpoint.
            if ((axis == 0) ? queryX - radius <= midX : queryY - radius <= midY) {
                stack.push(left);
                stack.push(mid - 1);
                stack.push(nextAxis);
            }
            if ((axis == 0) ? queryX + radius >= midX : queryY + radius >= midY) {
                stack.push(mid + 1);
                stack.push(right);
                stack.push(nextAxis);
            }
        }

        int[] output = new int[results.size()];
        for(int i = 0; i < output.length; i++) {
            output[i] = results.get(i);
        }
        return output;
    }
}
