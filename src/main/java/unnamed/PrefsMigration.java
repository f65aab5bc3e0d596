/*
 * Copies settings once from the profile preferences store into the main preferences store, guarded
 * by the "_mig_ya" flag. migratePreferences returns at once if the main store already has the
 * flag. Otherwise it reads each key from the profile store with a fallback default, writes it into
 * a single editor on the main store together with the flag, and applies that edit. Because the
 * flag and the copied values go into the same edit, any later call after apply() sees the flag and
 * skips the copy.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class PrefsMigration {

	static public void migratePreferences() {
		SharedPreferences oldPref = ProfileUtils.getMainPreferences();
		// The flag is only checked in the main store, so removing it there would rerun the copy
		// and overwrite the main store's values with the profile store's.
		if (oldPref.getBoolean("_mig_ya", false)){
			return;
		}
		SharedPreferences mgmtPref = ProfileUtils.getProfilePrefs(null);
		//copy important data
		SharedPreferences.Editor editor = oldPref.edit();
		editor.putBoolean("_mig_ya", true);
		editor.putString("_lt_us", mgmtPref.getString("_lt_us", null));
		// The two default folder values come from WptFolders rather than from the profile store,
		// and differ only in the suffix argument.
		editor.putString("def_folder",  WptFolders.getDefaultFolder(""));
		editor.putString("def_folder_w", WptFolders.getDefaultFolder("_w"));
		editor.putString("dir_gpx_o", mgmtPref.getString("dir_gpx_o", Aplicacion.instance.settings.gpxDirO));
		editor.putString("dir_gpx", mgmtPref.getString("dir_gpx", Aplicacion.instance.settings.gpxDir));
		//maps
		editor.putString("__incorporados", mgmtPref.getString("__incorporados",""));
		editor.putString("__wmsincorporados", mgmtPref.getString("__wmsincorporados",""));
		// Keys with a null fallback get null when the profile store lacks them, and
		// SharedPreferences.Editor treats putString with null as removing the key.
		editor.putString("__onlinedeleted", mgmtPref.getString("__onlinedeleted",null));
		editor.putString("wms__onlinedeleted", mgmtPref.getString("wms__onlinedeleted",null));
		editor.putString("wpt_folders", mgmtPref.getString("wpt_folders","---"));
		editor.putString("admin_pass", mgmtPref.getString("admin_pass","1234"));
		editor.putBoolean("__lt_conf_down", mgmtPref.getBoolean("__lt_conf_down",false));
		editor.putString("_lt_us", mgmtPref.getString("_lt_us",null));
		editor.putInt("wpt_creation_mode", mgmtPref.getInt("wpt_creation_mode",R.id.Rb_coord_degrees));
		editor.putFloat("elapsed_dist", mgmtPref.getFloat("elapsed_dist",1));
		editor.putBoolean("vol_voice", mgmtPref.getBoolean("vol_voice",false));
		editor.putBoolean("rbalt", mgmtPref.getBoolean("rbalt",true));
		editor.putBoolean("rbhea", mgmtPref.getBoolean("rbhea",false));
		editor.putBoolean("rbinc", mgmtPref.getBoolean("rbinc",false));
		editor.putBoolean("rbvel", mgmtPref.getBoolean("rbvel",false));
		editor.putBoolean("rbcad", mgmtPref.getBoolean("rbcad",false));
		editor.putBoolean("rbtem", mgmtPref.getBoolean("rbtem",false));
		editor.putBoolean("rbvel2", mgmtPref.getBoolean("rbvel2",false));
		editor.putBoolean("rbwat", mgmtPref.getBoolean("rbwat",false));
		editor.putBoolean("rb_t", mgmtPref.getBoolean("rb_t",false));
		editor.putInt("_tkssortmode", mgmtPref.getInt("_tkssortmode",1));
		editor.putBoolean("is_drv_log", mgmtPref.getBoolean("is_drv_log",false));
		// last map
		editor.putString("ultimoMapaOnlineNombre", mgmtPref
				.getString("ultimoMapaOnlineNombre",
						LastMapState.defaultMapName));
		// Each last-map key falls back to a fixed default when absent, so after migration the main
		// store holds an explicit value for every one of them.
		editor.putInt("ultimoMapaOnline_lat",
				mgmtPref.getInt("ultimoMapaOnline_lat", 422849200));
		editor.putInt("ultimoMapaOnline_lon",
				mgmtPref.getInt("ultimoMapaOnline_lon", -81472200));
		editor.putInt("ultimoMapaOnline_zoom",
				mgmtPref.getInt("ultimoMapaOnline_zoom", 8));
		editor.putFloat("ultimoMapaOnlineDigital_zoom",
				mgmtPref.getFloat("ultimoMapaOnlineDigital_zoom", 1));

		editor.putString("ultimoMapaOfflineNombre", mgmtPref
				.getString("ultimoMapaOfflineNombre", "world"));
		editor.putInt("ultimoMapaOffline_lat",
				mgmtPref.getInt("ultimoMapaOffline_lat", 422849200));
		editor.putInt("ultimoMapaOffline_lon",
				mgmtPref.getInt("ultimoMapaOffline_lon", -81472200));
		editor.putInt("ultimoMapaOffline_zoom",
				mgmtPref.getInt("ultimoMapaOffline_zoom", 8));
		editor.putFloat("ultimoMapaOfflineDigital_zoom",
				mgmtPref.getFloat("ultimoMapaOfflineDigital_zoom", 1));
		editor.putBoolean("ultimoMapaEsOnline", mgmtPref
				.getBoolean("ultimoMapaEsOnline", true));
		editor.apply();
	}
}
