package unnamed;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.actividades.ActivityTracks;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filter of the track list: asks for a text and keeps in the visible list the tracks of the full
 * list whose name or description contain it (an empty text shows them all), then runs refresh.
 */
public abstract class MergeDialogs {

    public static void showMergeDialog(Activity activity, ArrayList<ActivityTracks.TrackItem> all, ArrayList<ActivityTracks.TrackItem> visible, Runnable refresh, boolean rootFolder) {
        EditText text = new EditText(activity);
        text.setSingleLine();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.filter_tracks)
                .setView(text)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    filter(all, visible, text.getText().toString());
                    refresh.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void filter(ArrayList<ActivityTracks.TrackItem> all, ArrayList<ActivityTracks.TrackItem> visible, String text) {
        String t = text.trim().toLowerCase(Locale.getDefault());
        visible.clear();
        for (ActivityTracks.TrackItem item : all) {
            String name = item.track.getName() != null ? item.track.getName().toLowerCase(Locale.getDefault()) : "";
            String desc = item.track.getDescription() != null ? item.track.getDescription().toLowerCase(Locale.getDefault()) : "";
            if (t.isEmpty() || name.contains(t) || desc.contains(t)) visible.add(item);
        }
    }
}
