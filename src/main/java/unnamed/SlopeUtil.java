package unnamed;

import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import java.util.List;

/**
 * Track drawn by slope: one path per slope segment of the track (built when the track has none),
 * coloured by the segment's average slope. Built holders are cached per track and geometry like
 * the other path builders.
 */
public abstract class SlopeUtil {
    public static final RecentCache cache = new RecentCache(5);

    /** Upper limits, in percent, of the slope classes; steeper climbs take the last colour. */
    public static final double[] limits = {-15, -8, -3, 3, 8, 15};
    public static final int[] colors = {0xFF1A237E, 0xFF1976D2, 0xFF4FC3F7, 0xFF43A047, 0xFFFDD835, 0xFFFB8C00, 0xFFD50000};

    /** Colour of a slope given in percent (0.05 of climb per metre is 5). */
    public static int colorFor(double slopePercent) {
        for (int i = 0; i < limits.length; i++) {
            if (slopePercent <= limits[i]) return colors[i];
        }
        return colors[colors.length - 1];
    }

    /** A null track empties the whole cache. */
    public static void release(Track track) {
        if (track != null) cache.removeByKey(track);
        else cache.clear();
    }

    public static SourceHolder build(Track track, MapGeometry geometry, boolean noCache) {
        SourceHolder holder = noCache ? null : cache.get(track, geometry);
        if (holder != null) return holder;
        holder = new SourceHolder(track);
        List<SlopeSegment> slopes = track.getSlopeSegments();
        if (slopes == null) {
            slopes = SlopeSegments.buildSlopeSegments(track);
            track.setSlopeSegments(slopes);
        }
        List<TrackPath> paths = track.mergedSegments(false);
        int[] pixel = new int[2];
        for (SlopeSegment s : slopes) {
            if (s.iSegStart >= paths.size()) continue;
            PathSegment seg = new PathSegment(track, paths.get(s.iSegStart));
            seg.color = s.skip ? -1 : colorFor(s.avgSlope * 100.0);
            boolean first = true;
            for (int p = s.iSegStart; p <= s.iSegEnd && p < paths.size(); p++) {
                List<TrackPoint2> points = paths.get(p).getPoints();
                int from = p == s.iSegStart ? s.iStart : 0;
                int to = Math.min(p == s.iSegEnd ? s.iEnd : points.size() - 1, points.size() - 1);
                for (int i = from; i <= to; i++) {
                    TrackPoint2 pt = points.get(i);
                    geometry.latLonToPixel(pt.latitude, pt.longitude, pixel);
                    if (first) {
                        seg.offsetX = pixel[0];
                        seg.offsetY = pixel[1];
                        seg.path.moveTo(0, 0);
                        first = false;
                    } else {
                        seg.path.lineTo(pixel[0] - seg.offsetX, pixel[1] - seg.offsetY);
                    }
                }
            }
            if (!first) holder.items.add(seg);
        }
        track.projectAll(geometry, pixel);
        if (!noCache) cache.put(holder, track, geometry);
        return holder;
    }
}
