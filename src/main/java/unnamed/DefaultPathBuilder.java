package unnamed;

import java.util.List;

/**
 * Track drawn in its own colours: one path per segment, in the segment's line colour and with
 * its name as label, and one path along the whole track (the holder's callback) for the
 * direction marks drawn over it. Built holders are cached per track and geometry.
 */
public abstract class DefaultPathBuilder {
    public static final RecentCache cache = new RecentCache(5);

    /** A null track empties the whole cache. */
    public static void release(Track track) {
        if (track != null) cache.removeByKey(track);
        else cache.clear();
    }

    public static SourceHolder build(Track track, MapGeometry geometry, boolean noCache) {
        SourceHolder holder = noCache ? null : cache.get(track, geometry);
        if (holder != null) return holder;
        holder = new SourceHolder(track);
        int[] pixel = new int[2];
        PathSegment whole = null;
        for (TrackPath path : track.getSegments()) {
            try {
                List<TrackPoint2> points = path.readPoints();
                if (points.size() < 2) continue;
                PathSegment seg = new PathSegment(track, path);
                seg.color = path.lineColor;
                seg.label = path.name == null || path.name.isEmpty() ? null : path.name;
                for (int i = 0; i < points.size(); i++) {
                    TrackPoint2 pt = points.get(i);
                    geometry.latLonToPixel(pt.latitude, pt.longitude, pixel);
                    if (i == 0) {
                        seg.offsetX = pixel[0];
                        seg.offsetY = pixel[1];
                        seg.path.moveTo(0, 0);
                    } else {
                        seg.path.lineTo(pixel[0] - seg.offsetX, pixel[1] - seg.offsetY);
                    }
                    if (whole == null) {
                        whole = new PathSegment(track, path);
                        whole.offsetX = pixel[0];
                        whole.offsetY = pixel[1];
                        whole.path.moveTo(0, 0);
                    } else {
                        whole.path.lineTo(pixel[0] - whole.offsetX, pixel[1] - whole.offsetY);
                    }
                }
                holder.items.add(seg);
            } finally {
                path.releaseReadLock();
            }
        }
        holder.callback = whole;
        track.projectAll(geometry, pixel);
        if (!noCache) cache.put(holder, track, geometry);
        return holder;
    }
}
