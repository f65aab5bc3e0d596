/*
 * Holds one graph's display options (which series to show, plus an interval) and stores them in
 * per-profile SharedPreferences under keys suffixed with the graph index. The constructor loads
 * the current profile's values, and saveTo writes them back. loadFrom and saveTo use the same key
 * names, so a round trip needs the same profile and index on both sides.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

public class GraphSettings {
    public boolean distanceTime;
    public boolean altitude = true;
    public boolean velocity;
    public boolean velocity2;
    public boolean bpm;
    public boolean cadence;
    public boolean temperature;
    public boolean water;
    public boolean network;
    public boolean inclination;
    public boolean trackRoute = true;
    public double interval = 250;
    public final int index;
    public final int noIndex = -1;

    public GraphSettings(int index) {
        // loadFrom overwrites every setting field, so its defaults win over the field
        // initializers: with nothing stored, distanceTime becomes true even though the field
        // starts false. index is assigned after loading and does not affect it, because loadFrom
        // takes the index as an argument.
        loadFrom(Aplicacion.instance.settings.profileName, this, index);
        this.index = index;
    }

    public static void saveTo(String profile, GraphSettings graphSettings, int index) {
        SharedPreferences.Editor ed = ProfileUtils.getProfileEditor(profile);
        // Each key is a prefix plus the index; for example, index 2 gives "gr_alt2".
        ed.putBoolean("gr_alt" + index, graphSettings.altitude);
        ed.putBoolean("gr_bpm" + index, graphSettings.bpm);
        ed.putBoolean("gr_cad" + index, graphSettings.cadence);
        ed.putBoolean("gr_tem" + index, graphSettings.temperature);
        ed.putBoolean("gr_velo2" + index, graphSettings.velocity2);
        ed.putBoolean("gr_wat" + index, graphSettings.water);
        ed.putBoolean("gr_net" + index, graphSettings.network);
        ed.putBoolean("gr_distTime" + index, graphSettings.distanceTime);
        ed.putBoolean("gr_incl" + index, graphSettings.inclination);
        ed.putBoolean("gr_trackRuta" + index, graphSettings.trackRoute);
        ed.putBoolean("gr_velo" + index, graphSettings.velocity);
        // interval is narrowed to float for storage, so it reads back with float precision.
        ed.putFloat("gr_int" + index, (float) graphSettings.interval);
        // apply writes asynchronously and reports no failure.
        ed.apply();
    }


    public static void loadFrom(String profile, GraphSettings graphSettings, int index) {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(profile);

        graphSettings.altitude = prefs.getBoolean("gr_alt" + index, true);
        graphSettings.bpm = prefs.getBoolean("gr_bpm" + index, false);
        graphSettings.cadence = prefs.getBoolean("gr_cad" + index, false);
        graphSettings.temperature = prefs.getBoolean("gr_tem" + index, false);
        graphSettings.velocity2 = prefs.getBoolean("gr_velo2" + index, false);
        graphSettings.water = prefs.getBoolean("gr_wat" + index, false);
        graphSettings.network = prefs.getBoolean("gr_net" + index, false);
        graphSettings.distanceTime = prefs.getBoolean("gr_distTime" + index, true);
        graphSettings.inclination = prefs.getBoolean("gr_incl" + index, false);
        graphSettings.trackRoute = prefs.getBoolean("gr_trackRuta" + index, true);
        graphSettings.velocity = prefs.getBoolean("gr_velo" + index, false);
        graphSettings.interval = prefs.getFloat("gr_int" + index, 250f);
    }


}
