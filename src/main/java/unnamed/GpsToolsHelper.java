/*
 * Launches an external GPS tool: GPS Status, or a radar view of the current waypoint during
 * navigation, or GPSTest, and opens the store page when the tool is missing. showGpsToolDialog
 * reads the remembered choice "_gps_t" from the profile preferences, where "1" means GPS Status
 * and "2" means GPSTest. Otherwise it asks with a dialog whose checkbox stores the choice, but
 * only after the chosen tool actually launched.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public abstract class GpsToolsHelper {

    /**
     * Stores "1" only when openGpsStatus started the app and the box is ticked, so a failed launch
     * is never remembered.
     */
    public static void saveGpsStatusChoice(final CheckBox cb, DialogInterface dialogInterface, int which) {
        if (!openGpsStatus()) return;
        if (cb.isChecked()) {
            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("_gps_t", "1").apply();
        }
    }

    public static void saveGpsTestChoice(final CheckBox cb, DialogInterface dialogInterface, int which) {
        if (!openGpsTest()) return;
        if (cb.isChecked()) {
            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("_gps_t", "2").apply();
        }
    }

    public static boolean openGpsStatus() {
        Intent intent = new Intent("com.eclipsim.gpsstatus.VIEW");
        // During route or waypoint navigation with a current waypoint, the radar action is used
        // instead, carrying the waypoint's coordinates as floats and its name.
        if (Aplicacion.instance.settings.routeActive || Aplicacion.instance.settings.navigatingWaypoints) {
            Waypoint waypoint;

            if ((waypoint = RouteTracker.getInstance().getCurrentWpt()) != null) {
                intent = new Intent("com.google.android.radar.SHOW_RADAR");
                intent.putExtra("latitude", (float) waypoint.latitude);
                intent.putExtra("longitude", (float) waypoint.longitude);
                intent.putExtra("name", waypoint.getName());
            }
        }

        PackageManager pm = Aplicacion.instance.getPackageManager();
        // Only resolved activities whose class name contains "eclipsim" are started, each through
        // an explicit component with the action cleared; every match is started.
        List<ResolveInfo> myAppList = pm.queryIntentActivities(intent, 0);

        boolean exist = false;
        try {
            for (ResolveInfo ri : myAppList) {
                if (ri.activityInfo != null && ri.activityInfo.name != null) {
                    if (ri.activityInfo.name.contains("eclipsim")) {
                        intent.setAction(null);
                        intent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Aplicacion.instance.startActivity(intent);
                        exist = true;
                    }
                }
            }
        } catch (Exception e) {

        }

        // When nothing matched, a toast is shown and the store page is opened; the method still
        // returns false.
        if (!exist) {
            Aplicacion.instance.showToastResourceOnMain(R.string.install_gpsstatus, Toast.LENGTH_LONG, 2);
            try {
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.eclipsim.gpsstatus2"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Aplicacion.instance.startActivity(intent);
            } catch (Exception e) {

            }
        }
        return exist;
    }

    public static boolean openGpsTest() {
        return GpsToolsHelper.openOrInstallApp(Aplicacion.instance, "com.android.gpstest");
    }

    public static void showGpsToolDialog(MiSherlockFragmentActivity activity) {
        String cl = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("_gps_t", "0");
        if ("1".equals(cl)) {
            GpsToolsHelper.openGpsStatus();
        } else if ("2".equals(cl)) {
            GpsToolsHelper.openGpsTest();
        } else {

            View oneview = View.inflate(activity, R.layout.one_use, null);
            final CheckBox cb = oneview.findViewById(R.id.cb);
            TextView tv = oneview.findViewById(R.id.tv);
            tv.setText(R.string.gps_tool);
            // Confirm opens GPS Status and cancel opens GPSTest; the dialog cannot be dismissed,
            // so one of the two must be chosen.
            DialogFactory.Builder builder = new DialogFactory.Builder(activity).setCustomView(oneview)
                    .setConfirmButton("GPS Status", (d, z) -> saveGpsStatusChoice(cb, d, z))
                    .setCancelButton("GPSTest", (d, z) -> saveGpsTestChoice(cb, d, z));


            DialogFactory dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Uses the package's launch intent when it is installed, otherwise a market URI. Returns true
     * only when the installed app was started; opening the store or a failed start returns false.
     */
    public static boolean openOrInstallApp(Context context, String appPackage) {
        boolean result = false;
        boolean installed = false;
        Intent nfcIntentCat = context.getPackageManager().getLaunchIntentForPackage(appPackage);
        if (nfcIntentCat == null) {
            nfcIntentCat = new Intent(Intent.ACTION_VIEW);
            String ref = "market://details?id=" + appPackage;
            Uri uri = Uri.parse(ref);
            nfcIntentCat.setData(uri);
        } else {
            installed = true;
        }
        // NEW_TASK is needed when the context is not an activity, as with the application object
        // passed by openGpsTest.
        nfcIntentCat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(nfcIntentCat);
            result = installed;
        } catch (Exception ignored) {

        }
        return result;
    }
}
