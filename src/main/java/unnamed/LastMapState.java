/*
 * Saves and restores the last map view per profile, keeping separate name, zoom, position and
 * digital zoom for the online and offline maps. It also stores which of the two was used last and
 * an optional pen map. Storage is the default preferences when the profile string is empty,
 * otherwise the file "MAPS_PREFS" plus the profile. save updates the fields and the stored values
 * together, and load fills the fields, falling back to defaults for absent keys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class LastMapState {
    /**
     * Static and set on the first load, then shared by every instance for the life of the process.
     */
    public static String defaultMapName;
    public String onlineMapName;
    public String offlineMapName;
    public int onlineZoom;
    public int offlineZoom;
    public int onlineLat;
    public int onlineLon;
    public int offlineLat;
    public int offlineLon;
    public float onlineDigitalZoom;
    public float offlineDigitalZoom;
    public boolean lastWasOnline;


    public MapSource loadPenMap(String profile) {
        SharedPreferences prefMap = profile.isEmpty() ? ProfileUtils.getDefaultPrefs() : Aplicacion.instance.getSharedPreferences("MAPS_PREFS" + profile, Context.MODE_PRIVATE);
        String penMapName = prefMap.getString("penMapNam",null);
        if(penMapName == null) return null;
        boolean isPenMapOnline = prefMap.getBoolean("penMapOn", false);
        // Both branches call the same findMap, so the stored penMapOn flag does not change the
        // lookup.
        return isPenMapOnline ? Aplicacion.instance.logger.findMap(penMapName) : Aplicacion.instance.logger.findMap(penMapName);
    }
    public void save(MapSource map, MapSource pen, Location loc, int zoom, float digitalZoom, String profile) {
        SharedPreferences.Editor profEdit = profile.isEmpty() ? ProfileUtils.getDefaultEditor() : Aplicacion.instance.getSharedPreferences("MAPS_PREFS" + profile, Context.MODE_PRIVATE).edit();
        // The type decides which group of keys is written; the other group keeps its previously
        // stored values.
        lastWasOnline = map instanceof OnlineMapSource;
            if(lastWasOnline) {
                profEdit.putString("ultimoMapaOnlineNombre", onlineMapName = map .getCode());
                profEdit.putInt("ultimoMapaOnline_zoom", onlineZoom = zoom);
                // Positions are stored as degrees times 1E7, truncated to int: 40.5 becomes
                // 405000000. Values up to 180 degrees fit below the int limit.
                profEdit.putInt("ultimoMapaOnline_lat", onlineLat = (int)(loc.getLatitude()*1E7));
                profEdit.putInt("ultimoMapaOnline_lon", onlineLon = (int)(loc.getLongitude()*1E7));
                profEdit.putFloat("ultimoMapaOnlineDigital_zoom", onlineDigitalZoom = digitalZoom);
            }else {
                profEdit.putString("ultimoMapaOfflineNombre", offlineMapName = map.getCode());
                profEdit.putInt("ultimoMapaOffline_zoom", offlineZoom = zoom);
                profEdit.putInt("ultimoMapaOffline_lat", offlineLat = (int)(loc.getLatitude()*1E7));
                profEdit.putInt("ultimoMapaOffline_lon", offlineLon = (int)(loc.getLongitude()*1E7));
                profEdit.putFloat("ultimoMapaOfflineDigital_zoom", offlineDigitalZoom = digitalZoom);
            }
        profEdit.putBoolean("ultimoMapaEsOnline", lastWasOnline);
        // A null pen writes nothing, so the previously stored pen map stays and loadPenMap still
        // returns it.
        if(pen!=null){
            boolean isPenMapOnline = pen instanceof OnlineMapSource;
            profEdit.putBoolean("penMapOn", isPenMapOnline);
            profEdit.putString("penMapNam", pen.getCode());
        }
        // apply commits the edits asynchronously; saveLastPosition then lets the map record the
        // same location and zoom.
        profEdit.apply();
        map.saveLastPosition(loc, zoom);

    }
    public void load(String profile){
        if(LastMapState.defaultMapName == null) {
            // && binds tighter than ||, so forceGoogle alone selects the localized street-map
            // name; otherwise allowGoogle and play-services availability are both needed, or the
            // fixed name is used.
            LastMapState.defaultMapName = (BuildFlags.forceGoogle || BuildFlags.allowGoogle && Aplicacion.instance.isPlayServicesAvailable()) ? Aplicacion.instance.getString(R.string.google, new Object[]{Aplicacion.instance.getString(R.string.streets)}) :
                    "OpenStreetMap Mapnik";
        }
        // Mode 0 is MODE_PRIVATE, the same as in the other two methods.
        final SharedPreferences prefs = profile.isEmpty() ? ProfileUtils.getDefaultPrefs() : Aplicacion.instance.getSharedPreferences("MAPS_PREFS" + profile, 0);

        onlineMapName = prefs.getString("ultimoMapaOnlineNombre", LastMapState.defaultMapName);
        onlineLat = prefs.getInt("ultimoMapaOnline_lat",422849200);
        onlineLon = prefs.getInt("ultimoMapaOnline_lon",-81472200);
        onlineZoom = prefs.getInt("ultimoMapaOnline_zoom", 8);
        onlineDigitalZoom = prefs.getFloat("ultimoMapaOnlineDigital_zoom", 1f);

        offlineMapName = prefs.getString("ultimoMapaOfflineNombre", "world");
        offlineLat = prefs.getInt("ultimoMapaOffline_lat",422849200);
        offlineLon = prefs.getInt("ultimoMapaOffline_lon",-81472200);
        offlineZoom = prefs.getInt("ultimoMapaOffline_zoom", 8);
        offlineDigitalZoom = prefs.getFloat("ultimoMapaOfflineDigital_zoom", 1f);

        // Defaults to online when nothing was saved yet, alongside zoom 8 and digital zoom 1 for
        // both groups.
        lastWasOnline = prefs.getBoolean("ultimoMapaEsOnline", true);

    }

}
