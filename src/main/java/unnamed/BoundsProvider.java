package unnamed;

import android.graphics.Rect;

/**
 * Simple interface for objects that report a bounding box for their content.
 */
public interface BoundsProvider {
    /** Get the bounding box covered by this object. */
    Rect getBounds();
}
