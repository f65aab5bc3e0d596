package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a waypoint's icon in an ImageView: the direction icon for start, end and turn types,
 * otherwise the waypoint's own marker bitmap or, without one, the bitmap of its type.
 */
public final class ImageLoader2 {

    public static void loadIcon(ImageView view, Waypoint wp) {
        int res = Waypoint.getTypeRegistry().getIconRes(wp.type);
        if (res != 0) {
            view.setImageResource(res);
            return;
        }
        Bitmap bitmap = wp.bitmap;
        if (bitmap == null) {
            WaypointIcon icon = Waypoint.getTypeRegistry().getTypeById(wp.type);
            bitmap = icon == null ? null : icon.getBitmap();
        }
        view.setImageBitmap(bitmap);
    }
}
