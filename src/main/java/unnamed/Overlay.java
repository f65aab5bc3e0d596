package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A shape drawn around a showcase target (FocusDrawable): drawn centred on the target's x and y
 * with a padding, and told when the target's bounds change.
 */
public interface Overlay {
    int getHeight();

    void draw(Canvas canvas, Paint paint, int x, int y, int padding);

    void onBoundsChange(PositionBounded target);
}
