package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.obdera.oruxmaps.actividades.ActivityDatumManager;
import com.obdera.oruxmapsIGN.R;

/**
 * After the map database was rebuilt: names the datums that maps use and the app does not know,
 * and offers to add them in the datum manager or to rebuild the database again.
 */
public abstract class MapDbReportDialogs {

    public static void show(Activity activity, MapDbResult.Errors report, Runnable rebuild) {
        if (activity == null || activity.isFinishing()) return;
        final StringBuilder sb = new StringBuilder(activity.getString(R.string.error_maps2));
        sb.append("\n\n");
        for (String datum : report.datums) {
            sb.append(datum).append('\n');
        }
        new AlertBuilder(activity, 3)
                .setTitle(activity.getString(R.string.problems_maps))
                .setMessage(sb.toString())
                .showCancelButton(true)
                .setConfirmButton(activity.getString(R.string.datum_mng), d -> {
                    d.dismiss();
                    activity.startActivity(new Intent(activity, ActivityDatumManager.class));
                })
                .setCancelButton(activity.getString(R.string.rebuild_map_db), d -> {
                    d.dismiss();
                    rebuild.run();
                })
                .show();
    }
}
