/*
 * Mutable box for a layout cell's bounds, start position, size, child list and change flag; every
 * field is public and set by callers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class LayoutCell {
    public final List children = new ArrayList();
    public CellMetrics metrics;
    public int width;
    public int left;
    /**
     * Starts at -1 before any index has been recorded.
     */
    public int lastIndex = -1;
    public boolean changed;
    public int bottom;
    public int top;
    public int height;
    public int right;
    public int[] spans = null;
    public int startX = 0;
    public int startY = 0;

    public LayoutCell() {
    }

    public int getStartY() {
        return startY;
    }

    public int getHeight() {
        return height;
    }

    public int getStartX() {
        return startX;
    }

    public int getWidth() {
        return width;
    }
}
