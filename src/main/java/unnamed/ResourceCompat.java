/*
 * Static lookups by resource id: a ColorStateList through ContextCompat and a Drawable through the
 * appcompat ResourceManagerInternal singleton.
 */
package unnamed;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.ResourceManagerInternal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public abstract class ResourceCompat {


    public static ColorStateList resolveColorStateList(Context context, int resId) {
        return  ContextCompat.getColorStateList(context,resId);
    }

    public static Drawable resolveDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
