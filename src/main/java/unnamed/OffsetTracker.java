/*
 * Stores two offsets, main and side, chosen by the direction argument: 1 selects side and any
 * other value selects main.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class OffsetTracker {
    public int mainOffset;
    public int sideOffset;

    public OffsetTracker(ViewGroup parent) {
    }

    public int combinedOffset() {
        // Bitwise OR, not a sum: main 1 and side 2 give 3.
        return this.mainOffset | this.sideOffset;
    }

    public void setOffset(View view, View anchor, int gap) {
        // Default direction 0 always targets the main offset.
        this.applyOffset(view, anchor, gap, 0);
    }

    public void applyOffset(View view, View anchor, int gap, int direction) {
        if (direction == 1) {
            this.sideOffset = gap;
        } else {
            this.mainOffset = gap;
        }
    }

    public void clearOffset(View view) {
        this.clearOffsetAt(view, 0);
    }

    public void clearOffsetAt(View view, int direction) {
        if (direction == 1) {
            this.sideOffset = 0;
        } else {
            this.mainOffset = 0;
        }
    }
}
