package unnamed;

import android.graphics.PathEffect;

/**
 * How a data set's grid or highlight lines are drawn: colour, width, dash and which directions.
 */
public interface LineStyle {
    int getColor();

    float getStrokeWidth();

    PathEffect getPathEffect();

    boolean isVerticalEnabled();

    boolean isHorizontalEnabled();
}
