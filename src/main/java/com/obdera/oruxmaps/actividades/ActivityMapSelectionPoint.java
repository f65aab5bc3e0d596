/*
 * Opens a map in a window sized to a share of the screen and lets the user place a single
 * waypoint, returning its latitude and longitude as the result. The map shown comes from state
 * saved under the key "ACT_SEL", which onPause writes back so the next opening restores the same
 * map, position and zoom. The waypoint is placed either at the map's current location or at a
 * recent GPS fix. In both cases applyLocation updates the point and reloads the overlay that draws
 * the track's waypoints. While the activity is resumed it listens for GPS_UPDATE events to refresh
 * the map, and it starts tracking itself only when GPS is not already active in the settings.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Date;

import unnamed.EventType;
import unnamed.GeoPhoto;
import unnamed.GpsTracker;
import unnamed.LastMapState;
import unnamed.MapSource;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.SingleTrackOverlay;
import unnamed.Waypoint;

public class ActivityMapSelectionPoint extends MiSherlockFragmentActivity implements TouchMapController.ViewListener{
    public View mapView,mapViewOld;
    public TouchMapController mapController;
    public Track track;
    /**
     * Draws the waypoints of the current track. onCreate registers it with the map controller
     * before any track is set.
     */
    public final SingleTrackOverlay overlay = new SingleTrackOverlay();
    /**
     * The waypoint being positioned. It is null until applyLocation creates one or onCreate picks
     * an existing waypoint of the passed track.
     */
    public Waypoint point;
    /**
     * Waypoint type and name from the intent, used in the title and when applyLocation creates a
     * new waypoint.
     */
    public int type = 1;
    public String name = "";
    /**
     * Set only when this activity started tracking, so onPause stops only the tracking it began.
     */
    public boolean gpsStarted;
    public final LastMapState mapState = new LastMapState();
    public final ResultListener trackListener = p -> onGpsUpdate(p);

    @Override
    public void onPan(float distX, float distY) {
    }
    @Override
    public boolean onFling(float velX, float velY) {
        return false;
    }
    @Override
    public boolean onPinch(float pinchCenterX, float pinchCenterY) {
        return false;
    }

    private MapSource getSelectionMap() {
        return resolveMap("ACT_SEL");
    }

    /**
     * Reloads the saved state and tries the online map name, falling back to the first known map.
     * It returns null when no maps exist.
     */
    private MapSource findMapOrFirst(String extraKey){
        mapState.load(extraKey);
        MapSource mapSource;
        mapSource = aplicacion.logger.findMap(mapState.onlineMapName);
        if (mapSource == null) {
            ArrayList<MapSource> list = aplicacion.logger.getAllMaps();
            if (!list.isEmpty()) mapSource = list.get(0);
        }
        return mapSource;
    }
    /**
     * Picks the map named for the kind, online or offline, that was shown last. A missing offline
     * map falls back to the online name and then to the first map. The result can still be null
     * when no maps are known.
     */
    private MapSource resolveMap(String extraKey) {
        mapState.load(extraKey);
        MapSource mapSelected;
        if(mapState.lastWasOnline){
            mapSelected = aplicacion.logger.findMap(mapState.onlineMapName);
            if (mapSelected==null) {
                ArrayList<MapSource> list = aplicacion.logger.getAllMaps();
                if (!list.isEmpty()) mapSelected = list.get(0);
            }
        } else{
            mapSelected = aplicacion.logger.findMap(mapState.offlineMapName);
            if (mapSelected==null) mapSelected = findMapOrFirst(extraKey);
        }
        return mapSelected;
    }

    private void onGpsUpdate(EventType event) {
        if(mapController!=null) mapController.refresh();
    }

    /**
     * With no map shown yet, the selected map's own last position and zoom are used. Otherwise the
     * current view is kept on the new map. Centring is posted to the main thread to run after the
     * switch.
     */
    private void showSelectedMap() {
        MapSource mapSelected = getSelectionMap();
        if (mapSelected!=null) {
            MapSource mapCurrent = mapController.getProvider();
            Location locationCurrent = new Location("");
            int lastZoom = mapSelected.loadLastPosition(locationCurrent);
            // keep the current view when a map is already shown
            Location location = mapCurrent != null ? mapController.getLocation() : locationCurrent;
            int mapZoom = mapCurrent == null ? lastZoom : mapController.getZoomLevel();
            mapController.switchMap(mapSelected, mapZoom, 1.0F, false, false, location, false);
            mapController.refresh();
            final Location finalLoc = location;
            aplicacion.postToMainThread(() -> moveMapTo(finalLoc));
        } else {
            // With no map available, both map views are hidden rather than left showing empty.
            mapView.setVisibility( View.INVISIBLE);
            mapViewOld.setVisibility( View.INVISIBLE);
        }
    }
    private void openMapSelector(){
        // Nothing to switch from while no map is loaded.
        if(!mapController.hasMap()) return;
        Intent intent = new Intent(this, ActivityMapSelector3.class);
        startActivityForResult(intent,3);
    }
    /**
     * Must run after a map is set, because loading the overlay items reads the controller's
     * provider and zoom.
     */
    private void setTrack(Track track) {
        this.track = track;
        overlay.setTrackLayer(track, true, true, true);
        overlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
    }
    public void close(View v){
        setResult(RESULT_CANCELED);
        finish();
    }
    public void exit(View v){
        // Without a placed point, the result is cancelled just as in close.
        if(point!=null){
            Intent i = new Intent();
            i.putExtra("lat",point.latitude);
            i.putExtra("lon",point.longitude);
            setResult(RESULT_OK, i);
            finish();
        }else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    /**
     * Requires setTrack to have run, since a new point is added to the track field. Later calls
     * only move the existing point.
     */
    public final void applyLocation(Location loc){
        if (point==null) {
            GeoPhoto newPoint = new GeoPhoto(null,0,0,0,0,0,new Date(0),type,name,"");
            point = newPoint;
            track.addWaypoint(newPoint,true);
        }
        point.latitude=loc.getLatitude();
        point.longitude=loc.getLongitude();
        overlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches openMapSelector, and only result code 99 with a "mapaName" extra
        // switches the map.
        if(requestCode == 3 && data!=null && resultCode == 99){
            String mapaName = data.getStringExtra("mapaName");
            if (mapaName != null) {
                Location loc = mapController.getLocation();
                MapSource newMap = aplicacion.logger.findMap(mapaName);
                if(newMap!=null){
                    // The new map opens at the current location with a zoom of half its tiles
                    // array length, e.g. 18 entries give 9.
                    mapController.switchMap(newMap, newMap.tiles.length / 2, 1.0F, false, false, loc, false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Aplicacion.instance.settings.dialogTheme);
        setContentView(R.layout.dialog_sel_point_map);
        setTitle(null);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mapView = findViewById(R.id.mapaview);
        mapViewOld = findViewById(R.id.mapaview_old);
        TextView tvTitle = findViewById(R.id.tv_title);
        View main = findViewById(R.id.main);
        // The window takes 80% of the screen width and 70% of its height, e.g. 1080×1920 pixels
        // gives 864×1344.
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.7f);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) main.getLayoutParams();
        layoutParams.height=h;
        layoutParams.width=w;
        main.setLayoutParams(layoutParams);
        mapController = new TouchMapController((MapViewContract) mapView, (MapViewContract) mapViewOld, (ViewGroup) findViewById(R.id.mapViewHolder));
        mapController.showItem(overlay);
        overlay.setDrawing(true);
        // Runs before the track is set, so setTrack can load the overlay for the map now shown.
        showSelectedMap();
        Intent iin = getIntent();
        type = iin.getIntExtra("type", 1);
        name = iin.getStringExtra("name");
        tvTitle.setText(getString(R.string.select_point_position, name));
        // The track is handed over through the application and removed there, so it is taken only
        // once.
        Track track = (Track) aplicacion.removeExtra("track_to_show");
        if (track != null) {
            // A valid index selects an existing waypoint to reposition. An index out of range,
            // including the default -1, leaves point null so a new waypoint is created on the
            // first placement.
            int poiSeleccionado = iin.getIntExtra("poi_selected", -1);
            if (poiSeleccionado >= 0 && poiSeleccionado < track.getWaypoints().size()) {
                point = track.getWaypoints().get(poiSeleccionado);
            }
            setTrack(track);
        } else {
            setTrack(new Track());
        }
    }
    @Override
    public void onDestroy() {
        if(mapController!=null) mapController.destroy();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        if (gpsStarted) {
            TrackLogger.getInstance().stopRecording(0, null, false);
            gpsStarted = false;
        }
        if (mapController!=null && mapController.getProvider()!=null) {
            // Saving under "ACT_SEL" is what getSelectionMap reads when the activity opens again.
            mapState.save(mapController.getProvider(),null,mapController.getLocation(),mapController.getZoomLevel(),1.0F,"ACT_SEL");
        }
        // Unregistering here pairs with the registration in onResume, so GPS updates reach this
        // activity only while it is resumed.
        Aplicacion.instance.eventBus.unregister(EventType.GPS_UPDATE, trackListener);
        if(mapController!=null) mapController.pauseView();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (!aplicacion.settings.gpsActive) {
            // Tracking is started here only when GPS is not already active, and gpsStarted records
            // it for onPause.
            TrackLogger.getInstance().beginTracking(false, 3);
            gpsStarted = true;
        }
        Aplicacion.instance.eventBus.register(EventType.GPS_UPDATE, trackListener);
        if(mapController!=null) mapController.resumeView();
    }
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if(mapController!=null) mapController.saveState(outstate);
    }
    @Override
    public void onStart() {
        super.onStart();
        if(mapController!=null) mapController.startView();
    }
    @Override
    public void onStop() {
        super.onStop();
        if(mapController!=null) mapController.stopView();
    }
    @Override
    public void onTrimMemory(int level) {
        // The map view's resources are released only when the whole UI is hidden, not at other
        // trim levels.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mapController.releaseView();
        }
        super.onTrimMemory(level);
    }
    public void openNewMap(View arg0) {
        openMapSelector();
    }
    public final void moveMapTo (Location loc) {
        mapController.centerAt(loc.getLatitude(), loc.getLongitude());
    }
    /**
     * Places the point at the map's current location, as returned by the controller.
     */
    public void select(View v) {applyLocation(mapController.getLocation());}
    public void selectGPS(View v) {
        Location loc = GpsTracker.getInstance().getBestLastLocation(false);
        // A fix is accepted only if it is at most 10 seconds old: 10,000 ms passes and 10,001 ms
        // does not. Otherwise a toast asks the user to wait for GPS.
        if (loc!=null && System.currentTimeMillis() - loc.getTime() <= 10_000L) {
            applyLocation(loc);
        } else aplicacion.postToast(R.string.wait_gps,0, 3);
    }
}
