/*
 * Converts a track's segments into pixel paths, split wherever the per-point threshold changes,
 * and colors each piece by its threshold band. Results are cached per track and projection in a
 * five-entry RecentCache, which recycle empties for one track or entirely. Each piece starts at
 * its first point and stores later points relative to that offset. On swapped projections, points
 * beyond 140 degrees on the far side of the track's center are shifted by proj.getNoDataValue()
 * pixels.
 */
package unnamed;

import java.util.List;

// Build list of paths on demand. Segments on paths created for short pieces of
// constant color

public abstract class PolylineBuilder {
    public final static RecentCache pool = new RecentCache(5);

    public final static int colors[] = {
            -16777216, -131072, -24064,
            -69120, -6622054,
            -16656384};

    public static void recycle(Track track) {
        // A null track clears the whole cache.
        if (track != null)
            pool.removeByKey(track);
        else
            pool.clear();
    }

    public static int colorFor(float threshold) {
        int color;
        // The bands are: below 0, up to 1, up to 2, up to 3, up to 4, and above 4. A point without
        // a threshold uses -1 and so gets the first color, and NaN falls through to the last
        // color.
        if (threshold < 0)
            color = colors[0];
        else if (threshold <= 1)
            color = colors[1];
        else if (threshold <= 2)
            color = colors[2];
        else if (threshold <= 3)
            color = colors[3];
        else if (threshold <= 4)
            color = colors[4];
        else
            color = colors[5];
        return color;
    }

    public static SourceHolder buildPolylines(Track track, MapGeometry proj,
            boolean bypassCache) {
        SourceHolder holder =
                bypassCache ? null : pool.get(track, proj);
        if (holder != null)
            return holder;

        holder = new SourceHolder(track);

        int[] coordPx = new int[]{0, 0};
        List<TrackPath> paths = track.getSegments();

        boolean mapIsSwapped = proj.isSwapped();
        // Stays set for a swapped map whose track has no center
        boolean isOverDateLine = mapIsSwapped;
        int dateLinePixel = proj.getNoDataValue();
        boolean dateLineEast = false;

        // Example: a center longitude of -170 sets both dateLineEast and isOverDateLine, so a
        // point at 175 is moved left by dateLinePixel; a center at 30 turns the shift off.
        if (mapIsSwapped) {
            double[] center = track.getCenter();
            if (center != null) {
                proj.latLonToPixel(center[0], center[1], coordPx);
                dateLineEast = (center[1] < 0);
                isOverDateLine = (center[1] > 140.0)
                        || (center[1] < -140.0);
            }
        }

        for (int iPath = 0; iPath < paths.size(); iPath++) {
            TrackPath p = paths.get(iPath);
            // The finally block releases each path's read lock even when reading or projecting
            // throws.
            try {
                List<TrackPoint2> points = p.readPoints();
                int count = points.size();

                PathSegment js = new PathSegment(track, p);

                float threshold = -1;
                // A path needs at least two points before any segment is added to the holder.
                if (count > 0) {
                    GeoPoint pt = points.get(0);
                    proj.latLonToPixel(pt.latitude, pt.longitude, coordPx);
                    if (isOverDateLine) {
                        if (dateLineEast) {
                            if (pt.longitude > 140.0)
                                coordPx[0] -= dateLinePixel;
                        } else {
                            if (pt.longitude < -140.0)
                                coordPx[0] += dateLinePixel;
                        }
                    }
                    // The segment's origin is the first point's pixel, and later points are stored
                    // relative to offsetX and offsetY.
                    js.path.moveTo(0, 0);
                    js.offsetX = coordPx[0];
                    js.offsetY = coordPx[1];
                    if (pt instanceof ThresholdPoint)
                        threshold = ((ThresholdPoint) pt).getThreshold(5);
                    js.color = colorFor(threshold);
                }
                final int last = count - 1;
                for (int iPoint = 1; iPoint < count; ++iPoint) {
                    GeoPoint pt = points.get(iPoint);
                    proj.latLonToPixel(pt.latitude, pt.longitude, coordPx);

                    if (isOverDateLine) {
                        if (dateLineEast) {
                            if (pt.longitude > 140.0)
                                coordPx[0] -= dateLinePixel;
                        } else {
                            if (pt.longitude < -140.0)
                                coordPx[0] += dateLinePixel;
                        }
                    }
                    js.path.lineTo(coordPx[0] - js.offsetX,
                            coordPx[1] - js.offsetY);

                    float thP;
                    if (pt instanceof ThresholdPoint)
                        thP = ((ThresholdPoint) pt).getThreshold(5);
                    else
                        thP = -1;

                    // Closes a segment on a threshold change or at the final point. Example:
                    // thresholds 1,1,3,3 give two segments, points 0-2 colored for 1 and points
                    // 2-3 colored for 3, with the change point shared by both.
                    if (thP != threshold || iPoint == last) {
                        holder.items.add(js);
                        js = new PathSegment(track, p);
                        js.path.moveTo(0, 0);
                        js.offsetX = coordPx[0];
                        js.offsetY = coordPx[1];
                        js.color = colorFor(thP);

                        // If the threshold changes exactly at the last point, the new one-point
                        // segment that starts there is added too.
                        if (thP != threshold && iPoint == last)
                            holder.items.add(js);
                        threshold = thP;
                    }
                }
            } finally {
                p.releaseReadLock();
            }
        }
        if (!bypassCache)
            pool.put(holder, track, proj);
        return holder;
    }
}
