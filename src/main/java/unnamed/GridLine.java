package unnamed;

import android.graphics.Path;

/**
 * One line of a coordinate grid: its path (relative to the grid's origin), its ends in map pixels
 * and the coordinate it is labelled with.
 */
public class GridLine {
    public final Path path = new Path();
    public int startX, startY, endX, endY;
    public String label;
    public boolean vertical;
}
