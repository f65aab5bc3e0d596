/*
 * Contract for objects that report a position Point and a bounding Rect.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;

public interface PositionBounded {
    Point getPosition();

    Rect getBounds();
}
