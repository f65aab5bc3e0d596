package unnamed;

import android.graphics.Path;

/**
 * One drawable piece of a track segment: its screen path relative to (offsetX, offsetY), in map
 * pixels, with the colour and optional label to draw it with.
 */
public class PathSegment {
    public final Track track;
    public final TrackPath trackPath;
    public final Path path = new Path();
    public int offsetX;
    public int offsetY;
    public int color;
    public String label;

    public PathSegment(Track track, TrackPath trackPath) {
        this.track = track;
        this.trackPath = trackPath;
    }
}
