package unnamed;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.util.Locale;

/**
 * A user-defined way to share a position: an intent action, an optional target package and a
 * uri template. The template may hold {lat}, {lon}, {alt}, {zoom}, {bearing} and the visible
 * map bounds {south}, {north}, {west}, {east}; order sorts the entries in the list.
 */
public class IntentEntry {
    public int order;
    public final String name;
    public final String packageName;
    public final String uri;
    public final String action;

    public IntentEntry(int order, String name, String packageName, String uri, String action) {
        this.order = order;
        this.name = name;
        this.packageName = packageName;
        this.uri = uri;
        this.action = action;
    }

    /**
     * The intent for the location, or null when the template gives no usable uri. bounds holds
     * south, north, west and east; zoom is the map's zoom level and bearing the compass heading.
     */
    public Intent buildIntent(Location location, double[] bounds, int zoom, float bearing, double altitude) {
        if (location == null || uri == null || uri.isEmpty()) {
            return null;
        }
        String text = uri
                .replace("{lat}", String.format(Locale.US, "%.6f", location.getLatitude()))
                .replace("{lon}", String.format(Locale.US, "%.6f", location.getLongitude()))
                .replace("{alt}", String.format(Locale.US, "%.1f", altitude))
                .replace("{zoom}", String.valueOf(zoom))
                .replace("{bearing}", String.format(Locale.US, "%.0f", bearing));
        if (bounds != null && bounds.length >= 4) {
            text = text.replace("{south}", String.format(Locale.US, "%.6f", bounds[0]))
                    .replace("{north}", String.format(Locale.US, "%.6f", bounds[1]))
                    .replace("{west}", String.format(Locale.US, "%.6f", bounds[2]))
                    .replace("{east}", String.format(Locale.US, "%.6f", bounds[3]));
        }
        Uri data = Uri.parse(text);
        if (data.getScheme() == null) {
            return null;
        }
        Intent intent = new Intent(action == null || action.isEmpty() ? Intent.ACTION_VIEW : action, data);
        if (packageName != null && !packageName.trim().isEmpty()) {
            intent.setPackage(packageName.trim());
        }
        return intent;
    }
}
