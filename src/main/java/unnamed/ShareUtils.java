/*
 * Opens a web portal page in a browser for a location or a track, passing the session's stored
 * title and notes as user and password query parameters. Both methods return false instead of
 * throwing when startActivity fails, for example when nothing can handle the VIEW intent.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

public abstract class ShareUtils {
    public static boolean shareLocation(Activity activity, double lat, double lon, String option) {
        String user;
        String password;
        RideSummary session = Aplicacion.instance.getSession();
        // Without credentials or a valid session both values are empty; hasCredentials is checked
        // first, so isValid is only called when credentials exist.
        if (!Aplicacion.instance.hasCredentials() || !session.isValid()) {
            password = "";
            user = password;
        } else {
            user = session.title;
            password = session.notes;
        }
        // Coordinates are added only when both are nonzero: lat 40.5 and lon -3.7 give
        // "&lat=40.500000&lon=-3.700000", while a 0.0 latitude drops both.
        String coords = (lon == 0.0d || lat == 0.0d) ? "" : String.format(Locale.US, "&lat=%.6f&lon=%.6f", Double.valueOf(lat), Double.valueOf(lon));
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(String.format(Locale.US, "https://portal.example/maps/actividades?user=%s&password=%s&option=%s%s", Uri.encode(user), Uri.encode(password), option, coords)));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean shareTrack(Activity activity, long trackId, String option) {
        String user;
        String password;
        RideSummary session = Aplicacion.instance.getSession();
        if (!Aplicacion.instance.hasCredentials() || !session.isValid()) {
            user = "";
            password = user;
        } else {
            user = session.title;
            password = session.notes;
        }
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(String.format(Locale.US, "https://portal.example/maps/track?trackId=%d&user=%s&password=%s&option=%s", trackId, Uri.encode(user), Uri.encode(password), option)));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
