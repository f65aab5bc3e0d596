/*
 * Shows a dialog with one 0–100 slider per map type for adjusting stored alpha fractions. The
 * sliders edit a shared values array. When the dialog is dismissed, every entry is written back to
 * the profile and the map is refreshed.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;

public abstract class TweakDialogs {
    /**
     * Writes prefs[i] with values[i], so values needs at least prefs.length entries. apply()
     * writes asynchronously; the map controller re-reads the profile (its overlays reset) and the map
     * refreshes right after.
     */
    public static void saveAlphaTweaks(String[] prefs, float[] values, final MapController mapController, final ActivityMap2 activity, final DialogInterface dialog){
        SharedPreferences.Editor editor = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit();
        for(int i=0;i<prefs.length;i++)
            editor.putFloat(prefs[i], values[i]);
        editor.apply();
        mapController.applyPreferences(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName));
        activity.onAction(R.id.nav_twk_refresh, null);
    }
    /**
     * types, prefs, defaultVals and values are matched by index, so types must not be longer than
     * prefs, and defaultVals needs at least prefs.length entries.
     */
    public static void showAlphaTweakDialog(final ActivityMap2 activity, final MapController controller, final MapSource.MapType[] types, final String[] prefs, float[] defaultVals, boolean showValues) {
        final float[] values = new float[prefs.length];
        final SharedPreferences prefManager = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        for(int i=0;i<prefs.length;i++) {
            // Starts from the stored value for each preference, falling back to the matching
            // default.
            values[i] = prefManager.getFloat(prefs[i], defaultVals[i]);
        }
        WeakReference<ActivityMap2> weakRef = new WeakReference<ActivityMap2>(activity);
        final ViewGroup custom = (ViewGroup) View.inflate(activity, R.layout.vtm_tweaks, null);
        // Index of the current type, which is also its slot in values.
        int i=0;
        for(final MapSource.MapType type : types) {
            View botones_map_seekbar = View.inflate(activity, R.layout.botones_overlay2, null);
            custom.addView(botones_map_seekbar);
            TextView name = (TextView) botones_map_seekbar.findViewById(R.id.name);
            name.setVisibility(View.VISIBLE);
            name.setText(type.getDisplayName());

            SeekBar seekBar = (SeekBar) botones_map_seekbar.findViewById(R.id.slider);
            int color = activity.getResources().getColor(R.color.gray_r);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            final TextView tv = (TextView) botones_map_seekbar.findViewById(R.id.tv);
            // Stored fractions map to 0–100, rounded; for example, 0.35 shows as "35/100" and
            // 0.359 gives 36.
            seekBar.setProgress(Math.round(100 * values[i]));
            tv.setText(String.format(Aplicacion.fallbackLocale, "%d/100", Math.round(100 * values[i])));
            // A final copy of the index for the listener, since i keeps changing.
            final int position = i;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean touched) {
                    tv.setText(String.format(Aplicacion.fallbackLocale, "%d/100", progress));
                    // Converts back to a fraction as the slider moves; for example, progress 42
                    // stores 0.42.
                    values[position] = progress / 100f;
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });
            i++;
        }
        DialogFactory.Builder builder = new DialogFactory.Builder(activity)
                .setCustomView(custom)
                .setTitle(activity.getString(R.string.tweak_alpha));
        builder.setConfirmButtonRes(R.string.ok, null);
        // Saving is tied to dismissal, not to the OK button, so closing the dialog any way still
        // writes the values.
        builder.setOnDismissListener(d ->saveAlphaTweaks(prefs, values, controller, activity, d));
        builder.create().show();
    }
}
