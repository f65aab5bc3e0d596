package unnamed;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

/**
 * The routing app routes only inside the 5x5 degree segment files it has downloaded. When it
 * reports a missing one, the user is told which file covers the point and offered the routing
 * app, where segments are downloaded (or its installation when it is missing).
 */
public abstract class BRouterSegments {

    /** Name of the segment file holding a point, e.g. "W5_N40.rd5" for 41.2, -3.7. */
    public static String segmentName(double lat, double lon) {
        int lon5 = (int) Math.floor(lon / 5.0) * 5;
        int lat5 = (int) Math.floor(lat / 5.0) * 5;
        return String.format(Locale.US, "%s%d_%s%d.rd5", lon5 < 0 ? "W" : "E", Math.abs(lon5), lat5 < 0 ? "S" : "N", Math.abs(lat5));
    }

    public static void offerDownload(Activity activity, double lat, double lon) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.segments)
                .setMessage(activity.getString(R.string.brouter_segment_missing, segmentName(lat, lon)))
                .setPositiveButton(R.string.ok, (d, w) -> openRoutingApp(activity))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void openRoutingApp(Activity activity) {
        Intent launch = RoutePlannerActivityFragment.getLaunchIntent();
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            RoutePlannerActivityFragment.showInstallBrouterDialog(activity);
        }
    }
}
