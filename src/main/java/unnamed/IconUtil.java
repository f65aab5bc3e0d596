package unnamed;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Loads a drawable resource and tints it with a colour (usually the icon colour of the
 * settings). Each call returns its own mutated copy, so tinting one icon leaves the others as
 * they were. The other names are the same call under the names the screens use.
 */
public final class IconUtil {

    private IconUtil() {
    }

    /**
     * Returns null for resource 0 or an unknown resource.
     */
    public static Drawable tint(int drawableRes, int color) {
        if (drawableRes == 0) {
            return null;
        }
        Drawable d = AppCompatResources.getDrawable(Aplicacion.instance, drawableRes);
        if (d == null) {
            return null;
        }
        d = d.mutate();
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return d;
    }

    public static Drawable getIcon(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable getDrawable(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable getTinted(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable getTintedDrawable(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable getTintedIcon(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable loadIcon(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable loadTinted(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable tintDrawable(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable tintIcon(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable tinted(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable tintedDrawable(int drawableRes, int color) { return tint(drawableRes, color); }

    public static Drawable tintedIcon(int drawableRes, int color) { return tint(drawableRes, color); }
}
