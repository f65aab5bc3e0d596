/*
 * Offers a list of map download sources: the first entry opens the in-app download screen, and any
 * other entry opens the URL at the same index in a viewer.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obdera.oruxmaps.actividades.ActivityMapsforgeDown;
import com.obdera.oruxmapsIGN.R;

public abstract class MapsforgeDialogs {
    public static void openMapDownload(Activity activity, final DialogInterface dialog, int id) {
        Intent i;
        // id is the chosen list index, so the URL array must line up with the list entries; its
        // first URL is never read.
        if (id == 0) i = new Intent(activity, ActivityMapsforgeDown.class);
        else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(activity.getResources().getStringArray(R.array.entries_list_mfd_url)[id]));
        }
        // If no activity can handle the intent, the exception is caught and nothing happens.
        try {
            activity.startActivity(i);
        } catch (Exception ignored) {
        }
    }
    public static void showMapDownloadList(final Activity activity){
        new ListDialogBuilder().show(activity,(d,w)-> openMapDownload(activity,d,w),R.array.entries_list_mfd,activity.getString(R.string.add_maps2));
    }
}
