/*
 * Runs a map screen in which two stacked map views, one "new" and one "old", share one
 * TouchMapController, and hands each activity lifecycle step on to that controller. onCreate finds
 * and sizes the views, builds the controller, lets the subclass configure it through
 * setupController, and then calls centerOnMap, which asks the subclass for its map. Size reports
 * from either view are copied into viewWidth and viewHeight and end in the subclass's
 * refreshMapView. MAPS_CHANGED events are only received between onResume and onPause, and each one
 * makes the controller refresh. A map picked in the selector screen is loaded while the current
 * location is kept.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

import unnamed.BuildFlags;
import unnamed.EventType;
import unnamed.LastMapState;
import unnamed.MapSource;
import unnamed.ResultListener;

/**
 * Base for map screens that show one map in two stacked views, "new" and "old", both driven by a
 * single TouchMapController. Subclasses supply the layout, the controller setup, the current map and
 * the refresh step.
 */
public abstract class ActivityAbstractMap extends MiSherlockFragmentActivity
        implements TouchMapController.ViewListener {

    /**
     * Stays null when finishIfAppNotStarted ends onCreate early, which is why every lifecycle
     * method checks it first.
     */
    public TouchMapController mapController;
    public View mapViewNew;
    public View mapViewOld;

    /**
     * Holds the size of whichever view last reported a resize; saveViewSize writes it just before
     * refreshMapView runs.
     */
    public int viewWidth;
    public int viewHeight;
    public boolean autoCenter = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        // Returning here leaves the views, listeners and controller unset.
        if (finishIfAppNotStarted())
            return;

        setContentView(getLayoutId());

        Toolbar v = findViewById(R.id.toolbar);
        setSupportActionBar(v);
        v.setTitleTextColor(aplicacion.settings.toolbarTextColor);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mapViewNew = findViewById(R.id.mapaview);
        mapViewOld = findViewById(R.id.mapaview_old);
        ((MapViewContract) mapViewNew).setOnChangeSizeListener(this::onMainViewResized);
        ((MapViewContract) mapViewOld).setOnChangeSizeListener(this::onOldViewResized);

        // The extra defaults to true, so without it both views get the full display width and half
        // its height, e.g. a 1080x2400 display gives each view 1080x1200. The parent must be a
        // FrameLayout for these casts to hold.
        if (getIntent().getBooleanExtra("cuadrado", true)) {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels / 2;
            FrameLayout.LayoutParams props = (FrameLayout.LayoutParams) mapViewNew.getLayoutParams();
            props.height = h;
            props.width = w;
            mapViewNew.setLayoutParams(props);
            props = (FrameLayout.LayoutParams) mapViewOld.getLayoutParams();
            props.height = h;
            props.width = w;
            mapViewOld.setLayoutParams(props);
        }
        // The controller needs both views and their holder. setupController runs after it exists
        // and before centerOnMap, so the subclass setup is in place before the first switchMap.
        mapController = new TouchMapController((MapViewContract) mapViewNew, (MapViewContract) mapViewOld, findViewById(R.id.mapViewHolder));
        setupController();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        centerOnMap();
    }

    public abstract int getLayoutId();

    public abstract void setupController();

    @Override
    public void onStart() {
        super.onStart();
        if (mapController != null)
            mapController.startView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and unsubscribing in onPause means map changes only trigger a refresh
        // while the screen is resumed.
        Aplicacion.instance.eventBus.subscribe(EventType.MAPS_CHANGED, mapEventListener);
        if (mapController != null)
            mapController.resumeView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapController != null)
            mapController.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.eventBus.unsubscribe(EventType.MAPS_CHANGED, mapEventListener);
        if (mapController != null)
            mapController.pauseView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapController != null)
            mapController.stopView();
    }

    @Override
    public void onDestroy() {
        if (mapController != null)
            mapController.destroy();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        // Memory is released only at TRIM_MEMORY_UI_HIDDEN; other trim levels go straight to the
        // base class.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && mapController != null) {
            mapController.releaseMemory();
        }
        super.onTrimMemory(level);
    }

    public final boolean isInsideBounds(double lat, double lon) {
        if (!BuildFlags.restrictToBounds) return true;
        // Reads bounds as [0] min lat, [1] max lat, [2] min lon, [3] max lon, with strict
        // comparisons. With {40, 44, -10, -6}, the point 42, -8 is inside, while lat 40 on the
        // edge is outside.
        boolean inside = lat < BuildFlags.bounds[1] && lat > BuildFlags.bounds[0] && lon < BuildFlags.bounds[3] && lon > BuildFlags.bounds[2];
        return inside;
    }

    private void onMapEvent(EventType event) {
        if (mapController != null)
            mapController.refreshMap(false);
    }

    public final void onMainViewResized() {
        // runOnUiThread runs the update at once when called on the UI thread and posts it
        // otherwise.
        runOnUiThread(this::updateFromMainView);
    }

    public final void updateFromMainView() {
        // While paused, neither the stored size nor the map is updated.
        if (paused) {
            return;
        }
        saveViewSize(mapViewNew);
        refreshMapView();
    }

    /**
     * One fixed instance, so the unsubscribe in onPause matches the subscribe in onResume.
     */
    public final ResultListener mapEventListener = p -> onMapEvent(p);

    public final void onOldViewResized() {
        runOnUiThread(this::updateFromOldView);
    }

    public final void updateFromOldView() {
        if (paused) {
            return;
        }
        saveViewSize(mapViewOld);
        refreshMapView();
    }

    public abstract void refreshMapView();

    public final void saveViewSize(View view) {
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
    }

    @Override
    public boolean onPinch(float middleX, float middleY) {
        return false;
    }

    @Override
    public void onPan(float dx, float dy) {
    }

    @Override
    public boolean onFling(float velX, float velY) {
        return false;
    }

    /**
     * Shared by both lookups below; each load overwrites the state left by the previous one.
     */
    public final LastMapState mapSelection = new LastMapState();

    /**
     * Tries the saved online map name, then the first map in the catalog; it returns null only
     * when neither lookup gives a map.
     */
    public MapSource findMapByName(String name) {
        mapSelection.load(name);
        MapSource map2 = aplicacion.logger.findMap(mapSelection.onlineMapName);
        if (map2 == null) {
            ArrayList<MapSource> cat = aplicacion.logger.getMaps();
            if (!cat.isEmpty()) {
                map2 = cat.get(0);
            }
        }
        return map2;
    }

    /**
     * When the last map was not an online one, the saved offline map is tried first. If it is not found, this falls
     * back to findMapByName, which reloads the same state and tries the online name.
     */
    public MapSource findMapOrDefault(String name) {
        mapSelection.load(name);
        // The online branch repeats findMapByName's lookup and fallback on the state just loaded.
        if (mapSelection.lastWasOnline) {
            MapSource map2 = aplicacion.logger.findMap(mapSelection.onlineMapName);
            if (map2 == null) {
                ArrayList<MapSource> cat = aplicacion.logger.getMaps();
                if (!cat.isEmpty()) {
                    map2 = cat.get(0);
                }
            }
            return map2;
        }
        MapSource map2 = aplicacion.logger.findMap(mapSelection.offlineMapName);
        if (map2 == null) {
            return findMapByName(name);
        }
        return map2;
    }

    public abstract MapSource getCurrentMap();

    public void centerOnMap() {
        MapSource map2 = getCurrentMap();

        if (map2 != null) {
            // When the controller already shows a map, its current location and zoom replace the
            // map's saved last position.
            MapSource actualMap = mapController.getProvider();
            Location center = new Location("");
            // loadLastPosition fills center in place and returns the zoom to use.
            int zoom = map2.loadLastPosition(center);
            if (actualMap != null) {
                center = mapController.getLocation();
                zoom = mapController.getZoomLevel();
            }
            // A center outside the bounds is moved to a fixed point, and the zoom is kept.
            if (BuildFlags.restrictToBounds && !isInsideBounds(center.getLatitude(), center.getLongitude())) {
                center.setLatitude(42.28492);
                center.setLongitude(-8.14722);
            }
            mapController.switchMap(map2, zoom, 1f, false, false, center, false);
        } else {
            // With no map available, both views are hidden instead of being given a map.
            mapViewNew.setVisibility(View.INVISIBLE);
            mapViewOld.setVisibility(View.INVISIBLE);
        }
    }

    public void openMapSelector() {
        // The selector only opens once a map is loaded; the result comes back under request code
        // 3.
        if (mapController.hasMap()) {
            startActivityForResult(new Intent(this, ActivityMapSelector3.class), 3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3 && intent != null && resultCode == 99) {
            // loadMap
            String mapaName = intent.getStringExtra("mapaName");
            if (mapaName != null) {
                Location current = mapController.getLocation();
                MapSource dMap = this.aplicacion.logger.findMap(mapaName);
                if (dMap != null) {
                    // Zoom is half the tile array length by integer division, e.g. 20 entries give
                    // 10 and 5 give 2. The current location is kept.
                    mapController.switchMap(dMap, dMap.tiles.length / 2, 1f,
                            false, false, current, false);
                }
            }
        }
    }
}
