/*
 * Seeds preference defaults for one profile and for the app as a whole. initDirectories fills each
 * unset storage-folder key of a profile with the app storage directory joined to a fixed
 * subfolder, and leaves keys that already hold a value alone. setDefaultPreferences loads the
 * defaults declared in eleven preference XML resources into the app's default preferences.
 */
package unnamed;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class AppDirectoryDefaults {

    /**
     * Each presence check reads stored values, not the editor, so it never sees puts made earlier
     * on this editor. An empty string counts as set and is kept. Example: with dir_routes absent,
     * it becomes the storage dir followed by AppConstants.DIR_ROUTES.
     */
    public static void initDirectories(String perfilsufijo) {
        SharedPreferences prefss = ProfileUtils.getProfilePrefs(perfilsufijo);
        ProfileUtils.clearLastMapPrefs(prefss);
        SharedPreferences.Editor edit = prefss.edit();
        // The path is plain string concatenation, so any separator between the two parts must come
        // from the storage dir or from the constant.
        if (prefss.getString("dir_routes", null) == null) {
            edit.putString("dir_routes", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_ROUTES);
        }
        if (prefss.getString("dir_calibration", null) == null) {
            edit.putString("dir_calibration", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_CALIBRATION);
        }
        if (prefss.getString("dir_cursor", null) == null) {
            edit.putString("dir_cursor", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_CURSOR);
        }
        if (prefss.getString("dir_customwpts", null) == null) {
            edit.putString("dir_customwpts", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_CUSTOMWPTS);
        }
        if (prefss.getString("dir_caches", null) == null) {
            edit.putString("dir_caches", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_CACHES);
        }
        if (prefss.getString("dir_dem", null) == null) {
            edit.putString("dir_dem", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_DEM);
        }
        if (prefss.getString("dir_styles", null) == null) {
            edit.putString("dir_styles", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_STYLES);
        }
        if (prefss.getString("dir_over", null) == null) {
            edit.putString("dir_over", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_OVER);
        }
        if (prefss.getString("dir_fotos", null) == null) {
            edit.putString("dir_fotos", Aplicacion.instance.getStorageDir()
                    + AppConstants.DIR_FOTOS);
        }
        // apply() updates memory at once and writes to disk in the background, so a failed write
        // is not reported here.
        edit.apply();
    }


    /**
     * readAgain is true, so every XML is parsed on each call. setDefaultValues still writes only
     * keys with no value yet, so existing user choices survive.
     */
    public static void setDefaultPreferences() {
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_app, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_integration, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_maps, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_multitracking, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_sensors, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_sos, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_tracks, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_tts, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_ui, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_units, true);
        PreferenceManager.setDefaultValues(Aplicacion.instance, R.xml.preferences_wpts, true);
    }
}
