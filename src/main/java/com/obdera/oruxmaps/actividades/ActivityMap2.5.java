package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import unnamed.AntSensorLogger;
import unnamed.AppSettings;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.ChartLongPressMenu;
import unnamed.CompSelector;
import unnamed.CompassTracker;
import unnamed.CompositeElevationProvider;
import unnamed.ConnectionListener;
import unnamed.CoordinateInputDialog;
import unnamed.GeocoderSearchDialog;
import unnamed.KmlNetworkLink;
import unnamed.LoadTask;
import unnamed.MapSource;
import unnamed.MeasureOverlay;
import unnamed.MessageDialogFragment;
import unnamed.OnlineMapSource;
import unnamed.OverlayLayer;
import unnamed.PanelMeasure;
import unnamed.PoiSearchHelper;
import unnamed.ProfileUtils2;
import unnamed.RouteBuilderModel;
import unnamed.RouteBuilderPanel;
import unnamed.RouteLabelOverlay;
import unnamed.RouteNavigationPanel;
import unnamed.RouteTracker;
import unnamed.SensorSubscriber;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackDownloader;
import unnamed.TrackFollowPanel;
import unnamed.TrackImport;
import unnamed.TrackLogger;
import unnamed.TrackerService;
import unnamed.WarningDialog;
import unnamed.Waypoint;
import unnamed.WaypointTypeDialog;
import unnamed.WikimediaPhotoSearch;
import unnamed.d02;
import unnamed.hr5;
import unnamed.uu0;
import unnamed.xl1;

public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener, ChartLongPressMenu.ChartSettingsListener,
        CompSelector.SelectionListener, CoordinateInputDialog.OnCoordinatesSetListener, MiSherlockFragmentActivity.UiThreadRunner,
        MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.DismissListener, ShortcutManager.ActionListener, View.OnDragListener,
        WaypointTypeDialog.OnWaypointSelectedListener {

    public boolean mapLocked;
    public ImageView centerImage;
    public boolean centerOnFix;
    public boolean chartEnabled;
    public boolean fullscreen;
    public int screenSizePx;
    public boolean busy;
    public int dashboardAvailableWidth;
    public BottomSheetPanel activeTool;
    public boolean measuring;
    public boolean geoSearchOn;
    public boolean locationFollowing;
    public boolean locationLocked;
    public DrawerLayout drawerLayout;
    public boolean busy2;
    public MapController mapController;
    public Location lastLocation;
    public ViewGroup container;
    public int zoomLevel;
    public double lastDistance;
    public int gpsMode;
    public boolean lastEnabled;
    public int currentMode;
    // 0: ask, 1: map centre, other: GPS position
    public int askWptMode;
    public boolean usePolar2;
    public ViewGroup overlayContainer;
    public int currentMapZoom;
    public Waypoint selectedWaypoint;
    public Waypoint currentWaypoint;
    public int bottomInset;
    public int pendingRequest;
    public double currentMapDegrees;
    public int topInset;
    public int rightInset;
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public long lastTapTime;
    public OverlayLayer routeManager3;
    public FloatingActionButton fab;
    public RouteLabelOverlay drawTool;
    public int leftPadding;
    public boolean pinOff;
    public final SensorSubscriber mapState = new SensorSubscriber();
    /**
     * Map coordinates (lat, lon) the tool menu actions refer to.
     */
    public final double[] doubleBuffer = new double[2];
    public boolean firstRun = true;
    public String defaultValue = "0";
    public int activeMapMode = 1;
    public int lastKnownFix = -1;
    public final xl1 subscriptions = new xl1();
    public final ConnectionListener connectionListener;

    public static class TouchState {
        public boolean active;
        public float startX, startY, endX, endY;
    }

    public final void loadTracksById(long[] trackIds, boolean share, boolean create) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(final ArrayList tracks, boolean share, boolean create) {
                if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                ActivityMap2.this.dismissProgressDialog();
                ActivityMap2.onTracksLoaded(ActivityMap2.this, tracks, share, create);
            }

            @Override
            public void run() {
                final ArrayList<Track> tracks = new ArrayList<Track>();
                for (long id : trackIds) {
                    Track tt = TrackDbOps.loadTrack(id, true, true, create);
                    // Ids that load as null are skipped silently. The list may end up shorter than
                    // trackIds, or empty.
                    if (tt != null) tracks.add(tt);
                    // Leaves without posting anything. A cancelled or abandoned load never calls
                    // onLoaded, so the progress dialog is not dismissed from here.
                    if (cancelled) return;
                    if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                }
                ActivityMap2.getHandler2(ActivityMap2.this).post(() -> onLoaded(tracks, share, create));
            }
        });
    }

    public final void startRouteNavigation(boolean layer, int pt) {
        // Without a route this only shows the error toast; nothing is redrawn.
        if (routeManager2.getRoute() != null) {
            if (layer) {
                // A pt of -1 centres on the selected waypoint instead of selecting one by index.
                if (pt == -1) centerOnSelectedWaypoint();
                else selectWaypointAt(pt);
            }
            refreshDashboard(true);
            redrawMap();
            refreshAll();
        } else {
            safeToast(com.obdera.oruxmapsIGN.R.string.msg_ruta_ko, 3);
        }
    }

    @Override
    public void onPlaceholder() {

    }

    public final void toggleDrawingLine() {
        // Switching off ignores the draw type. Pressing this while point drawing is active stops
        // drawing instead of switching to lines.
        if (drawTool.isDrawing()) {
            drawTool.setDrawing(false);
            mapController.removeOverlay(drawTool);
        } else {
            drawTool.setDrawType(1);
            drawTool.setDrawing(true);
            mapController.addOverlay(drawTool);
        }
        redrawMap();
    }

    public final void openMapSelector() {
        startActivityForResult(new Intent(this, ActivityMapSelector3.class), 2);
    }

    public final void toggleMultitracking() {

        if (aplicacion.settings.multitrackingOn) {
            aplicacion.tracker.stop(TrackerService.TrackerType.MULTITRACKING);
        } else {
            WarningDialog.showOnce(getString(com.obdera.oruxmapsIGN.R.string.wrn_multitrack), "__wrn_mtt", this, null);
            // The warning is shown only once under its key. Multitracking is still started
            // straight after it, and the start result picks the toast.
            if (aplicacion.tracker.start(TrackerService.TrackerType.MULTITRACKING)) {
                safeToast(com.obdera.oruxmapsIGN.R.string.started_multitracking, 4);
            } else {
                safeToast(com.obdera.oruxmapsIGN.R.string.error_config_multitracking2, 3);
            }
        }
        refreshAll();
    }

    public final void chooseLocationTarget() {
        final Location centre = mapController.getCenter();
        final float centreAlt = getAltitudeAt(centre.getLatitude(), centre.getLongitude());

        final Location gpsLocation;
        if (aplicacion.settings.gpsOn) {
            gpsLocation = routeManager.getLastLocation();
        } else gpsLocation = null;
        if (gpsLocation == null) {
            createWaypointAt(centre, centreAlt);
        } else if (centre.getLatitude() == gpsLocation.getLatitude() && centre.getLongitude() == gpsLocation.getLongitude()) {
            createWaypointAt(gpsLocation, (float) gpsLocation.getAltitude());
        } else {
            // Reached only with GPS on, a fix available and the centre elsewhere. Both lambdas
            // capture the values computed above, so the dialog acts on the positions from the
            // moment it opened.
            switch (askWptMode) {
                case 0:
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(com.obdera.oruxmapsIGN.R.string.options),
                            getString(com.obdera.oruxmapsIGN.R.string.where_wpt), true,
                            com.obdera.oruxmapsIGN.R.string.map_centre, com.obdera.oruxmapsIGN.R.string.gps_pos);
                    dialog.setOnPositive(() -> setLocationWithAccuracy(centre, centreAlt));
                    dialog.setOnNegative(() -> setLocationWithAltitude(gpsLocation));
                    dialog.show(getSupportFragmentManager(), "c_w", true);
                    break;
                case 1:
                    createWaypointAt(centre, centreAlt);
                    break;
                default:
                    createWaypointAt(gpsLocation, (float) gpsLocation.getAltitude());
                    break;
            }

        }
    }

    public final void stopAndDeleteModes() {
        // Stops all modes before deleting, in that order.
        applyModeAction(ModeAction.STOP_ALL_MODES);
        applyModeAction(ModeAction.DELETE);
    }

    public final void onToolClick(View b) {
        // Runs before every tool action, whichever button was pressed.
        resetNavigation();
        int id = b.getId();
        if (id == com.obdera.oruxmapsIGN.R.id.tv_maps) {
            Location loc = new Location("");
            loc.setLatitude(doubleBuffer[0]);
            loc.setLongitude(doubleBuffer[1]);
            showNearbyMaps(loc);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_geocoder) {
            // Prefers the provider's selected source and falls back to the map controller's
            // source. Only online sources take the searchAddress path; any other source, or none,
            // uses the default search.
            MapSource q = aplicacion.mapProvider.getSelectedSource();
            if (q == null) q = mapController.getMapSource();
            if (q instanceof OnlineMapSource) {
                OnlineMapSource sources = ((OnlineMapSource) q);
                searchAddress(sources, doubleBuffer[0], doubleBuffer[1], true);
            } else {
                searchAddressDefault(null, doubleBuffer[0], doubleBuffer[1]);
            }

        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_wpt) {
            Location loc = new Location("");
            loc.setLatitude(doubleBuffer[0]);
            loc.setLongitude(doubleBuffer[1]);
            createWaypointAt(loc, getAltitudeAt(doubleBuffer[0], doubleBuffer[1]));
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_near_wpts) {
            Intent intent = new Intent(this, aplicacion.settings.useWaypointList2 ? ActivityWaypoints2.class : ActivityWaypoints.class);
            intent.putExtra("lat", doubleBuffer[0]);
            intent.putExtra("lon", doubleBuffer[1]);
            // The search radius scales lastDistance by screenSizePx.
            intent.putExtra("dist", lastDistance * screenSizePx);
            startActivityForResult(intent, 8);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_nav) {
            // Passes doubleBuffer[1] before doubleBuffer[0], the reverse of every other use here.
            // Keep this order in step with the Waypoint constructor's parameters.
            Waypoint wpt = new Waypoint(null, 0, 0, doubleBuffer[1], doubleBuffer[0], 0.0F, new Date(), 0, "", "", "");
            dispatchCommand(134, wpt);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_wiki) {
            // Both intervals are Long.MAX_VALUE and the view never refreshes, so the photo search
            // is centred once on the chosen point.
            routeManager3.addNetworkLink(new WikimediaPhotoSearch(null, null, KmlNetworkLink.ViewRefreshMode.never,
                    KmlNetworkLink.RefreshMode.onInterval, null, Long.MAX_VALUE, Long.MAX_VALUE, doubleBuffer[0], doubleBuffer[1]),
                    true, true, true);
            safeToast(com.obdera.oruxmapsIGN.R.string.fetching_pic, 4);
            redrawMap();
            refreshAll();
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_share) {
            shareLocation(doubleBuffer[0], doubleBuffer[1]);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_what_near) {
            File map = mapController.getMapFile();
            // Does nothing when the current map has no file.
            if (map != null) {
                final String mapPath = map.getAbsolutePath();
                d02 disposable = PoiSearchHelper.searchNearby(mapPath, null, 20, doubleBuffer[0], doubleBuffer[1], 1000,
                        (row) -> onPoiResults(this, (List) row), (throwable) -> onPoiSearchError(this, (Throwable) throwable));
                subscriptions.c(disposable);
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_om) {
            openLocationInApp(doubleBuffer[0], doubleBuffer[1]);
        }
    }

    public final void startLiveTracking(Spinner vis, Spinner type, DialogInterface dialog, int which) {
        // Any spinner position above 0 means public; only position 0 is private.
        String visibility = vis.getSelectedItemPosition() > 0 ? "public" : "private";

        aplicacion.tracker.start(TrackerService.TrackerType.LIVETRACKING, visibility, type.getSelectedItem().toString());
        safeToast(com.obdera.oruxmapsIGN.R.string.start_livetracking, 4);
        refreshAll();
    }

    public void loadUrisAsync(Uri[] uris, String[] urisNames, boolean share) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(final ArrayList tracks, boolean create) {
                // Checked again on the UI thread, because the activity can finish between the post
                // and its run.
                if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                ActivityMap2.this.dismissProgressDialog();
                if (tracks.isEmpty()) {
                    ActivityMap2.this.safeToast(com.obdera.oruxmapsIGN.R.string.unknown_file_tipe, 3);
                } else if (!create && TrackImport.isAllKmlOrShape(tracks)) {
                    ActivityMap2.importAsOverlays(ActivityMap2.this, tracks, false);
                } else {
                    ActivityMap2.onTracksLoaded(ActivityMap2.this, tracks, false, create);
                }
            }

            @Override
            public void run() {
                final ArrayList<Track> tracks = new ArrayList<>();
                Track tm = new Track();
                int i = 0;
                for (Uri uri : uris) {
                    // urisNames is read in step with uris, so it must hold at least as many
                    // entries as uris. One Track instance, tm, is handed to every import call.
                    // Tracks that are equal to one already collected are dropped, so duplicates
                    // across files appear once.
                    for (Track tt : (ArrayList<Track>) TrackImport.importUri(uri, urisNames[i++], false, tm, false)) {
                        if (!tracks.contains(tt)) tracks.add(tt);
                    }
                    if (cancelled) return;
                    if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                }
                // The second value fills onLoaded's create parameter. Results reach the UI thread
                // only if the loop finished without cancellation and the activity is still alive.
                ActivityMap2.getHandler2(ActivityMap2.this).post(() -> onLoaded(tracks, share));
            }
        });
    }

    public final void startNavigation(Track track, boolean instructions) {
        AppSettings settings = aplicacion.settings;
        // Refuses in clean mode or while any kind of navigation is already active. Otherwise it
        // proceeds only when hideMapPanels reports true.
        if (settings.cleanMode) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_clean, 3);
        } else if (settings.navigatingRoute || settings.navigatingTrack || settings.navigatingWaypoint) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_stop_nav, 3);
        } else {
            if (hideMapPanels()) {
                centerImage.setVisibility(View.VISIBLE);
                // Following the fix is turned off before the panel opens.
                if (centerOnFix) setCenterOnFix(false);
                BottomSheetPanel panel;
                if (instructions) {
                    // track may be null; startNavigationHere passes null.
                    panel = new RouteNavigationPanel(this, track, mapController, (tool, show) -> onPanelOpened(tool, show), 1);
                } else {
                    panel = new TrackFollowPanel(this, track, mapController, (tool, show) -> onPanelClosed(tool, show));
                }
                activeTool = panel;
                panel.show(container, 0, 0);
                connectionListener.notifyChange(null);
            }
        }
    }

    public final void openUsefulLinks() {
        openUrl2("https://www.mapsapp.example/cs/en/more/useful-links");
    }

    public final void openMapDownloader() {
        final Intent intent1 = new Intent(this, ActivityMapDownloader.class);
        intent1.putExtra("continuar", true);
        startActivity(intent1);
    }

    public final void toggleOkMapTracking() {
        if (aplicacion.settings.okMapTrackingOn) {
            aplicacion.tracker.stop(TrackerService.TrackerType.OKMAPTRACKING);
            safeToast(com.obdera.oruxmapsIGN.R.string.stop_oklivetracking, 4);
        } else {
            // Tries to switch GPS on first, then checks gpsOn again, because toggleGps may leave
            // it off.
            if (!aplicacion.settings.gpsOn) toggleGps();
            if (aplicacion.settings.gpsOn) {
                aplicacion.tracker.start(TrackerService.TrackerType.OKMAPTRACKING);
                safeToast(com.obdera.oruxmapsIGN.R.string.start_oklivetracking, 4);
                refreshAll();
            } else {
                safeToast(com.obdera.oruxmapsIGN.R.string.busca_cache_err, 2);
            }
        }
    }

    public final void openCaches() {
        Location loc = mapController.getCenter();
        Intent intent = new Intent(this, ActivityCaches.class);
        intent.putExtra("lat", loc.getLatitude());
        intent.putExtra("lon", loc.getLongitude());
        startActivityForResult(intent, 8);
    }

    public final void applyZoomLevel(boolean direction) {
        float zoom = mapController.getZoom();
        // The target zoom is the next level in or out from the current, possibly fractional, zoom.
        animateMapTo(zoom, direction ? mapController.nextZoomIn(zoom) : mapController.nextZoomOut(zoom), zoomLevel < 2);
    }

    public final void startDeleteMode() {
        applyModeAction(ModeAction.DELETE);
    }

    public final boolean onMapButtonClick(View v) {
        // Every click is reported as handled while the map is not ready, so no other handler
        // receives it. lastTapTime is left unchanged in that case.
        if (!mapController.isReady()) {
            safeToast(com.obdera.oruxmapsIGN.R.string.loading, 4);
            return true;
        }

        final int id = v.getId();

        lastTapTime = System.currentTimeMillis();

        if (id == com.obdera.oruxmapsIGN.R.id.zoom_mas_button) {
            mapController.zoomIn(zoomLevel);
            redrawMap();
            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.zoom_menos_button) {
            mapController.zoomOut(zoomLevel);
            redrawMap();
            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.button_goto) {
            if (lastLocation != null) {
                mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.enable_gps_button) {
            if (!aplicacion.settings.gpsOn) {
                startGpsTracking();
            } else {
                toggleGps();
            }

            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.waypoint_button) {
            onWaypointButton();
            return true;
        }
        // False only for ids not listed above, so the caller can pass the click on.
        return false;

    }

    public final void resetRoutePoints() {
        routeManager.reset();
        redrawMap();
        refreshAll();
    }

    public final void loadPathsAsync(String[] paths, boolean share, boolean create) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(boolean create, final ArrayList trackInfoArrayList, boolean share, String[] paths) {
                if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                ActivityMap2.this.dismissProgressDialog();
                if (!create && TrackImport.isAllKmlOrShape(trackInfoArrayList)) {
                    ActivityMap2.importAsOverlays(ActivityMap2.this, trackInfoArrayList, share);
                } else {
                    ActivityMap2.onTracksLoaded(ActivityMap2.this, trackInfoArrayList, share, create);

                    // nothing could be read from the local companion service
                    if (trackInfoArrayList.isEmpty() && paths.length > 0 && paths[0].contains("localhost:17777"))
                        ActivityMap2.this.dispatchCommand(116);
                }
            }

            @Override
            public void run() {
                final ArrayList<Track> trackInfoArrayList = new ArrayList<Track>();
                Track tm = new Track();
                for (String uri : paths) {
                    for (Track tt : (ArrayList<Track>) TrackImport.importPath(uri, tm)) {
                        if (!trackInfoArrayList.contains(tt)) trackInfoArrayList.add(tt);
                    }
                    if (cancelled) return;
                    if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                }
                ActivityMap2.getHandler2(ActivityMap2.this).post(() -> onLoaded(create, trackInfoArrayList, share, paths));
            }
        });
    }

    public final void startRouteBuilder(Track route) {
        if (hideMapPanels()) {
            centerImage.setVisibility(View.VISIBLE);
            if (centerOnFix) setCenterOnFix(false);

            BottomSheetPanel.VisibilityListener vis = (tool, show) -> onListenerChanged(tool, show);

            activeTool = new RouteBuilderPanel(this, mapController, new RouteBuilderModel(), vis, route);

            activeTool.show(container, com.obdera.oruxmapsIGN.R.layout.route_builder, 0);
        }
    }

    public final void toggleDrawingPoint() {
        // Same toggle as the line tool, with draw type 0. Either tool stops whatever drawing is
        // active.
        if (drawTool.isDrawing()) {
            drawTool.setDrawing(false);
            mapController.removeOverlay(drawTool);
        } else {
            drawTool.setDrawType(0);
            drawTool.setDrawing(true);
            mapController.addOverlay(drawTool);
        }
        redrawMap();
    }

    public final void startMeasureTool() {
        if (!hideMapPanels()) {
            return;
        }
        PanelMeasure control = new PanelMeasure(this, mapController, new MeasureOverlay());
        activeTool = control;
        control.show(container, 0, 0);
    }

    public final void configureBarometer() {
        connectBluetoothDevice(TrackerService.TrackerType.BARO_TEMP, Aplicacion.instance.settings.baroTempMac,
                aplicacion.settings.baroTempAuto, com.obdera.oruxmapsIGN.R.string.dc_barometro_bt, 88, 87);
    }

    public final void enableDisplayMode() {
        onDashboardModeChanged(1);
    }

    public final float getAltitudeAt(double lat, double lon) {
        float alt = 0;
        // Uses the last fix's own altitude only when the point matches it exactly, with plain
        // double equality. A point even slightly off goes to the elevation provider.
        if (lastLocation != null && lastLocation.getLatitude() == lat && lon == lastLocation.getLongitude()) {
            alt = (float) lastLocation.getAltitude();
        } else {
            alt = CompositeElevationProvider.getInstance().getElevation(lat, lon);
            // The negated comparison also catches NaN. Both NaN and every negative elevation
            // become 0, so places below sea level come back as 0.
            if (!(alt >= 0)) alt = 0;
        }
        return alt;
    }

    public final void navigateToItem(Waypoint item) {
        showSegments(item.track.getSegments(), true, false);
    }

    public final void applyLayerFlags(boolean[] flagsA, String[] flagsB, boolean[] layers) {
        // Only the first seven entries of flagsA are read, so it must hold at least seven. flagsB
        // and layers are ignored.
        connectAnt(flagsA[0], flagsA[1], flagsA[2], flagsA[3], flagsA[4], flagsA[5], flagsA[6]);
    }

    public final void onRouteLoaded(ArrayList<Track> routes, boolean preguntar, boolean particular) {
        // An empty list only shows the error toast and changes nothing.
        if (routes.isEmpty()) safeToast(com.obdera.oruxmapsIGN.R.string.msg_ruta_ko, 3);
        else {
            // The labelled block stops at the first KmlNetworkLink. Any network link in the list
            // sends the whole list to the overlay layer, whatever particular was passed in.
            outer:
            {
                for (Track route : routes) {
                    if (route instanceof KmlNetworkLink) {
                        mapController.setNetworkLinksEnabled(true);
                        particular = true;
                        break outer;
                    }
                }
            }

            final int mensaje;
            if (particular) {
                routeManager3.addTracks(routes, true);
                redrawMap();
                refreshAll();
                if (ProfileUtils2.getPreferences().getBoolean("ov_dial_sh", true)) showOverlayDialog();

                mensaje = com.obdera.oruxmapsIGN.R.string.msg_ovelay_ok;
            } else {
                routeManager2.setRoutes(routes);
                startRouteNavigation(true, -1);
                // These mode actions run in this order, after the routes are set and navigation
                // has started.
                if (preguntar) {
                    applyModeAction(ModeAction.STOP_ALL_MODES);
                    applyModeAction(ModeAction.REVERSE_ROUTE);
                    applyModeAction(ModeAction.SWITCH_ROUTING);
                    if (!aplicacion.settings.cleanMode) {
                        setLayoutFlag(true);
                    }
                } else if (!(aplicacion.settings.navigatingRoute || aplicacion.settings.navigatingTrack
                        || aplicacion.settings.navigatingWaypoint))
                    dispatchCommand(114);

                mensaje = com.obdera.oruxmapsIGN.R.string.msg_ruta_ok;
            }

            safeToast(mensaje, 1);

        }
    }

    public void openPlaceSearch(boolean asFrom) {
        Location loc = mapController.getCenter();
        if (BuildFlags.useSystemSearch) {
            onSearchRequested();
        } else {
            GeocoderSearchDialog.show(this, mapController.getCurrentMap(), loc.getLatitude(), loc.getLongitude(), asFrom);
        }
    }

    @Override
    public void onZoomRequested(boolean zoomIn) {
        if (geoSearchOn) applyZoomLevel(zoomIn);
        else mapController.defaultZoomGesture();
    }

    public final void startNavigationHere() {
        startNavigation(null, true);
    }

    public final void openDrawer() {
        AppSettings settings = Aplicacion.instance.settings;
        // Opens the end-side drawer only when one of the two drawers is enabled; otherwise the
        // call does nothing.
        if (settings.rightDrawerEnabled || settings.extraDrawerEnabled) {
            // 8388613: Gravity.END
            drawerLayout.L(8388613);
        }
    }

    public final void configureCadenceSensor() {
        connectBluetoothDevice(TrackerService.TrackerType.CADENCESPEED, Aplicacion.instance.settings.cadenceMac,
                aplicacion.settings.cadenceAuto, com.obdera.oruxmapsIGN.R.string.pref_cscle_mac, 17, 14);
    }

    public final void disableDisplayMode() {
        onDashboardModeChanged(0);
    }

    /**
     * Each tile is density × 160 px wide, and a third of dashboardAvailableWidth is split into as
     * many whole tiles as fit. Integer division truncates at each step, and the count is never
     * below 1. For example, density 2.0 gives 320 px tiles; a width of 2000 gives 2000/3 = 666,
     * then 666/320 = 2, so it returns {2, 640}. A width of 900 gives 300/320 = 0, which is raised
     * to 1, so it returns {1, 320} even though that is wider than the space.
     */
    public final int[] computeTileGrid() {
        int spanSize = (int) (Aplicacion.instance.settings.density * 160.0F);
        int spanCount = dashboardAvailableWidth / 3 / spanSize;
        if (spanCount == 0) spanCount = 1;
        return new int[]{spanCount, spanSize * spanCount};
    }

    public final void showPlaceAtCurrentLocation(OnlineMapSource result) {
        Location loc = mapController.getCenter();
        searchAddress(result, loc.getLatitude(), loc.getLongitude(), false);
    }

    public final void onRouteMenuChoice(Waypoint wp, DialogInterface dia, int which) {
        // 0 opens the route builder and 1 follows the track. Any other index opens route creation
        // for the waypoint's track.
        if (which == 0) {
            startRouteBuilder(wp.track);
        } else if (which == 1) {
            startNavigation(wp.track, false);
        } else {
            Intent i = new Intent(this, ActivityRouteCreation.class);
            i.putExtra("track_id", wp.track.id);
            startActivityForResult(i, 18);
        }
    }

    public final void onOptionSelected(DialogInterface dia, int which) {
        // Acts only when the chosen index differs from the current logger mode, so picking the
        // same option does nothing.
        if (aplicacion.settings.trackLoggerMode != which) {
            routeManager.setMode(which);
            refreshAll();
        }
    }

    public void loadTrackById(long trackId) {
        d02 disposable = new TrackDownloader().load(trackId)
                .d(uu0.a()).g(hr5.b())
                .e((track) -> onTrackDownloaded(this, (Track) track),
                        (throwable) -> onTrackLoadError((Throwable) throwable),
                        () -> onTrackLoadComplete());

        // The cancel action is given the same subscription that is loading the track.
        displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), dialog -> cancelTrackLoad(disposable, dialog), false);
        subscriptions.c(disposable);
    }

    public final void sendListCommand(ArrayList paths, int value, int flags, float offset) {
        dispatchCommand(122, paths, value, flags, offset);
    }

    @Override
    public void onZoomReleased() {
        mapController.cancelZoomGesture();
    }

    public final void onMenuAction() {
        // The precedence is external sensors first, then ANT, then the command fallback.
        final AppSettings v = aplicacion.settings;
        if (v.externalSensorsEnabled) {
            disconnectSensors();
        } else if (v.antEnabled) {
            AntSensorLogger ant = AntSensorLogger.getInstance();
            connectAnt(ant.heartRateEnabled(), ant.speedEnabled(), ant.cadenceEnabled(), ant.powerEnabled(),
                    ant.bikeSpeedEnabled(), ant.temperatureEnabled(), ant.combinedEnabled());
        } else dispatchCommand(111);
    }
}
