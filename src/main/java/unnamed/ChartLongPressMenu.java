package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * Opened by a long press on a chart: a list of the series the chart can show (and whether it plots
 * the recorded track or the followed route, and against distance or time). On OK the edited
 * GraphSettings of that chart go to the listener, which stores and applies them.
 */
public class ChartLongPressMenu {

    public interface ChartSettingsListener {
        void onSettingsChanged(GraphSettings settings);
    }

    public final GraphSettings settings;
    public final ChartSettingsListener listener;
    /**
     * The caller's include-old choice at the time of the press; this menu does not change it.
     */
    public final boolean includeOld;

    /**
     * index: 1 for the track chart, 2 for the other one; each keeps its own settings.
     */
    public ChartLongPressMenu(Activity activity, int index, ChartSettingsListener listener, boolean includeOld) {
        this.settings = new GraphSettings(index);
        this.listener = listener;
        this.includeOld = includeOld;
        final boolean[] checked = {settings.altitude, settings.velocity, settings.velocity2, settings.bpm, settings.cadence,
                settings.temperature, settings.water, settings.network, settings.inclination, settings.trackRoute, settings.distanceTime};
        String[] labels = {activity.getString(R.string.pref_dash_alti), activity.getString(R.string.dc_velocidad),
                activity.getString(R.string.dc_velocidadvertical), activity.getString(R.string.graph_heart),
                activity.getString(R.string.graph_cad), activity.getString(R.string.dc_temp), activity.getString(R.string.graph_wat),
                activity.getString(R.string.graph_net), activity.getString(R.string.dc_pendiente), activity.getString(R.string.to_track),
                activity.getString(R.string.dist)};
        new AlertDialog.Builder(activity, Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> apply(checked))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public final void apply(boolean[] checked) {
        settings.altitude = checked[0];
        settings.velocity = checked[1];
        settings.velocity2 = checked[2];
        settings.bpm = checked[3];
        settings.cadence = checked[4];
        settings.temperature = checked[5];
        settings.water = checked[6];
        settings.network = checked[7];
        settings.inclination = checked[8];
        settings.trackRoute = checked[9];
        settings.distanceTime = checked[10];
        listener.onSettingsChanged(settings);
    }
}
