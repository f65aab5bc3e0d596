/*
 * Extends LineStyle with getters for an icon flag, an icon index, a color, an icon size and a
 * drawable.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface LegendStyle  extends LineStyle {

    boolean isIconEnabled();

    int getIconIndex();

    int getColor();

    float getIconSize();

    Drawable getIcon();
}
