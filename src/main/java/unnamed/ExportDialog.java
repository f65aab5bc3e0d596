package unnamed;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmapsIGN.R;

/**
 * Asks for a track export format and whether the segments are joined into one track. The
 * positions are the format codes of the exporters: 0 GPX, 1 KML, 2 KMZ, 3 FIT, 4 TCX, 5 FIT
 * (compressed), 6 GeoJSON.
 */
public abstract class ExportDialog {

    public static final String[] FORMATS = {"GPX", "KML", "KMZ", "FIT", "TCX", "FIT (compressed)", "GeoJSON"};

    public interface Listener {
        void onFormatChosen(int format, boolean joinSegments);
    }

    public static void show(Activity activity, Listener listener) {
        CheckBox join = new CheckBox(activity);
        join.setText(R.string.join_segs);
        LinearLayout box = new LinearLayout(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, 0, pad, 0);
        box.addView(join);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.options)
                .setItems(FORMATS, (d, which) -> listener.onFormatChosen(which, join.isChecked()))
                .setView(box)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
