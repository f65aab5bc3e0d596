/*
 * Declares a getter and setter for one Drawable on an implementing object.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {

    void setDrawable(Drawable drawable);

    Drawable getDrawable();
}
