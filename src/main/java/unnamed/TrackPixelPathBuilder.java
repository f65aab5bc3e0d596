/*
 * Projects a track's segments into pixel-space paths for drawing, and caches the result per track
 * and map geometry in a RecentCache of size 5. buildPath returns the cached SourceHolder unless
 * noCache is set. Otherwise it converts each segment's points to pixels, releases each segment's
 * read lock in a finally block, and stores the result. releaseTile drops one track's entry, or
 * clears the whole cache when given null.
 */
package unnamed;

import java.util.List;

public abstract class TrackPixelPathBuilder {
    public static final RecentCache cache = new RecentCache(5);

    public static void releaseTile(Track track) {
        if (track != null) {
            cache.removeByKey(track);
        } else {
            cache.clear();
        }
    }

    public static SourceHolder buildPath(Track track, MapGeometry mapGeometry, boolean noCache) {
        SourceHolder sourceHolder;
        if (noCache) {
            sourceHolder = null;
        } else {
            sourceHolder = cache.get(track, mapGeometry);
        }
        if (sourceHolder != null) {
            return sourceHolder;
        }
        // lastPixel and pixel are reused buffers; latLonToPixel writes x and y into pixel.
        int[] lastPixel = new int[2];
        int[] pixel = new int[2];
        SourceHolder result = new SourceHolder(track);
        boolean isSwapped = mapGeometry.isSwapped();
        int noDataValue = mapGeometry.getNoDataValue();
        boolean westward;
        GeoPoint reference;
        // Tracks near the antimeridian are shifted by one world width to stay continuous.
        if (isSwapped && (reference = track.getFirstPoint()) != null) {
            mapGeometry.latLonToPixel(reference.latitude, reference.longitude, pixel);
            double longitude = reference.longitude;
            // The shift applies only when the geometry reports isSwapped and the first point lies
            // beyond plus or minus 140 degrees longitude. The sign of that longitude picks the
            // shift direction for the whole track.
            isSwapped = longitude > 140.0d || longitude < -140.0d;
            westward = longitude < 0.0d;
        } else {
            westward = false;
        }
        for (TrackPath trackPath : track.getSegments()) {
            try {
                List<TrackPoint2> readPoints = trackPath.readPoints();
                int size = readPoints.size();
                PathSegment pathSegment = new PathSegment(track, trackPath);
                // Segments with fewer than two points are left out of the result.
                if (size > 1) {
                    result.items.add(pathSegment);
                    RoadStyle roadStyle = trackPath.style;
                    // The colour comes from the style's highway colour, or from the segment's own
                    // line colour when it has no style.
                    pathSegment.color = roadStyle == null ? trackPath.lineColor : roadStyle.getHighway().color;
                    GeoPoint first = readPoints.get(0);
                    mapGeometry.latLonToPixel(first.latitude, first.longitude, pixel);
                    // Points on the far side of the antimeridian move by noDataValue pixels. On a
                    // westward track a point at 170 degrees shifts left, and on an eastward track
                    // a point at -170 degrees shifts right.
                    if (isSwapped) {
                        if (westward) {
                            if (first.longitude > 140.0d) {
                                pixel[0] -= noDataValue;
                            }
                        } else if (first.longitude < -140.0d) {
                            pixel[0] += noDataValue;
                        }
                    }
                    // The path is stored relative to its first pixel, which is kept as the segment
                    // offset, so the path starts at (0,0).
                    pathSegment.offsetX = pixel[0];
                    pathSegment.offsetY = pixel[1];
                    pathSegment.path.moveTo(0.0f, 0.0f);
                    lastPixel[0] = pixel[0];
                    lastPixel[1] = pixel[1];
                }
                for (int index = 1; index < size; index++) {
                    GeoPoint point = readPoints.get(index);
                    mapGeometry.latLonToPixel(point.latitude, point.longitude, pixel);
                    if (isSwapped) {
                        if (westward) {
                            if (point.longitude > 140.0d) {
                                pixel[0] -= noDataValue;
                            }
                        } else if (point.longitude < -140.0d) {
                            pixel[0] += noDataValue;
                        }
                    }
                    // Consecutive points landing on the same pixel are skipped, so a run of points
                    // at (50,20) adds a single lineTo.
                    if (pixel[0] != lastPixel[0] || pixel[1] != lastPixel[1]) {
                        pathSegment.path.lineTo(pixel[0] - pathSegment.offsetX, pixel[1] - pathSegment.offsetY);
                        lastPixel[0] = pixel[0];
                        lastPixel[1] = pixel[1];
                    }
                }
            } finally {
                // The read lock is released even if reading or projecting throws.
                trackPath.releaseReadLock();
            }
        }
        track.projectAll(mapGeometry, pixel);
        // Results built with noCache are not stored in the cache.
        if (!noCache) {
            cache.put(result, track, mapGeometry);
        }
        return result;
    }
}
