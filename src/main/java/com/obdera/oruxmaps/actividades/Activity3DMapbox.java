/*
 * Shows a Mapbox map pitched over DEM terrain, with the recording track, a route, their waypoints,
 * a viewshed image and chosen online raster overlays. loadMapStyle starts each style load and
 * setupMapStyle finishes it: it places the camera, adds terrain, sky and overlay layers, and
 * starts worker jobs whose geometry returns to the UI thread through runOnUiThread. Each drawn set
 * lives under a fixed prefix plus a random suffix kept in the static id fields. A rebuild uses the
 * old suffix to remove the old layers, then draws under a new one. With a tkid extra the screen
 * shows one stored track; without it, location, recording and the dashboard are live.
 */
package com.obdera.oruxmaps.actividades;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.bindgen.Expected;
import com.mapbox.common.OfflineSwitch;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.MapboxStyleException;
import com.mapbox.maps.QueriedFeature;
import com.mapbox.maps.RenderedQueryGeometry;
import com.mapbox.maps.RenderedQueryOptions;
import com.mapbox.maps.ResourceOptionsManager;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData;
import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleExtensionImpl;
import com.mapbox.maps.extension.style.StyleInterface;
import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.image.ImageUtils;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.LayerUtils;
import com.mapbox.maps.extension.style.layers.generated.HillshadeLayer;
import com.mapbox.maps.extension.style.layers.generated.LineLayer;
import com.mapbox.maps.extension.style.layers.generated.RasterLayer;
import com.mapbox.maps.extension.style.layers.generated.SkyLayer;
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap;
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin;
import com.mapbox.maps.extension.style.layers.properties.generated.SkyType;
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor;
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility;
import com.mapbox.maps.extension.style.sources.Source;
import com.mapbox.maps.extension.style.sources.SourceUtils;
import com.mapbox.maps.extension.style.sources.TileSet;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.mapbox.maps.extension.style.sources.generated.ImageSource;
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource;
import com.mapbox.maps.extension.style.sources.generated.RasterSource;
import com.mapbox.maps.extension.style.sources.generated.Scheme;
import com.mapbox.maps.extension.style.sources.generated.VectorSource;
import com.mapbox.maps.extension.style.terrain.generated.Terrain;
import com.mapbox.maps.extension.style.utils.ColorUtils;
import com.mapbox.maps.plugin.LocationPuck;
import com.mapbox.maps.plugin.LocationPuck3D;
import com.mapbox.maps.plugin.animation.CameraAnimationsLifecycleListener;
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;
import com.mapbox.maps.plugin.animation.CameraAnimationsUtils;
import com.mapbox.maps.plugin.animation.CameraAnimatorType;
import com.mapbox.maps.plugin.animation.MapAnimationOptions;
import com.mapbox.maps.plugin.compass.CompassViewPluginKt;
import com.mapbox.maps.plugin.compass.generated.CompassSettingsInterface;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.mapbox.maps.plugin.gestures.OnMoveListener;
import com.mapbox.maps.plugin.gestures.OnScaleListener;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentUtils;
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer;
import com.mapbox.maps.plugin.locationcomponent.LocationProvider;
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener;
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettingsInterface;
import com.mapbox.maps.plugin.scalebar.ScaleBarUtils;
import com.mapbox.maps.plugin.scalebar.generated.ScaleBarSettingsInterface;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.LinearLayoutObservable;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import unnamed.AlertDialogWrapper;
import unnamed.BottomSheetPanel;
import unnamed.CachedProjection;
import unnamed.CompassTracker;
import unnamed.CompositeElevationProvider;
import unnamed.CoordinateFormatter;
import unnamed.CoordinateInputDialog;
import unnamed.InfoPanel;
import unnamed.DashboardManager;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DrawerMenuController;
import unnamed.EventLogger;
import unnamed.FileUtils;
import unnamed.GeoMath;
import unnamed.GeoPoint;
import unnamed.GroundOverlay;
import unnamed.IconUtil;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import unnamed.ListDialogBuilder;
import unnamed.Listener;
import unnamed.LoadTask;
import unnamed.LocationEvent;
import unnamed.LocationPermissions;
import unnamed.MapGeometry;
import unnamed.MapSource;
import unnamed.MapViewUtils;
import unnamed.MediaCaptureUtils;
import unnamed.TypedMessageListener;
import unnamed.NavigationUtils;
import unnamed.OnlineMapSource;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import com.mapbox.android.gestures.MoveGestureDetector;
import unnamed.AppVisibility;
import unnamed.RouteFlyOverAnimator;
import unnamed.RouteTracker;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import unnamed.ShareMapDialog;
import unnamed.SliderDialogHelper;
import unnamed.StatusItemView;
import unnamed.SubscriptionUtil;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackExporter;
import unnamed.TrackLogger;
import unnamed.TrackPath;
import unnamed.TrackPoint2;
import unnamed.TrackRepository;
import unnamed.TypedMessage;
import androidx.core.view.ViewCompat;
import unnamed.ViewshedCalculator;
import unnamed.ViewshedTool;
import unnamed.VoiceControl;
import unnamed.Waypoint;
import unnamed.WaypointInfoBinder;

/**
 * Also receives coordinates typed into CoordinateInputDialog, hosts bottom-sheet panels such as
 * the viewshed tool, and runs shortcut actions through onAction.
 */
public class Activity3DMapbox extends MiSherlockFragmentActivity implements CoordinateInputDialog.OnCoordinatesSetListener,
        BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener {

    /**
     * Random suffixes for the style source ids; each layer id is its source id plus a suffix such
     * as -ln or -sy-ly. Being static, they are shared by all instances and outlive one activity,
     * and they stay empty until the first rebuild draws a number. Code that looks up or removes a
     * layer must read the current suffix, because every redraw replaces it.
     */
    public static String trackSourceId = "";
    public static String currentSegmentSourceId = "";
    public static String routeSourceId = "";
    public static String waypointSourceId = "";
    public static String wpt_sourceid_route = "";
    public static String viewshedlayerSourceId = "";

    /**
     * Time of the last follow-mode flight, used to keep those flights more than 2200 ms apart.
     */
    public long lastTimeFlyTo;
    public double lon;
    /**
     * Camera zoom handed to setupMapStyle, together with lat and lon: first from the intent
     * extras, later overwritten by onMapChosen with the live camera so that a style switch keeps
     * the view.
     */
    public double zoom;
    /**
     * Route drawn under the line-source-r ids: in live mode the route from RouteTracker, in
     * stored-track mode the track loaded by loadRouteLayer.
     */
    public Track route;
    /**
     * Overlay from the last viewshed run. Its hashKey lets a tapped viewshed marker be matched,
     * and its alpha restores the layer opacity after the popup closes.
     */
    public GroundOverlay viewshedTile;
    public PowerManager.WakeLock wl;
    public RouteFlyOverAnimator routeReplay;
    public boolean default_position_i;
    /**
     * Last heading taken from a moving fix. It is kept while the device is slow or still, so the
     * puck and flights keep that heading.
     */
    public double bearing;
    public CameraAnimationsPlugin camera;
    public boolean volume_voice;
    public boolean volume_zoom;
    /**
     * Number of style layers before any raster overlay; overlay i is placed at index
     * rasterLayersCount + i.
     */
    public int rasterLayersCount;
    /**
     * Set by overlay changes and returned to the caller as overlay_changes by exit.
     */
    public boolean itemsModified;
    public Dialog dialog;
    public int paddingLeft;
    public DrawerLayout drawerLayout;
    public ViewGroup dashboard;
    public MapView mapView;
    public ImageView gpsButton;
    public ImageView centerButton;
    public MenuItem recMenuIt;
    public MenuItem gpsMenuIt;
    public int paddingRight;
    public LinearLayout llDashboard;
    public View dashboard_sc;
    public ShortcutManager shortcutManager;
    public int paddingTop;
    public int paddingBottom;
    public String style_name;
    public MediaCaptureUtils.CaptureRequest photoUri;
    public boolean dashboard_hidden;
    /**
     * Consumer that the Mapbox location component registers through the provider set in
     * enableLocation. It is null before registration and after unregistration, and location events
     * are dropped while it is null.
     */
    public LocationConsumer locationConsumer;
    public int iconActiveColor;
    public Handler handler;
    public long lastLocationUpdate;
    public boolean extGps;
    public boolean following;
    public boolean dashboardMode;
    public Point lastPoint;
    /**
     * Last integer zoom published to the dashboard, so that only whole-level changes are sent.
     */
    public int zoom_str;
    public String style_url;
    public double lat;
    /**
     * Dashboard values pushed through the messenger; each is published only when the messenger
     * reports listeners for its field.
     */
    public final InfoPanel.DashboardValue mapa_s = new InfoPanel.DashboardValue(InfoPanel.DashboardField.MAPA);
    public final InfoPanel.DashboardValue zoom_s = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ZOOM);
    public final InfoPanel.DashboardValue altitud_s = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURADEM);
    public final InfoPanel.DashboardValue coords_s = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS);
    public final InfoPanel.DashboardValue lat_s = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LAT);
    public final InfoPanel.DashboardValue lon_s = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LON);
    public final DashboardManager factoria = new DashboardManager();
    public ArrayList<StatusItemView> dashboard_el = new ArrayList<>();
    public final Random random = new Random();
    public boolean show_names_b = true;
    public boolean show_dash_b = true;
    public boolean rotate_dir_b = true;
    public boolean allow_overlap_b = true;
    public boolean cluster_b = true;
    /**
     * -1 means live mode; any stored track id switches the screen to showing that track only.
     */
    public long trackId = -1L;
    /**
     * Parallel lists: alphas.get(i) is the opacity of mapas.get(i). Every add and remove touches
     * both lists at the same index.
     */
    public final List<OnlineMapSource> mapas = new ArrayList<>();
    public final List<Double> alphas = new ArrayList<>();
    /**
     * Finished segments of the recording track, shown under line-source-t. The segment still being
     * recorded is kept apart in segmentLines and drawn under line-source-tcurr_seg.
     */
    public MultiLineString trackLines = MultiLineString.fromLineStrings(new ArrayList<>());
    public List<Point> segmentLines = new CopyOnWriteArrayList<>();
    /**
     * Lower bounds of the cluster size bands, in descending order; band i covers counts from
     * CLUSTER_STEPS[i] up to, but not including, CLUSTER_STEPS[i-1].
     */
    public final int[] CLUSTER_STEPS = {150, 20, 0};
    /**
     * Maps an icon type to its style image id, so each type's bitmap is added to the style only
     * once.
     */
    public final SparseArray<String> mapIcons = new SparseArray<>();
    public final InfoPanel mensajero2 = Aplicacion.instance.messenger;
    /**
     * Field mask of the last built dashboard; -1 makes the first updateDashboard call rebuild.
     */
    public long dashboardFlags = -1L;
    /**
     * 2000 ms animation shared by every camera flight in this screen.
     */
    public final MapAnimationOptions flyOptions = new MapAnimationOptions.Builder().duration(2000L).build();

    /**
     * Restores the route layers after a replay; onLoadFinished posts it with a delay and
     * onLoadFailed runs it at once.
     */
    public final Runnable runnableOnResume = () -> hideRouteLayers();

    public final Listener onLocation = new Listener() {
        @Override
        public void onEvent(LocationEvent event) {
            Location loc = event.location;
            long now = System.currentTimeMillis();
            LocationConsumer consumer = locationConsumer;
            // Updates go through at most once every 900 ms: a fix arriving 500 ms after the last
            // accepted one is dropped. Nothing happens while no consumer is registered.
            if (consumer != null && now - lastLocationUpdate > 900L) {
                consumer.onLocationUpdated(new Point[]{Point.fromLngLat(loc.getLongitude(), loc.getLatitude())}, null);
                // Bearing is taken only from a fix that has a bearing and a speed above 0.3 m/s.
                // Otherwise the previous heading is sent again, so a standing receiver keeps its
                // last direction.
                if (loc.hasBearing() && loc.hasSpeed() && loc.getSpeed() > 0.3f) {
                    bearing = loc.getBearing();
                }
                consumer.onBearingUpdated(new double[]{bearing}, null);
                lastLocationUpdate = now;
            }
        }
    };

    public final TypedMessageListener onTrackMessage = new TypedMessageListener() {
        @Override
        public void onTypedMessage(TypedMessage typedMessage) {
            // Reacts only to SERVICIO messages, and only while the screen is alive and the menu
            // has been prepared. onStartGps, stopRecording and startTracking also call it directly
            // to refresh the menu and dashboard.
            if (!isFinishing() && typedMessage.kind == TypedMessage.MessageType.SERVICIO && recMenuIt != null) {
                if (aplicacion.settings.recording) {
                    recMenuIt.setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, Aplicacion.instance.settings.activeIconColor));
                } else {
                    // The idle record icon picks the variant that matches whether the active icon
                    // colour is the default colour.
                    recMenuIt.setIcon(iconActiveColor == aplicacion.settings.defaultIconColor ? R.drawable.rec_d : R.drawable.rec_l);
                }

                // The GPS toggle is hidden while recording, because onStartGps refuses to switch
                // GPS off during a recording.
                gpsMenuIt.setVisible(!aplicacion.settings.recording).setTitle(aplicacion.settings.gpsActive ? R.string.qa_trk_gps_off : R.string.qa_trk_gps)
                        .setIcon(IconUtil.tint(aplicacion.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off, iconActiveColor));

                updateDashboard(false);
            }
        }
    };

    public final TrackLogger.TrackListener trackListener = new TrackLogger.TrackListener() {
        @Override
        public void onPointAdded(final TrackPoint2 tp, boolean newSegment) {
            // Points that arrive before a style has loaded are not drawn here; buildTrackLayers
            // later draws the whole track from TrackLogger.
            Style style = mapView.getMapboxMap().getStyle();
            if (style == null) return;
            // On a new segment, the live segment moves into trackLines if it has at least two
            // points; a one-point segment is dropped because a line needs two. Example: a live
            // segment of 5 points becomes a 5-point line in trackLines, and segmentLines restarts
            // empty.
            if (newSegment) {
                if (segmentLines.size() > 1) {
                    LineString ls = LineString.fromLngLats(segmentLines);
                    List<LineString> ll = new ArrayList<>(trackLines.lineStrings());
                    ll.add(ls);
                    trackLines = MultiLineString.fromLineStrings(ll);
                }
                segmentLines = new CopyOnWriteArrayList<>();
                Source trackSrc = SourceUtils.getSource(style, "line-source-t" + trackSourceId);
                // The finished-track source is created lazily under a fresh id when it does not
                // exist yet, for example when the first segment break comes before any track was
                // drawn.
                if (trackSrc == null) {
                    trackSourceId = String.valueOf(random.nextLong());
                    trackSrc = new GeoJsonSource.Builder("line-source-t" + trackSourceId).build();
                    SourceUtils.addSource(style, trackSrc);
                    LineLayer ln = new LineLayer("line-source-t" + trackSourceId + "-ln", "line-source-t" + trackSourceId);
                    ln.lineJoin(LineJoin.ROUND)
                            .lineCap(LineCap.BUTT)
                            .lineColor(aplicacion.settings.trackColor)
                            .lineWidth(aplicacion.settings.trackWidth * 0.5f);
                    LayerUtils.addPersistentLayer(style, ln);
                }
                ((GeoJsonSource) trackSrc).geometry(trackLines);
            }
            // The new point always goes to the live segment. Its source is created the same way if
            // it is missing, then replaced with the whole point list.
            segmentLines.add(Point.fromLngLat(tp.longitude, tp.latitude));
            Source segmentSrc = SourceUtils.getSource(style, "line-source-tcurr_seg" + currentSegmentSourceId);
            if (segmentSrc == null) {
                currentSegmentSourceId = String.valueOf(random.nextLong());
                segmentSrc = new GeoJsonSource.Builder("line-source-tcurr_seg" + currentSegmentSourceId).build();
                SourceUtils.addSource(style, segmentSrc);
                LineLayer ln = new LineLayer("line-source-tcurr_seg" + currentSegmentSourceId + "-ln", "line-source-tcurr_seg" + currentSegmentSourceId);
                ln.lineJoin(LineJoin.ROUND)
                        .lineCap(LineCap.BUTT)
                        .lineColor(aplicacion.settings.trackColor)
                        .lineWidth(aplicacion.settings.trackWidth * 0.5f);
                LayerUtils.addPersistentLayer(style, ln);
            }
            ((GeoJsonSource) segmentSrc).geometry(LineString.fromLngLats(segmentLines));
        }

        @Override
        public void onWaypointAdded(Waypoint waypoint) {
            // Rebuilds the current track's waypoint layers under a new id, so the new waypoint
            // shows.
            refreshTrackRoute();
        }
    };

    public final OnScaleListener onScale = new OnScaleListener() {

        @Override
        public void onScale(StandardScaleGestureDetector detector) {
        }

        @Override
        public void onScaleBegin(StandardScaleGestureDetector detector) {
        }

        @Override
        public void onScaleEnd(StandardScaleGestureDetector detector) {
            // Only the end of a pinch refreshes the zoom label.
            updateZoomLabelText();
        }
    };

    public final OnMoveListener onMove = new OnMoveListener() {

        @Override
        public void onMoveBegin(MoveGestureDetector detector) {
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // Returning false leaves the gesture to the map, so it keeps panning while the
            // coordinates and altitude fields follow the centre.
            updateMapOverlays();
            return false;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            // Any pan ends follow mode, so the next location update does not pull the camera back.
            // The GPS button then appears to resume following.
            following = false;
            if (aplicacion.settings.gpsActive) gpsButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
            updateMapOverlays();
        }
    };

    public final OnIndicatorPositionChangedListener indicatorListener = point -> onLocationIndicatorChanged(point);

    public final CameraAnimationsLifecycleListener cameraListener = new CameraAnimationsLifecycleListener() {
        @Override
        public void onAnimatorCancelling(CameraAnimatorType cameraAnimatorType, ValueAnimator valueAnimator, String s) {
            updateMapOverlays();
            updateZoomLabelText();
        }

        @Override
        public void onAnimatorEnding(CameraAnimatorType cameraAnimatorType, ValueAnimator valueAnimator, String s) {
            updateMapOverlays();
            updateZoomLabelText();
        }

        @Override
        public void onAnimatorInterrupting(CameraAnimatorType cameraAnimatorType, ValueAnimator valueAnimator, String s, ValueAnimator valueAnimator1, String s1) {
            updateMapOverlays();
            updateZoomLabelText();
        }

        @Override
        public void onAnimatorStarting(CameraAnimatorType cameraAnimatorType, ValueAnimator valueAnimator, String s) {
            updateMapOverlays();
            updateZoomLabelText();
        }
    };

    public final OnMapClickListener onMapClickListener = point -> onMapClickQuery(point);
    public final View.OnClickListener onNavigationClick = view -> onWaypointAction(view);

    /**
     * Only online sources with a nonzero tile origin offset can be drawn: addRasterLayerAt maps
     * offset 1 to the XYZ scheme and other values to TMS, and skips 0.
     */
    public static boolean hasTileLevels(MapSource mapSource) {
        return mapSource instanceof OnlineMapSource && ((OnlineMapSource) mapSource).getUrlSource().getOriginOffset() > 0;
    }

    public static OnlineMapSource asRasterLayer(MapSource o) {
        return (OnlineMapSource) o;
    }

    public static OnlineMapSource[] newRasterLayerArray(int count) {
        return new OnlineMapSource[count];
    }

    public static String[] newStringArray(int count) {
        return new String[count];
    }

    public static boolean isMbtiles(MapSource o) {
        return o.getMapType() == MapSource.MapType.MAPBOX_MBTILES;
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void addIconImage(String idString, Bitmap bmp, StyleInterface s1) {
        s1.addImage(idString, bmp);
    }

    /**
     * Messages on the activity handler, which is also passed to TrackLogger.stopRecording. Code
     * 268431361 runs the export flow for the current track and clears the track layers through the
     * callback; 268431362 shows an error toast. Both are skipped once the activity is going away,
     * because they open UI.
     */
    @Override
    public void manageHandlerMessage(Message msg) {
        switch (msg.what) {
            case 268431361:
                if (destroyed || isFinishing()) {
                    return;
                }
                TrackExporter.finishRecording(this, TrackLogger.getInstance().getCurrentTrack(), () -> clearRouteLayers(), 7777);
                return;
            case 268431362:
                if (destroyed || isFinishing()) {
                    return;
                }
                safeToast(R.string.error_no_log_create, 3);
                return;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null, Aplicacion.instance.settings.layoutStyle);

        this.handler = new MiSherlockFragmentActivity.ActivityHandler(this);

        // Restores a pending camera capture first, so onActivityResult for request 6 can still
        // pair the photo after the activity is recreated.
        restoreState(savedInstanceState);

        // Sets the default Mapbox resource options with the stored access token before
        // setContentView inflates the MapView that reads them.
        ResourceOptionsManager.Companion.getDefault(this, SubscriptionUtil.getStoredKey());

        setContentView(R.layout.activity_drawer_3d);

        mapView = findViewById(com.mapbox.maps.R.id.mapView);

        gpsButton = findViewById(R.id.bt_gps);
        gpsButton.setVisibility(View.INVISIBLE);
        centerButton = findViewById(R.id.iv_c);
        extGps = aplicacion.settings.externalGpsPref;

        // Follow mode starts on only when GPS is already active; otherwise the centre button is
        // shown at once.
        following = aplicacion.settings.gpsActive;
        if (!following) {
            centerButton.setVisibility(View.VISIBLE);
        }

        // Last chosen style url and name, with satellite as the default; loadMapStyle writes them
        // back.
        style_url = ProfileUtils.getDefaultPrefs().getString("mb_prf_3d", "mapbox://styles/mapbox/satellite-v9");
        style_name = ProfileUtils.getDefaultPrefs().getString("mb_prf_3d_nm", getString(R.string.satellite));

        lat = getIntent().getDoubleExtra("lat", 0);
        lon = getIntent().getDoubleExtra("lon", 0);
        // Without extras the camera starts at 0,0 with zoom 10.
        zoom = getIntent().getIntExtra("lvl", 10);

        // Icon colour: basic mode uses the default colour; no custom theme, or a theme other than
        // 2, uses the active colour; theme 2 uses the alternative colour only for theme colour
        // 0xFFE7E2E2, and the default colour otherwise.
        iconActiveColor = aplicacion.settings.basicMode ? aplicacion.settings.defaultIconColor : (!aplicacion.settings.customTheme || aplicacion.settings.themeId != 2) ?
                aplicacion.settings.activeIconColor : (aplicacion.settings.themeColor == 0xFFE7E2E2 ? aplicacion.settings.altIconColor : aplicacion.settings.defaultIconColor);

        // Preferences must be read before the style loads, because setupMapStyle and the symbol
        // builders read the overlap, cluster, name and puck flags.
        loadPreferences();

        shortcutManager = new ShortcutManager(this);

        // a style that can't be loaded here finishes the activity
        if (!loadMapStyle(style_url, style_name, false)) return;

        // The camera plugin is fetched only after a style load was started; when loadMapStyle
        // finished the activity, onCreate returns before this line and camera stays null.
        camera = CameraAnimationsUtils.getCamera(mapView);

        camera.addCameraAnimationsLifecycleListener(cameraListener);
        TrackLogger.getInstance().addListener(trackListener);
        // -1 when the extra is absent, which means live mode.
        trackId = getIntent().getLongExtra("tkid", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBar();

        // Fills mapas and alphas from the profile; setupMapStyle draws them once the style is
        // ready.
        loadRasterLayers();

        // Stored-track mode has no GPS button; live mode takes the route being followed from
        // RouteTracker.
        if (trackId > -1) {
            gpsButton.setVisibility(View.GONE);
        } else {
            route = RouteTracker.getInstance().getCurrentRoute();
        }

        llDashboard = findViewById(R.id.dashboard);
        dashboard_sc = findViewById(R.id.SC_dashboard);
        LinearLayoutObservable observable = findViewById(R.id.down_cap);
        dashboard = observable;
        // The dashboard is built once the bottom container reports a nonzero width, through
        // onDashboardObserved.
        observable.setObservador((width, height) -> onLayoutObserved(observable, width, height));
        dashboardMode = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getBoolean("dashboard_dash2", true);

        Window w = getWindow();
        // The window draws edge to edge behind the bars; onApplyInsets then pads the toolbar,
        // dashboard and drawer.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if ((aplicacion.settings.nightMode || aplicacion.settings.basicMode) && !aplicacion.settings.darkStatusBar) {
            toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The status bar is semi-transparent black when darkStatusBar is set, and fully
        // transparent otherwise.
        w.setStatusBarColor(aplicacion.settings.darkStatusBar ? getResources().getColor(R.color.black_semi_transparent) : 0);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> onApplyInsets(v, insets));
        aplicacion.eventBus.subscribe(TypedMessage.TYPE, onTrackMessage);
        setupDrawer(toolbar);

        if (aplicacion.settings.appImmers) hideSystemUi();
        else applyFullscreen();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // From API 28 the content also extends into short-edge display cutouts; applyWindowInsets
        // folds the cutout inset into the padding.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
    }

    public final void setupDrawer(Toolbar toolbar) {
        drawerLayout = findViewById(R.id.drawer_layout);
        // Scrim colour 0 leaves the map undimmed behind an open drawer. The menu controller
        // receives trackId as well.
        drawerLayout.setScrimColor(0);
        new DrawerMenuController().setup(toolbar, drawerLayout, this, trackId);
    }

    public final void hideSystemUi() {
        // Sticky immersive mode: the bars hide and show only briefly on a swipe.
        // onWindowFocusChanged applies it again whenever focus returns.
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public final StyleContract.StyleExtension buildTerrainStyle(String url) {
        StyleExtensionImpl.Builder builder = new StyleExtensionImpl.Builder(url);
        RasterDemSource source = new RasterDemSource(new RasterDemSource.Builder("TERRAIN_SOURCE").tileSize(514L));
        source.url("mapbox://mapbox.mapbox-terrain-dem-v1");
        builder.addSource(source);
        Terrain terrain = new Terrain("TERRAIN_SOURCE");
        terrain.exaggeration(1.1);
        builder.setTerrain(terrain);
        return builder.build();
    }

    public final void restoreState(Bundle savedInstanceState) {
        // Only the pending capture request is restored; everything else is rebuilt from settings
        // and intent extras.
        if (savedInstanceState != null) {
            photoUri = (MediaCaptureUtils.CaptureRequest) savedInstanceState.getSerializable("photoUriS");
        }
    }

    public final void onDashboardObserved(LinearLayoutObservable ulv, int width) {
        // Widths of zero from early layout passes are ignored. The build is posted to run after
        // the current layout pass, and onLayoutChanged removes the observer, so it runs once with
        // a forced rebuild.
        if (width > 0) {
            aplicacion.postDelayed(() -> onLayoutChanged(ulv), 0L);
        }
    }

    public final void onLayoutChanged(LinearLayoutObservable ulImage) {
        ulImage.clearObserver();
        updateDashboard(true);
    }

    public final void onLayoutObserved(LinearLayoutObservable ll, int w, int h) {
        onDashboardObserved(ll, w);
    }

    // returns false when the style can't be shown here and the activity is finished
    public final boolean loadMapStyle(String url, String name, boolean reload) {
        // Stored before the load, so the load callbacks and setupMapStyle see the new url.
        this.style_url = url;
        this.style_name = name;

        // mapbox urls load with terrain. Local .map.json files are read and loaded as JSON. A file
        // that cannot be read falls back to satellite with terrain, and that url is then the one
        // saved. Any other url finishes the activity.
        if (url.startsWith("mapbox")) {
            mapView.getMapboxMap().loadStyle(buildTerrainStyle(style_url), style -> onStyleLoaded(reload, style), data -> onStyleError(data));
        } else if (style_url.endsWith(".map.json")) {
            try {
                File file = new File(style_url);
                byte bytes[] = FileUtils.readFileBytes(file);
                // The bytes are decoded with the platform default charset.
                String json = new String(bytes);
                mapView.getMapboxMap().loadStyleJson(json, style -> onStyleLoadedJson(reload, style),
                        data -> onStyleJsonError(data));
            } catch (IOException e) {
                style_url = "mapbox://styles/mapbox/satellite-v9";
                style_name = getString(R.string.satellite);
                mapView.getMapboxMap().loadStyle(buildTerrainStyle("mapbox://styles/mapbox/satellite-v9"), style -> onFallbackStyleLoaded(reload, style),
                        data -> onFallbackStyleError(data));
            }
        } else {
            finish();
            return false;
        }

        // Saved as soon as the load starts, so the next launch reopens this style.
        ProfileUtils.getDefaultEditor().putString("mb_prf_3d", style_url)
                .putString("mb_prf_3d_nm", style_name)
                .apply();
        if (aplicacion.messenger.hasListeners(mapa_s.field)) {
            mapa_s.value = style_name;
            aplicacion.messenger.publish(mapa_s);
        }
        return true;
    }

    public static void onStyleError(MapLoadingErrorEventData data) {
    }

    public static void onStyleJsonError(MapLoadingErrorEventData data) {
    }

    public static void onFallbackStyleError(MapLoadingErrorEventData data) {
    }

    public final void onStyleLoadedJson(boolean reload, Style style) {
        setupMapStyle(style, reload);
    }

    public final void onFallbackStyleLoaded(boolean reload, Style style) {
        setupMapStyle(style, reload);
    }

    public final void onStyleLoaded(boolean reload, Style style) {
        setupMapStyle(style, reload);
    }

    public final void setupMapStyle(Style style, boolean reload) {
        // Runs after each style load, first or switched, so the gesture listeners exist only once
        // a style is up.
        GesturesPlugin gestures = GesturesUtils.getGestures(mapView);
        gestures.addOnMoveListener(onMove);
        gestures.addOnScaleListener(onScale);
        gestures.addOnMapClickListener(onMapClickListener);

        // Live mode: terrain overlays for mapbox urls, camera at the saved position with a
        // 60-degree pitch, and on a first load the route, the recorded track and the location
        // puck. A reload skips those, because they were added as persistent layers, which the
        // Mapbox SDK keeps across style changes.
        if (trackId < 0) {
            if (style_url.startsWith("mapbox")) addTerrainLayers(style);

            CameraOptions cam = new CameraOptions.Builder()
                    .zoom(zoom * 1.0)
                    .pitch(60d)
                    .center(Point.fromLngLat(lon, lat))
                    .build();
            mapView.getMapboxMap().setCamera(cam);
            // Counted after the terrain layers and before the sky and overlays, so it marks the
            // index where raster overlays begin.
            rasterLayersCount = mapView.getMapboxMap().getStyle().getStyleLayers().size();

            if (!reload) {
                if (route != null) {
                    // The old id is kept before a new one is drawn, so the worker result removes
                    // the previous layers by name and adds new ones under the new id.
                    String oldSourceId = "line-source-r" + routeSourceId;
                    routeSourceId = String.valueOf(random.nextLong());
                    buildRouteFeaturesAsync(route, style, oldSourceId, "line-source-r" + routeSourceId);
                }

                Track actualTrack = TrackLogger.getInstance().getCurrentTrack();
                final String oldSourceId = "line-source-t" + trackSourceId;
                trackSourceId = String.valueOf(random.nextLong());
                // Draws the whole current track, including points recorded before this screen
                // opened.
                buildRouteAsync(actualTrack, aplicacion.settings.trackColor, style, oldSourceId, "line-source-t" + trackSourceId);

                if (aplicacion.settings.gpsActive) {
                    enableLocation();
                }
            }

            if (aplicacion.messenger.hasListeners(mapa_s.field)) {
                mapa_s.value = style_name;
                aplicacion.messenger.publish(mapa_s);
            }
        } else {
            // Stored-track mode skips terrain overlays and camera setup; loadRouteLayer flies to
            // the track's bounds instead.
            rasterLayersCount = mapView.getMapboxMap().getStyle().getStyleLayers().size();
            if (!reload) loadRouteLayer(style);
        }

        // An atmosphere sky layer is added on every style load.
        SkyLayer skyLayer = new SkyLayer("sky-layer");
        MapViewUtils.INSTANCE.applySky(skyLayer, SkyType.ATMOSPHERE);

        LayerUtils.addLayer(style, skyLayer);

        // raster layers go on top of the style's own layers
        for (int i = 0; i < mapas.size(); i++) {
            // Each stored overlay returns with its saved opacity, in saved order.
            addRasterLayerAt(mapas.get(i), alphas.get(i), rasterLayersCount + i);
        }
    }

    public final void addTerrainLayers(Style style) {
        // Each overlay is added only when its setting is on; onAction flips a setting and reloads
        // the style to apply it. The hillshade goes just below the style's
        // waterway-river-canal-shadow layer when that layer exists, and on top otherwise.
        if (Aplicacion.instance.settings.hillshadeEnabled) {
            SourceUtils.addSource(style, new RasterDemSource(new RasterDemSource.Builder("hillshade-source").url("mapbox://mapbox.terrain-rgb")));

            HillshadeLayer shade = new HillshadeLayer("hillshade-layer", "hillshade-source").hillshadeHighlightColor(Color.parseColor("#008924"))
                    .hillshadeShadowColor(Color.BLACK);
            if (LayerUtils.getLayer(style, "waterway-river-canal-shadow") != null)
                LayerUtils.addLayerBelow(style, shade, "waterway-river-canal-shadow");
            else LayerUtils.addLayer(style, shade);
        }

        // Contours come from the contour source layer of the Mapbox terrain vector tileset: a
        // brown line for each contour, plus labels made from the ele attribute with " m" appended,
        // such as 1200 m.
        if (Aplicacion.instance.settings.contourEnabled) {
            SourceUtils.addSource(style, new VectorSource(new VectorSource.Builder("terrain-data").url("mapbox://mapbox.mapbox-terrain-v2")));

            LineLayer terrainData = new LineLayer("terrain-data", "terrain-data");
            terrainData.sourceLayer("contour");
            terrainData.lineJoin(LineJoin.ROUND)
                    .lineCap(LineCap.BUTT)
                    .lineColor(Color.parseColor("#a52a2a"))
                    .lineWidth(1d);
            LayerUtils.addLayer(style, terrainData);

            // Labels appear from zoom 12, follow the line with at most 25 degrees of bend between
            // characters, stay aligned to the viewport, and are shifted density × 6 pixels
            // sideways. The size goes from 12 at zoom 15 to 12 at zoom 20, so it stays 12.
            SymbolLayer labs = new SymbolLayer("terrain-data-labs", "terrain-data");
            labs.sourceLayer("contour");
            labs.iconAllowOverlap(true)
                    .iconIgnorePlacement(true)
                    .textColor(0xFFA52A2A)
                    .minZoom(12d)
                    .textHaloWidth(1d)
                    .textHaloColor(Color.WHITE)
                    .symbolPlacement(Expression.literal("line"))
                    .textTranslate(Arrays.asList(Aplicacion.instance.settings.density * 6.0, 0d))
                    .textField(Expression.concat(Expression.get("ele"), Expression.literal(" m")))
                    .textPitchAlignment(Expression.literal("viewport"))
                    .textMaxAngle(25d)
                    .textPadding(5d)
                    .textSize(Expression.interpolate(
                            Expression.linear(),
                            Expression.zoom(),
                            Expression.literal(15L), Expression.literal(12L),
                            Expression.literal(20L), Expression.literal(12L)
                    ));
            LayerUtils.addLayer(style, labs);
        }
    }

    /**
     * Removes the track, live segment and waypoint layers (with the waypoint cluster layers) and
     * empties both geometries, so a new track starts blank.
     */
    public final void clearRouteLayers() {
        Style style = mapView.getMapboxMap().getStyle();

        // Ids are built from the current static suffixes, so only the most recently drawn layers
        // are removed.
        removeLayerAndSource(style, "line-source-t" + trackSourceId, "line-source-t" + trackSourceId + "-ln");

        removeLayerAndSource(style, "line-source-tcurr_seg" + currentSegmentSourceId, "line-source-tcurr_seg" + currentSegmentSourceId + "-ln");

        removeLayerAndSource(style, "line-source-tw" + waypointSourceId + "-sy", "line-source-tw" + waypointSourceId + "-sy-ly");
        // Every cluster layer shares the -sy source; removeLayerAndSource checks that each id
        // exists, so the repeated source removals after the first do nothing.
        for (int i = 0; i < CLUSTER_STEPS.length; i++) {
            removeLayerAndSource(style, "line-source-tw" + waypointSourceId + "-sy", "line-source-tw" + waypointSourceId + "cl_ly" + i);
        }
        removeLayerAndSource(style, "line-source-tw" + waypointSourceId + "-sy", "line-source-tw" + waypointSourceId + "count_cluster");

        // Emptying the geometries keeps trackListener from adding the old lines back at the next
        // segment break.
        trackLines = MultiLineString.fromLineStrings(new ArrayList<>());
        segmentLines = new CopyOnWriteArrayList<>();
    }

    public final void loadRouteLayer(Style routeStyle) {
        // Loads the track for stored-track mode on a worker while a progress dialog runs;
        // cancelling the dialog cancels the task and closes the screen.
        LoadTask task = new LoadTask() {

            public final void onLoaded(final Track retorno, Style style) {
                dismissProgressDialog();
                // The dialog is dismissed before the checks, so it never outlives a cancelled or
                // finishing screen.
                if (cancelled || destroyed || isFinishing()) return;
                route = retorno;
                final String oldSourceId = "line-source-r" + routeSourceId;
                routeSourceId = String.valueOf(random.nextLong());
                buildRouteFeaturesAsync(route, style, oldSourceId, "line-source-r" + routeSourceId);
                // Padding of density × 25 pixels on each side; with density 3 that is 75 pixels.
                double d = aplicacion.settings.density * 25.0f;
                // bounds is read as south, north, west, east: the southwest corner is (bounds[2],
                // bounds[0]) and the northeast corner is (bounds[3], bounds[1]), both given as
                // lon, lat.
                CameraOptions position = mapView.getMapboxMap().
                        cameraForCoordinateBounds(
                                new CoordinateBounds(Point.fromLngLat(route.bounds[2], route.bounds[0]),
                                        Point.fromLngLat(route.bounds[3], route.bounds[1])), new EdgeInsets(d, d, d, d), 0d, 0d);
                camera.flyTo(position, flyOptions);
            }

            @Override
            public void run() {
                // A route that is already set is reused; otherwise the track is read from the
                // database by trackId. A null result or a cancel ends the task without drawing.
                Track retorno = route;
                if (retorno == null)
                    retorno = TrackDbOps.loadTrack(trackId, true, true, false);
                if (cancelled || retorno == null) return;
                // Every segment is given the default track width before drawing.
                for (unnamed.TrackPath path : retorno.getSegments()) path.lineWidth = Aplicacion.instance.settings.defaultTrackWidth;
                Track finalRetorno = retorno;
                runOnUiThread(() -> onLoaded(finalRetorno, routeStyle));
            }
        };
        displayProgressDialog(getString(R.string.proceso_largo), dialog -> onProgressCancel(task, dialog), false, aplicacion.settings.progressDelay);
        aplicacion.getWorkerPool().submit(task);
    }

    public final void onProgressCancel(LoadTask task, DialogInterface dialog) {
        // Closing the screen on cancel means stored-track mode never stays open without its track.
        task.cancel();
        finish();
    }

    public final void buildRouteAsync(Track route, int color, final Style style, final String sourceIdOld, final String sourceIdNew) {
        // Both async builders run on the shared worker pool and carry the style reference through
        // to the UI callback.
        aplicacion.getWorkerPool().execute(() -> buildTrackLayers(route, sourceIdOld, sourceIdNew, style, color));
    }

    public final void buildRouteFeaturesAsync(final Track route, final Style style, final String sourceIdOld, final String sourceIdNew) {
        aplicacion.getWorkerPool().execute(() -> buildRouteFeatures(route, style, sourceIdOld, sourceIdNew));
    }

    // runs in a background thread
    public final void buildTrackLayers(Track route, String sourceIdOld, String sourceIdNew, final Style style, int color) {
        ArrayList<LineString> lineStringList = new ArrayList<>();
        // The current segment is left out of the finished lines and returned on its own, so
        // trackListener can keep adding points to it.
        TrackPath actual = route.getCurrent();

        for (TrackPath ts : route.getSegments()) {
            // Segments with zero or one point cannot form a line. Removing repeated points can
            // also leave fewer than two, which is why the count is checked again.
            if (ts.size() <= 1 || ts == actual) continue;
            List<Point> pointList = segmentToPoints(ts);
            if (pointList.size() > 1) {
                LineString ls = LineString.fromLngLats(pointList);
                lineStringList.add(ls);
            }
        }
        final List<Point> segmentPointsTrack = segmentToPoints(route.getCurrent());

        // Nothing is drawn once the activity is destroyed.
        if (!destroyed) runOnUiThread(() -> drawRouteLayers(lineStringList, sourceIdOld, sourceIdNew, style, color, segmentPointsTrack, route));
    }

    // runs in a background thread
    public final void buildRouteFeatures(Track route, final Style style, String sourceIdOld, String sourceIdNew) {
        // Unlike buildTrackLayers, every segment is included, and each carries its own colour in
        // the cl property, which addRouteLayer reads per feature. With no segment to draw nothing
        // is scheduled, and the old route layers stay.
        ArrayList<Feature> featureList = new ArrayList<>();

        for (TrackPath ts : route.getSegments()) {
            if (ts.size() <= 1) continue;
            List<Point> pointList = segmentToPoints(ts);
            if (pointList.size() > 1) {
                LineString ls = LineString.fromLngLats(pointList);
                Feature f = Feature.fromGeometry(ls);
                f.addStringProperty("cl", colorToRgba(ts.lineColor));
                featureList.add(f);
            }
        }

        if (!featureList.isEmpty() && !destroyed) runOnUiThread(() -> addRouteLayer(style, sourceIdOld, sourceIdNew, featureList, route));
    }

    // consecutive repeated positions are skipped
    public final List<Point> segmentToPoints(TrackPath segment) {
        List<Point> points = new ArrayList<>();
        // An empty segment returns an empty list without touching its read lock; otherwise the
        // finally releases the lock even if reading fails. Only repeats in a row are dropped: A,
        // A, B, A gives A, B, A.
        if (segment.size() > 0) {
            try {
                Iterator iterator = segment.readPoints().iterator();
                GeoPoint previous = null;
                while (iterator.hasNext()) {
                    GeoPoint point = (TrackPoint2) iterator.next();
                    if (previous == null || point.latitude != previous.latitude || point.longitude != previous.longitude) {
                        points.add(Point.fromLngLat(point.longitude, point.latitude));
                    }
                    previous = point;
                }
            } finally {
                segment.releaseReadLock();
            }
        }
        return points;
    }

    public final String colorToRgba(int color) {
        // Uses Locale.US so the alpha always has a decimal point; in a comma locale the number
        // would split into two arguments of the rgba string. Channels are rounded to whole numbers
        // and alpha to four decimals.
        float[] rgba = ColorUtils.INSTANCE.colorToRgbaArray(color);
        return String.format(Locale.US, "rgba(%.0f, %.0f, %.0f, %.4f)", rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    public final void addRouteLayer(final Style style, String sourceIdOld, final String sourceIdNew, ArrayList<Feature> featureList, Track route) {
        // Removes the previous route line by its old id and adds the features under the new id,
        // colouring each line from its cl property through to-color. The route's waypoints are
        // then rebuilt under a fresh line-source-rw id.
        if (destroyed) return;
        removeLayerAndSource(style, sourceIdOld, sourceIdOld + "-ln");
        GeoJsonSource source = new GeoJsonSource.Builder(sourceIdNew).featureCollection(FeatureCollection.fromFeatures(featureList)).build();
        try {
            SourceUtils.addSource(style, source);
        } catch (MapboxStyleException e) {
        }
        LineLayer ln = new LineLayer(sourceIdNew + "-ln", sourceIdNew);
        ln.lineJoin(LineJoin.ROUND)
                .lineCap(LineCap.BUTT)
                .lineColor(Expression.toColor(Expression.get("cl")))
                .lineWidth(aplicacion.settings.trackWidth * 0.5f);
        LayerUtils.addPersistentLayer(style, ln);
        String oldWaypointSourceId = "line-source-rw" + wpt_sourceid_route;
        wpt_sourceid_route = String.valueOf(random.nextLong());
        addWaypointLayers(route, style, oldWaypointSourceId, "line-source-rw" + wpt_sourceid_route);
    }

    public final void drawRouteLayers(ArrayList<LineString> lst, String sourceIdOld, String sourceIdNew, final Style style, int color, List<Point> segmentActual, Track route) {
        // UI-thread half of buildTrackLayers. Finished lines replace trackLines only when there
        // are some, and the live segment is replaced under a fresh id only when it has points; an
        // empty list leaves the existing layers in place. Waypoints are rebuilt in every case.
        if (!lst.isEmpty()) {
            trackLines = addMultiLineLayer(sourceIdOld, sourceIdNew, lst, style, color);
        }
        if (!segmentActual.isEmpty()) {
            removeLayerAndSource(style, "line-source-tcurr_seg" + currentSegmentSourceId, "line-source-tcurr_seg" + currentSegmentSourceId + "-ln");
            segmentLines = new CopyOnWriteArrayList<>(segmentActual);
            currentSegmentSourceId = String.valueOf(random.nextLong());
            SourceUtils.addSource(style, new GeoJsonSource.Builder("line-source-tcurr_seg" + currentSegmentSourceId)
                    .geometry(LineString.fromLngLats(segmentLines)).build());
            LineLayer ln = new LineLayer("line-source-tcurr_seg" + currentSegmentSourceId + "-ln", "line-source-tcurr_seg" + currentSegmentSourceId);
            ln.lineJoin(LineJoin.ROUND)
                    .lineCap(LineCap.BUTT)
                    .lineColor(aplicacion.settings.trackColor)
                    .lineWidth(aplicacion.settings.trackWidth * 0.5f);
            LayerUtils.addPersistentLayer(style, ln);
        }
        String oldWaypointSourceId = "line-source-tw" + waypointSourceId;
        waypointSourceId = String.valueOf(random.nextLong());
        addWaypointLayers(route, style, oldWaypointSourceId, "line-source-tw" + waypointSourceId);
    }

    public final void onNewPoint(boolean rapido) {
        // Chooses where a new waypoint goes. The GPS candidate is the recorder's current fix while
        // recording, otherwise the last puck position. With a GPS candidate and follow mode off,
        // the user picks GPS or map centre; in follow mode GPS wins; with no candidate the map
        // centre is used. rapido means a photo waypoint; otherwise the creation screen opens.
        Location loc = aplicacion.settings.recording ? TrackLogger.getInstance().getCurrentLocation() : null;
        Point point = aplicacion.settings.recording ? null : lastPoint;
        Point p = mapView.getMapboxMap().getCameraState().getCenter();
        double lat = p.latitude();
        double lon = p.longitude();

        // DEM height at the map centre, used as the altitude fallback; -9999 or lower means no
        // data.
        float alt = CompositeElevationProvider.getDefault().getElevation(lat, lon);
        if (loc != null || point != null) {
            if (!following) {
                final float mapAlt = alt;
                new DialogWrapper.DialogBuilder(this)
                        .setTitle(R.string.options)
                        .setMessage(R.string.where_wpt)
                        .setPositiveButton(getString(R.string.map_centre), (dialog, which) -> onPositionChosen(rapido, p, mapAlt, dialog, which))
                        .setNegativeButton(getString(R.string.gps_pos), (dialog, which) -> onLocationChosen(loc, point, mapAlt, rapido, dialog, which))
                        .create().show();
                return;
            } else {
                lat = loc != null ? loc.getLatitude() : point.latitude();
                lon = loc != null ? loc.getLongitude() : point.longitude();
                // A fix without altitude keeps the DEM height read at the map centre.
                alt = loc != null && loc.hasAltitude() ? (float) loc.getAltitude() : alt;
            }
        }

        if (rapido) {
            addWaypoint(lat, lon, alt);
        } else {
            startWaypointCreation(lat, lon, alt);
        }
    }

    public final void onPositionChosen(boolean rapido, Point p, float alt, DialogInterface dialog, int which) {
        // Map centre was chosen, so the DEM height read there goes with it.
        if (rapido) {
            addWaypoint(p.latitude(), p.longitude(), alt);
        } else {
            startWaypointCreation(p.latitude(), p.longitude(), alt);
        }
    }

    public final void onLocationChosen(Location loc, Point point, float alt1, boolean rapido, DialogInterface dialog, int which) {
        // Same rule as the follow-mode branch of onNewPoint: the recorder fix wins over the puck
        // position, and a fix without altitude falls back to the map-centre height.
        double lat = loc != null ? loc.getLatitude() : point.latitude();
        double lon = loc != null ? loc.getLongitude() : point.longitude();
        float alt = loc != null && loc.hasAltitude() ? (float) loc.getAltitude() : alt1;
        if (rapido) {
            addWaypoint(lat, lon, alt);
        } else {
            startWaypointCreation(lat, lon, alt);
        }
    }

    public final void startWaypointCreation(double lat, double lon, float alt) {
        // Opens the creation screen for the current track with the next index, for example 4 when
        // it already has 3 waypoints. Altitude is passed only when it is above -9999. The result,
        // with request 33, lands in the final branch of onActivityResult.
        Intent intent = new Intent(this, ActivityWptCreation.class);
        intent.putExtra("track_id", TrackLogger.getInstance().getCurrentTrack().dbId);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("index", TrackLogger.getInstance().getCurrentTrack().getWaypoints().size() + 1);
        if (alt > -9999f) intent.putExtra("alt", alt);
        startActivityForResult(intent, 33);
    }

    public final void addWaypoint(double lat, double lon, float alt) {
        // When no altitude is known, the DEM lookup is repeated at the target point, and 0 is sent
        // if there is still none. The capture request is kept in photoUri, saved across restarts,
        // and request 6 brings the result back.
        if (alt <= -9999f) alt = CompositeElevationProvider.getDefault().getElevation(lat, lon);
        photoUri = MediaCaptureUtils.startCamera(this, 6, lon, lat, alt <= -9999f ? 0f : alt);
    }

    public final boolean onMapClickQuery(Point point) {
        // Queries rendered features at the tapped pixel in three layers: current-track waypoints,
        // route waypoints and the viewshed marker. The answer comes back asynchronously; returning
        // true marks the click as handled.
        MapboxMap mbm = mapView.getMapboxMap();
        if (mbm.getStyle() != null) {
            ScreenCoordinate coord = mbm.pixelForCoordinate(point);
            RenderedQueryGeometry renderedQueryGeometry = new RenderedQueryGeometry(coord);
            String[] paellera = new String[]{"line-source-tw" + waypointSourceId + "-sy-ly", "line-source-rw" + wpt_sourceid_route + "-sy-ly", "viewshed_v" + viewshedlayerSourceId + "-sy-ly"};
            RenderedQueryOptions renderedQueryOptions = new RenderedQueryOptions(List.of(paellera), null);
            mbm.queryRenderedFeatures(renderedQueryGeometry, renderedQueryOptions, expected -> onQueryResult(expected));
        }
        return true;
    }

    public final void onQueryResult(Expected<String, List<QueriedFeature>> stringListExpected) {
        // Query errors are ignored; only a value holding a list reaches showWaypointsAt.
        if (stringListExpected.isValue()) {
            List<QueriedFeature> lst = stringListExpected.getValue();
            if (lst != null) showWaypointsAt(lst);
        }
    }

    public final void onMoveMapChoice(DialogInterface dialog, int which) {
        // Indexes match the three entries kept by showMoveMapDialog: 0 asks for coordinates, 1
        // goes to the route start, 2 goes to the first point of the current track. A track without
        // points leaves the camera still.
        switch (which) {
            case 0:
                showMoveMapCoords();
                break;
            case 1:
                flyToRouteStart();
                break;
            case 2:
                GeoPoint gp = TrackLogger.getInstance().getCurrentTrack().getFirstPoint();
                if (gp != null) flyToPosition(gp.latitude, gp.longitude);
                break;
            default:
                break;
        }
    }

    public final void showMoveMapCoords() {
        new CoordinateInputDialog(this, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.NaN, Double.NaN, false, false, this, R.string.qa_move_map2);
    }

    @Override
    public void onCoordinatesSet(double[] coords, CoordinateInputDialog dialog) {
        // coords[0] is latitude and coords[1] longitude. NaN or out-of-range values are ignored,
        // so 95, 10 does nothing.
        if (Double.isNaN(coords[0]) || Double.isNaN(coords[1]) || coords[1] < -180 || coords[1] > 180 || coords[0] < -90 || coords[0] > 90)
            return;
        flyToPosition(coords[0], coords[1]);
    }

    public final void flyToRouteStart() {
        if (route != null) {
            GeoPoint gp = route.getFirstPoint();
            if (gp != null) flyToPosition(gp.latitude, gp.longitude);
        }
    }

    public final void showMoveMapDialog() {
        // copyOfRange keeps entries 0 to 2, matching the three cases in onMoveMapChoice.
        String[] cut = Arrays.copyOfRange(getResources().getStringArray(R.array.entries_list_ira_entr), 0, 3);
        new ListDialogBuilder().show(this, (di, index) -> onMoveMapChoice(di, index), cut, getString(R.string.move_to));
    }

    public final void showDashboardDialog() {
        // Hides the dashboard and opens the viewshed panel on the bottom container; reloadContent
        // brings the dashboard back. A second call while the dashboard is hidden does nothing. A
        // camera pitched above 1 degree shows a one-time warning first.
        if (dashboard_hidden) {
            return;
        }
        if (hideDashboard()) {
            if (mapView.getMapboxMap().getCameraState().getPitch() > 1d)
                EventLogger.showOnce(getString(R.string.warn_3d_pitch), "3d_wrn_pit", this, null);

            new ViewshedTool(this, null, (panel, accept) -> onPickResult(panel, accept)).show(dashboard, 0, 0);
        }
    }

    private boolean hideDashboard() {
        dashboard_hidden = true;
        llDashboard.setVisibility(View.GONE);
        return true;
    }

    public final void showViewshedTool() {
        // With the tool setting, the user picks distance and options in a panel. Otherwise the
        // viewshed runs at once with a NaN distance, which computeViewshed turns into a box based
        // on zoom.
        if (aplicacion.settings.viewshedAsTool)
            showDashboardDialog();
        else {
            computeViewshedAt(Float.NaN, false);
        }
    }

    public final void computeViewshedAt(float dist, boolean nonvisible) {
        // Camera state is read here on the UI thread and handed to the worker, so the worker never
        // touches the map.
        CameraState state = mapView.getMapboxMap().getCameraState();
        safeToast(R.string.proceso_largo, 4);
        aplicacion.getWorkerPool().execute(() -> computeViewshed(state, dist, nonvisible));
    }

    public final void onPickResult(BottomSheetPanel dialog, boolean accept) {
        if (!accept) return;
        ViewshedTool tool = (ViewshedTool) dialog;
        computeViewshedAt(tool.getDistance(), tool.isNonVisible());
    }

    public final void loadPreferences() {
        // Reads per-profile 3D display flags; onAction writes the same keys back when a flag is
        // toggled.
        SharedPreferences settings = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        show_names_b = settings.getBoolean("3d_iu_st", true);
        show_dash_b = settings.getBoolean("3d_iu_sd", true);
        rotate_dir_b = settings.getBoolean("3d_iu_rb", true);
        allow_overlap_b = settings.getBoolean("3d_iu_a_o", true);
        cluster_b = settings.getBoolean("3d_iu_clus", true);
        volume_voice = settings.getBoolean("vol_voice", false);
        default_position_i = settings.getBoolean("def_puck", false);
        volume_zoom = settings.getBoolean("app_zoom_vol_en", true);
    }

    public boolean isAllowOverlap() {
        return allow_overlap_b;
    }

    public boolean isCluster() {
        return cluster_b;
    }

    public boolean isDefaultPuck() {
        return default_position_i;
    }

    public boolean hasRasterLayers() {
        return !mapas.isEmpty();
    }

    public boolean isRotateDir() {
        return rotate_dir_b;
    }

    public boolean isShowDash() {
        return show_dash_b;
    }

    public boolean isShowNames() {
        return show_names_b;
    }

    public final void showReplayDialog() {
        View view = View.inflate(this, R.layout.replay, null);

        CheckBox checkBox = view.findViewById(R.id.cb_keep), cb_man = view.findViewById(R.id.cb_man), cb_wpts = view.findViewById(R.id.cb_wpts);
        // The waypoint option is hidden when the route has none. Confirming passes the pause field
        // and the three check boxes to startReplay.
        if (route != null && route.getWaypoints().isEmpty()) cb_wpts.setVisibility(View.GONE);
        EditText et_time = view.findViewById(R.id.et_time);
        new DialogFactory.Builder(this)
                .setCustomView(view)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> startReplay(et_time, checkBox, cb_man, cb_wpts, dialog, which))
                .create().show();
    }

    public final void startReplay(EditText et_time, CheckBox checkBox, CheckBox cb_man, CheckBox cb_wpts, DialogInterface di, int which) {
        // The pause field is in seconds, so 3 becomes 3000 ms; empty or non-numeric text gives 0.
        long pause;
        try {
            pause = Long.parseLong(et_time.getText().toString()) * 1000L;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            pause = 0L;
        }
        startReplayPlayback(checkBox.isChecked(), pause, cb_man.isChecked(), cb_wpts.isChecked());
    }

    public final void startReplayPlayback(boolean keepScreen, long pause, boolean simple, boolean with_w) {
        // Needs a route with points. A wake lock is taken only if none is held, and adquiered
        // records that, so the finish callbacks release only a lock taken here. Any running replay
        // is cancelled, follow mode ends, and the animator starts 200 ms later.
        final Track track = route;
        if (track == null || track.size() <= 0) return;
        boolean adquiered = wl == null || !wl.isHeld();
        if (adquiered) acquireWakeLock();
        if (routeReplay != null) routeReplay.cancel();
        following = false;
        if (aplicacion.settings.gpsActive) gpsButton.setVisibility(View.VISIBLE);
        centerButton.setVisibility(View.INVISIBLE);

        routeReplay = new RouteFlyOverAnimator();

        // Layer ids passed to the animator: the route line, plus the route waypoint symbols, the
        // three cluster bands and the count layer when waypoints are included. hideRouteLayers
        // makes the same ids visible again.
        final String[] sources = !with_w ? new String[]{"line-source-r" + routeSourceId + "-ln"} : new String[]{"line-source-r" + routeSourceId + "-ln",
                "line-source-rw" + wpt_sourceid_route + "-sy-ly", "line-source-rw" + wpt_sourceid_route + "cl_ly0",
                "line-source-rw" + wpt_sourceid_route + "cl_ly1", "line-source-rw" + wpt_sourceid_route + "cl_ly2", "line-source-rw" + wpt_sourceid_route + "count_cluster"};

        handler.postDelayed(() -> startReplayAnimation(track, adquiered, sources, keepScreen, pause, simple), 200L);
    }

    public final void startReplayAnimation(Track route, boolean adquiered, String[] sources, boolean keepScreen, long pause, boolean simple) {
        // The animator gets its own source and layer ids, caca and caca-ly, which hideRouteLayers
        // removes afterwards.
        routeReplay.flyOverRoute(route, mapView, () -> onLoadFinished(adquiered), () -> onLoadFailed(adquiered), "caca", "caca-ly",
                sources, keepScreen, pause, simple);
    }

    public final void onLoadFinished(boolean wakeLockTaken) {
        // On success the final view stays for 5 seconds before the route layers return;
        // onLoadFailed restores them at once.
        routeReplay = null;
        aplicacion.postDelayed(runnableOnResume, 5000L);
        if (wakeLockTaken) releaseWakeLock();
    }

    public final void onLoadFailed(boolean wakeLockTaken) {
        routeReplay = null;
        runnableOnResume.run();
        if (wakeLockTaken) releaseWakeLock();
    }

    public final void showHelp() {
        new DialogWrapper.DialogBuilder(this).setTitle(R.string.qa_orux_help).setMessage(R.string.help_3d).setPositiveButton(getString(R.string.ok), null).create().show();
    }

    public void followGps(View view) {
        // Button handler: resumes follow mode and flies to the last puck position, if there is
        // one; later updates keep the camera on it.
        following = true;
        gpsButton.setVisibility(View.INVISIBLE);
        centerButton.setVisibility(View.INVISIBLE);
        if (lastPoint != null)
            camera.flyTo(new CameraOptions.Builder().center(Point.fromLngLat(lastPoint.longitude(), lastPoint.latitude())).build(), flyOptions);
    }

    public final void computeViewshed(CameraState state, float distance, boolean nonvisible) {
        // Runs on a worker. The sample setting m_sv_s picks sizeTile: 0 gives 384, 1 gives 768, 2
        // gives 1024 and any other value 1536. The calculator gets a grid of sizeTile + 1, and
        // reduce is half of sizeTile.
        SharedPreferences sh = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        int mSample = PreferenceUtils.getInt(sh, "m_sv_s", 1);
        int sizeTile = mSample == 0 ? 384 : mSample == 1 ? 768 : mSample == 2 ? 1024 : 1536;
        int reduce = sizeTile / 2;
        boolean relative = sh.getBoolean("m_sv_c", true);
        double minLat, minLon, maxLat, maxLon;
        Point p = state.getCenter();
        final double lat = p.latitude();
        final double lon = p.longitude();

        // With no DEM at the observer point, a toast is shown and nothing is computed.
        if (CompositeElevationProvider.getDefault().getElevation(lat, lon) <= -9999f) {
            safeToast(R.string.no_dem, 3);
            return;
        }

        // NaN distance: a box of ±sizeTile pixels around the centre at the camera zoom, but never
        // below zoom 11, in a 512-pixel tile projection. Example: zoom 13.7 works at 13 and with
        // sizeTile 768 covers 1536 × 1536 pixels. The +sizeTile row gives the minimum latitude, as
        // pixel y grows southward.
        if (Float.isNaN(distance)) {
            int levelWorkOn = Math.max((int) state.getZoom(), 11);
            MapGeometry pt = CachedProjection.get(levelWorkOn, 512);
            int[] center = pt.latLonToPixel(lat, lon, new int[2]);
            double[] reg_min = pt.pixelToLatLon(center[0] - sizeTile, center[1] + sizeTile, new double[2]);
            double[] reg_max = pt.pixelToLatLon(center[0] + sizeTile, center[1] - sizeTile, new double[2]);
            minLat = reg_min[0];
            minLon = reg_min[1];
            maxLat = reg_max[0];
            maxLon = reg_max[1];
        } else {
            // Given distance: points that far due north and due east give the half-height and
            // half-width in degrees, mirrored into a symmetric box. The east offset in degrees
            // grows with latitude, so the box stays about square on the ground.
            double d0[] = GeoMath.destinationPoint(lat, lon, 0.0, distance);
            double d90[] = GeoMath.destinationPoint(lat, lon, 90.0, distance);
            minLat = lat - (Math.abs(d0[0] - lat));
            minLon = lon - (Math.abs(d90[1] - lon));
            maxLat = lat + (Math.abs(d0[0] - lat));
            maxLon = lon + (Math.abs(d90[1] - lon));
        }

        ViewshedCalculator calculator = new ViewshedCalculator(lat, lon, minLat, maxLat, minLon, maxLon, sizeTile + 1, relative, nonvisible);
        if (calculator.getDemInfo().available) {
            // The observer height vs_obs_alt (default 2.0) is divided by altitudeFactor before
            // use, and the resulting track is drawn on the UI thread.
            Track trkDrawable = calculator.compute(reduce, reduce, PreferenceUtils.getDouble(sh, "vs_obs_alt", 2.0) / aplicacion.settings.altitudeFactor, reduce);
            runOnUiThread(() -> showViewshed(trkDrawable));
        } else {
            // When the calculator has no DEM for the box, the toast goes through the application,
            // since this code runs off the UI thread.
            Aplicacion.instance.showToastResourceOnMain(R.string.no_dem, 1, 3);
        }
    }

    public final void showViewshed(Track trk) {
        // Takes the overlay from the first extra waypoint of the result. It is stored even when
        // the style is gone, but nothing is drawn without a style, an overlay or a bitmap.
        if (destroyed) return;
        final Style style = mapView.getMapboxMap().getStyle();
        GroundOverlay overlay = null;
        if (trk.getExtraWaypoints() != null && !trk.getExtraWaypoints().isEmpty()) {
            overlay = (GroundOverlay) trk.getExtraWaypoints().get(0);
        }
        viewshedTile = overlay;
        if (style == null || overlay == null || overlay.bitmap == null) return;

        // Image corners are given as [lon, lat] pairs, while the overlay stores its points as
        // [lat, lon].
        List<List<Double>> coordinates = List.of(List.of(viewshedTile.getPointA()[1], viewshedTile.getPointA()[0]),
                List.of(viewshedTile.getPointB()[1], viewshedTile.getPointB()[0]),
                List.of(viewshedTile.getPointC()[1], viewshedTile.getPointC()[0]),
                List.of(viewshedTile.getPointD()[1], viewshedTile.getPointD()[0]));

        // The old id must be read before addViewshedImage draws a new suffix, so addSymbolLayers
        // removes the previous marker and adds the new one under the new id.
        String oldSourceId = "viewshed_v" + viewshedlayerSourceId;
        addViewshedImage(style, viewshedTile.bitmap, coordinates);

        // A fresh random hashKey ties the marker feature to this overlay for showWaypointsAt. Icon
        // type 90 with an empty name labels it with that type's registry name.
        viewshedTile.hashKey = random.nextDouble();

        List<Feature> poiList = List.of(buildFeature(style, 90, null, "", viewshedTile.latitude, viewshedTile.longitude, viewshedTile.hashKey));
        addSymbolLayers(oldSourceId, "viewshed_v" + viewshedlayerSourceId, poiList, style);
    }

    public final void addViewshedImage(Style style, Bitmap bmp, List<List<Double>> coordinates) {
        // Replaces the previous viewshed image source and raster layer; the bitmap is set on the
        // source after the source is in the style.
        removeLayerAndSource(style, "viewshed_v" + viewshedlayerSourceId, "viewshed_v" + viewshedlayerSourceId + "-ln");

        viewshedlayerSourceId = String.valueOf(random.nextLong());
        ImageSource bw = new ImageSource(new ImageSource.Builder("viewshed_v" + viewshedlayerSourceId).coordinates(coordinates));
        SourceUtils.addSource(style, bw);
        RasterLayer rl = new RasterLayer("viewshed_v" + viewshedlayerSourceId + "-ln", "viewshed_v" + viewshedlayerSourceId);
        LayerUtils.addPersistentLayer(style, rl);
        MapViewUtils.INSTANCE.setSourceBitmap(bmp, bw);
    }

    public final void zoomIn() {
        // One level up, capped by the map's max zoom and by 21: from 20.6 with max 22 the target
        // is 21.
        double z = Math.min(mapView.getMapboxMap().getCameraState().getZoom() + 1d, Math.min(mapView.getMapboxMap().getBounds().getMaxZoom(), 21d));
        camera.flyTo(new CameraOptions.Builder().zoom(z).build(), flyOptions);
    }

    public final void zoomOut() {
        // One level down, but not below the map's min zoom: from 0.4 with min 0 the target is 0.
        double z = Math.max(mapView.getMapboxMap().getCameraState().getZoom() - 1d, mapView.getMapboxMap().getBounds().getMinZoom());
        camera.flyTo(new CameraOptions.Builder().zoom(z).build(), flyOptions);
    }

    private void exit() {
        // Returns the current centre and whether overlays changed to the caller, then closes the
        // screen.
        Intent returnIntent = new Intent();
        Point p = mapView.getMapboxMap().getCameraState().getCenter();
        returnIntent.putExtra("lat", p.latitude());
        returnIntent.putExtra("lon", p.longitude());
        returnIntent.putExtra("overlay_changes", itemsModified);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartSetup();
    }

    public final void onStartSetup() {
        // Live mode only: registers the dashboard views, acquires the app tracker, subscribes to
        // locations, and keeps the screen on while recording if keepScreenOn is set.
        // releaseResources undoes each step in onStop. Map and zoom values are cleared and
        // published again. In both modes the compass mode follows the surface rotation.
        if (trackId == -1) {
            mensajero2.register(dashboard_el);
            aplicacion.tracker.acquire();

            aplicacion.eventBus.subscribe(LocationEvent.TYPE, onLocation);

            if (aplicacion.settings.keepScreenOn && aplicacion.settings.recording) {
                acquireWakeLock();
            }
            updateDashboard(false);
            mapa_s.value = "";
            zoom_s.value = "";
            aplicacion.messenger.publishAll(new InfoPanel.DashboardValue[]{mapa_s, zoom_s});
        }
        CompassTracker.getInstance().setMode(getSurfaceRotation());
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseResources();
    }

    public final void releaseResources() {
        // Mirrors onStartSetup; the tracker is released only while the application reports it is
        // started.
        if (trackId == -1) {
            mensajero2.unregister(dashboard_el);
            aplicacion.eventBus.unsubscribe(LocationEvent.TYPE, onLocation);

            if (aplicacion.isStarted()) {
                aplicacion.tracker.release();
            }
            releaseWakeLock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        aplicacion.setInBackground(true);
        AppVisibility.update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Overlays are saved on every pause, so the list survives however the screen ends.
        aplicacion.setInBackground(false);
        releaseWakeLock();
        saveRasterLayers();
    }

    @Override
    public void onDestroy() {
        // Detaches the listeners held by singletons and the event bus, because these anonymous
        // listeners hold a reference to this activity.
        GesturesUtils.getGestures(mapView).removeOnMoveListener(onMove);

        LocationComponentUtils.getLocationComponent(mapView).removeOnIndicatorPositionChangedListener(indicatorListener);

        TrackLogger.getInstance().removeListener(trackListener);
        aplicacion.eventBus.unsubscribe(TypedMessage.TYPE, onTrackMessage);
        DashboardManager.updateItems(dashboard_el);
        super.onDestroy();
    }

    public final void releaseWakeLock() {
        // Works with no lock or with a lock that is no longer held; wl is always null afterwards.
        if (wl != null && wl.isHeld()) wl.release();
        wl = null;
    }

    public final void acquireWakeLock() {
        // Releases any earlier lock first, so this activity holds at most one. The level comes
        // from settings and the tag is the activity's toString.
        releaseWakeLock();
        wl = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(aplicacion.settings.wakeLockLevel, this.toString());
        wl.acquire();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applies immersive or status-bar mode again each time the window regains focus.
        if (hasFocus) {
            if (aplicacion.settings.appImmers) {
                hideSystemUi();
            } else {
                applyFullscreen();
            }
        }
    }

    public final void applyFullscreen() {
        // appNoStatusBar hides the status bar; otherwise it is forced visible. In both cases the
        // layout extends under the bars, and applyWindowInsets supplies the padding.
        Window w = getWindow();
        if (aplicacion.settings.appNoStatusBar) {
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoUri != null) outState.putSerializable("photoUriS", photoUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 6) {
            photoUri = MediaCaptureUtils.onPhotoResult(photoUri, intent, resultCode);
            refreshTrackRoute();
        } else if (requestCode == 8781) {
            if (resultCode == RESULT_OK && intent != null) {
                VoiceControl.processResults(this, intent.getStringArrayListExtra("android.speech.extra.RESULTS"));
            }
        } else if (44 == requestCode) {
            if (intent != null) {
                long id = intent.getLongExtra("wpt_id", -1);
                if (id > -1) {
                    displayProgressDialog(getString(R.string.proceso_largo), null, false);
                    aplicacion.getWorkerPool().execute(() -> loadWaypointAsyncNav(id));
                }
            }
        } else {
            if (intent != null) {
                long id = intent.getLongExtra("wpt_id", -1);
                if (id > -1) {
                    loadWaypoint(id);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        if (shortcutManager.runShortcut(keyCode)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volume_voice) {
                VoiceControl.startVoiceRecognition(this, false);
                return true;
            }
            if (volume_zoom) {
                zoomOut();
                return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volume_voice) {
                VoiceControl.startVoiceRecognition(this, false);
                return true;
            }
            if (volume_zoom) {
                zoomIn();
                return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
            zoomIn();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
            zoomOut();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 8788 is forwarded to voice control.
        if (requestCode == 8788) {
            VoiceControl.onPermissionResult(this, requestCode, grantResults);
        }
    }

    public final void loadWaypoint(long id) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> loadWaypointAsync(id));
    }

    public final void loadWaypointAsync(long id) {
        Waypoint wp = TrackRepository.findById(id, false);
        runOnUiThread(() -> onWaypointLoaded(wp));
    }

    public final void onWaypointLoaded(Waypoint waypoint) {
        // The waypoint is saved with setVisible(false) and flag true, then the track's waypoint
        // layers are rebuilt. A null waypoint or an id below 0 does nothing. onWaypointLoadedNav
        // does the same, but leaves visibility alone and saves with flag false.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();

        if (waypoint != null && waypoint.id >= 0) {
            waypoint.setVisible(false);
            TrackLogger.getInstance().saveWaypoint(waypoint, true);
            refreshTrackRoute();
        }
    }

    public final void loadWaypointAsyncNav(long id) {
        Waypoint wp = TrackRepository.findById(id, true);
        runOnUiThread(() -> onWaypointLoadedNav(wp));
    }

    public final void onWaypointLoadedNav(Waypoint waypoint) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();

        if (waypoint != null && waypoint.id > -1) {
            TrackLogger.getInstance().saveWaypoint(waypoint, false);
            refreshTrackRoute();
        }
    }

    public final void onStartGps() {
        // Toggles GPS, doing nothing without permission. When off: beginTracking with status 3,
        // where a nonzero return shows an error toast and 0 shows the puck. When on and recording:
        // refused with a toast. When on and idle: the puck goes off and the recorder stops. The
        // buttons and menu then show the new state, and a SERVICIO message refreshes the rest.
        if (!LocationPermissions.hasLocationPermission(this)) return;
        following = true;
        if (!aplicacion.settings.gpsActive) {
            if (TrackLogger.getInstance().beginTracking(extGps, 3) > 0) {
                aplicacion.showToastResourceOnMain(R.string.error_gps_no_enabled, 1, 3);
            } else {
                enableLocation();
            }
        } else if (aplicacion.settings.recording) {
            aplicacion.showToastResourceOnMain(R.string.disable_logging_first, 0, 3);
        } else {
            disableLocation();
            TrackLogger.getInstance().stopRecording(0, handler, false);
        }

        centerButton.setVisibility(aplicacion.settings.gpsActive ? View.INVISIBLE : View.VISIBLE);
        gpsButton.setVisibility(View.INVISIBLE);

        if (gpsMenuIt != null)
            gpsMenuIt.setTitle(aplicacion.settings.gpsActive ? R.string.qa_trk_gps_off : R.string.qa_trk_gps)
                    .setIcon(IconUtil.tint(aplicacion.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off, iconActiveColor));

        onTrackMessage.onTypedMessage(new TypedMessage(TypedMessage.MessageType.SERVICIO));
    }

    public final void onStartRec() {
        // Starts or stops recording. If the current track already has points, the user chooses
        // continue (status 1), new segment (2) or new track (0); an empty track starts with status
        // 0 directly. With keepScreenOn, the wake lock is taken when starting, while the dialog
        // may still be open.
        if (aplicacion.settings.recording) {
            stopRecording();
        } else {
            if (TrackLogger.getInstance().getCurrentTrack().hasAnyPoint()) {
                new DialogFactory.Builder(this).setTitleRes(R.string.options)
                        .setMessageRes(R.string.continuar_tracklog)
                        .setConfirmButton(getString(R.string.continuar), (dlg, which) -> onContinueTrackClick(dlg, which))
                        .setNeutralButton(getString(R.string.nuevo_seg), (dlg, which) -> onNewSegmentClick(dlg, which))
                        .setCancelButton(getString(R.string.nuevo_trk), (dlg, which) -> onNewTrackClick(dlg, which)).create().show();
            } else {
                startTracking(0);
            }
            if (aplicacion.settings.keepScreenOn) acquireWakeLock();
        }
    }

    public final void onContinueTrackClick(DialogInterface dialog, int which) {
        if (!startTracking(1))
            safeToast(R.string.error_gps_no_enabled, 3);
    }

    public final void onNewSegmentClick(DialogInterface dialog, int which) {
        if (!startTracking(2))
            safeToast(R.string.error_gps_no_enabled, 3);
    }

    public final void onNewTrackClick(DialogInterface dialog, int which) {
        // Layers are cleared before the new track is created, so the old lines do not stay on the
        // map.
        clearRouteLayers();
        if (!startTracking(0))
            safeToast(R.string.error_gps_no_enabled, 3);
    }

    public final void stopRecording() {
        // Rebuilds the waypoint layers from the track just stopped, then refreshes the menu and
        // dashboard.
        TrackLogger l = TrackLogger.getInstance();
        l.stopRecording(1, handler, false);

        if (mapView.getMapboxMap().getStyle() != null) {
            final String oldSourceId = "line-source-tw" + waypointSourceId;
            waypointSourceId = String.valueOf(random.nextLong());
            addWaypointLayers(l.getCurrentTrack(), mapView.getMapboxMap().getStyle(), oldSourceId, "line-source-tw" + waypointSourceId);
        }

        onTrackMessage.onTypedMessage(new TypedMessage(TypedMessage.MessageType.SERVICIO));
    }

    public final boolean startTracking(int status) {
        // Status 0 first creates a new track and saves it in the background. beginTracking returns
        // 0 on success; the puck is turned on only if GPS was off before.
        TrackLogger l = TrackLogger.getInstance();
        if (status == 0) {
            l.createNewTrack();
            TrackDbOps.saveTrackWithThumbnailAsync(l.getCurrentTrack(), null, false, false);
        }

        boolean wasGps = aplicacion.settings.gpsActive;
        if (l.beginTracking(aplicacion.settings.externalGpsPref, status) == 0) {
            onTrackMessage.onTypedMessage(new TypedMessage(TypedMessage.MessageType.SERVICIO));
            if (!wasGps) {
                enableLocation();
            }
            return true;
        }
        return false;
    }

    public void onNavItemSelected(int action) {
        // Drawer actions; the drawer closes after any item, matched or not.
        if (action == R.id.nav_add_mb_layer) addRasterLayerDialog();
        else if (action == R.id.nav_rm_mb_layer) removeLastRasterLayer();
        else if (action == R.id.nav_tw_mb_layer) showElevationChart();
        else if (action == R.id.button_play_route) showReplayDialog();
        else if (action == R.id.nav_viewshed) showViewshedTool();
        else if (action == R.id.nav_move_map) showMoveMapDialog();
        else if (action == R.id.nav_help) showHelp();

        drawerLayout.closeDrawers();
    }

    public final void toggleMapboxOffline() {
        // Flips the Mapbox network stack between connected and offline.
        OfflineSwitch.getInstance().setMapboxStackConnected(!OfflineSwitch.getInstance().isMapboxStackConnected());
    }

    public final void showElevationChart() {
        // Opens the opacity slider dialog over the current overlays: moving a slider calls
        // setRasterOpacity and removing an entry calls removeRasterLayer. The map view height is
        // passed to the dialog.
        SliderDialogHelper.showSliderDialog(mapas, alphas, (mapSource, arg) -> setRasterOpacity(mapSource, arg), mapSource -> removeRasterLayer(mapSource), this, mapView.getHeight());
    }

    public final void addRasterLayerDialog() {
        // Lists only online sources with a nonzero origin offset, labelled by code; picking one
        // passes the source at the same index to addRasterLayer.
        OnlineMapSource[] layers = aplicacion.logger.getMaps().stream().filter(mapSource -> hasTileLevels(mapSource)).map(e -> asRasterLayer(e)).toArray(len -> newRasterLayerArray(len));
        String[] layerNames = Stream.of(layers).map(MapSource::getCode).toArray(len -> newStringArray(len));
        new AlertDialogWrapper.Builder(this)
                .setCancelable(true).setTitleRes(R.string.qa_add_mb_layer).setItems(layerNames, (dialog, which) -> addRasterLayerChoice(layers, dialog, which))
                .setNegativeButton(R.string.cancel, null).create().styleAndShow();
    }

    public final void setRasterOpacity(OnlineMapSource mapSource, double arg) {
        // The layer id is the source path plus -ly. The alpha is stored in alphas at the source's
        // index, so the next save and load restore it.
        String keyLayer = mapSource.getPath() + "-ly";
        Style style = mapView.getMapboxMap().getStyle();
        if (style == null) return;
        Layer l = LayerUtils.getLayer(style, keyLayer);
        if (l != null) ((RasterLayer) l).rasterOpacity(arg);

        alphas.set(indexOfRaster(mapSource), arg);

        itemsModified = true;
    }

    public final void setViewshedOpacity(double alpha_d) {
        Layer l = LayerUtils.getLayer(mapView.getMapboxMap().getStyle(), "viewshed_v" + viewshedlayerSourceId + "-ln");
        if (l instanceof RasterLayer) ((RasterLayer) l).rasterOpacity(alpha_d);
    }

    public final void removeLastRasterLayer() {
        // The last entry is the one added most recently, on top of the overlay stack.
        if (!mapas.isEmpty()) {
            removeRasterLayer(mapas.get(mapas.size() - 1));
            itemsModified = true;
        }
    }

    public final void flyToPosition(double latitude, double longitude) {
        // Turns to the last heading only when rotation is enabled; otherwise the current bearing
        // stays.
        CameraOptions.Builder builder = new CameraOptions.Builder()
                .center(Point.fromLngLat(longitude, latitude));
        if (rotate_dir_b) builder.bearing(bearing);
        camera.flyTo(builder.build(), flyOptions);
    }

    @Override
    public void reloadContent() {
        // Shows the dashboard again and clears the hidden flag set by hideDashboard.
        dashboard_hidden = false;
        llDashboard.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onAction(int id, Object o) {
        // Shortcut and drawer toggles. Each display flag is flipped, written to the profile key
        // that loadPreferences reads, and applied at once: label flags rebuild the waypoint
        // layers, and the puck flag restarts the location component when GPS is on. Hillshade and
        // contour flip the app setting and reload the style with reload false, so track, route and
        // puck are rebuilt too. Always returns false.
        if (id == R.id.nav_rotate_dir) {
            rotate_dir_b = !rotate_dir_b;
            ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putBoolean("3d_iu_rb", rotate_dir_b).apply();
            resetBearing();
        } else if (id == R.id.nav_show_names) {
            show_names_b = !show_names_b;
            ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putBoolean("3d_iu_st", show_names_b).apply();
            refreshLabels();
        } else if (id == R.id.nav_show_dash) {
            show_dash_b = !show_dash_b;
            ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putBoolean("3d_iu_sd", show_dash_b).apply();
            updateDashboardVisibility();
        } else if (id == R.id.nav_allow_overlap) {
            allow_overlap_b = !allow_overlap_b;
            ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putBoolean("3d_iu_a_o", allow_overlap_b).apply();
            refreshLabels();
        } else if (id == R.id.nav_clusterize) {
            cluster_b = !cluster_b;
            ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putBoolean("3d_iu_clus", cluster_b).apply();
            refreshLabels();
        } else if (id == R.id.nav_def_puck) {
            default_position_i = !default_position_i;
            ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putBoolean("def_puck", default_position_i).apply();
            if (aplicacion.settings.gpsActive) {
                disableLocation();
                enableLocation();
            }
        } else if (id == R.id.nav_move_map) {
            showMoveMapDialog();
        } else if (id == R.id.button_mb_off) {
            toggleMapboxOffline();
        } else if (id == R.id.nav_add_shadows) {
            Aplicacion.instance.settings.hillshadeEnabled = !Aplicacion.instance.settings.hillshadeEnabled;
            loadMapStyle(style_url, style_name, false);
        } else if (id == R.id.nav_contour) {
            Aplicacion.instance.settings.contourEnabled = !Aplicacion.instance.settings.contourEnabled;
            loadMapStyle(style_url, style_name, false);
        }

        return false;
    }

    public final void resetBearing() {
        // Turning rotation off points the map north at the same centre; turning it on waits for
        // the next flight to apply a heading.
        if (!rotate_dir_b) {
            Point c = mapView.getMapboxMap().getCameraState().getCenter();
            CameraOptions camPos = new CameraOptions.Builder().center(c).bearing(0d).build();
            mapView.getMapboxMap().setCamera(camPos);
        }
    }

    public final void refreshLabels() {
        // Rebuilds the current track's waypoints and, if present, the route's waypoints, so
        // changed label, overlap and cluster flags take effect.
        Style style = mapView.getMapboxMap().getStyle();
        if (style != null) {
            final String oldSourceId = "line-source-tw" + waypointSourceId;
            waypointSourceId = String.valueOf(random.nextLong());
            addWaypointLayers(TrackLogger.getInstance().getCurrentTrack(), style, oldSourceId, "line-source-tw" + waypointSourceId);

            if (route != null) {
                final String oldSourceIdx = "line-source-rw" + wpt_sourceid_route;
                wpt_sourceid_route = String.valueOf(random.nextLong());
                addWaypointLayers(route, style, oldSourceIdx, "line-source-rw" + wpt_sourceid_route);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored-track mode gets no menu. The light menu goes with basic mode, and with theme 2
        // unless its colour is 0xFFE7E2E2; every other case gets the dark menu.
        if (trackId == -1) {
            getMenuInflater().inflate(aplicacion.settings.basicMode ? R.menu.menu_map_l_3d
                    : (!Aplicacion.instance.settings.customTheme || Aplicacion.instance.settings.themeId != 2 || aplicacion.settings.themeColor == 0xFFE7E2E2)
                    ? R.menu.menu_map_d_3d : R.menu.menu_map_l_3d, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps references to the record and GPS items so that onTrackMessage can update them
        // later.
        recMenuIt = menu.findItem(R.id.nav_start_rec2);
        if (recMenuIt != null) {
            if (aplicacion.settings.recording)
                recMenuIt.setVisible(true).setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, Aplicacion.instance.settings.activeIconColor));
            else {
                recMenuIt.setVisible(true).setIcon(iconActiveColor == aplicacion.settings.defaultIconColor ? R.drawable.rec_d : R.drawable.rec_l);
            }
        }

        MenuItem it = menu.findItem(R.id.nav_ext_gps);
        // The external GPS item is enabled only when one is available, and checked when GPS is on
        // with the external source preferred.
        if (it != null && aplicacion.settings.extGpsAvailable) {
            it.setEnabled(true);
            it.setChecked(aplicacion.settings.gpsActive && aplicacion.settings.externalGpsPref);
        }

        gpsMenuIt = menu.findItem(R.id.nav_start_gps2);
        if (gpsMenuIt != null) {
            gpsMenuIt.setVisible(!aplicacion.settings.recording);

            gpsMenuIt.setTitle(aplicacion.settings.gpsActive ? R.string.qa_trk_gps_off : R.string.qa_trk_gps)
                    .setIcon(IconUtil.tint(aplicacion.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off, iconActiveColor));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home leaves with the camera result; new waypoint opens the creation screen, and new
        // photo runs the camera flow.
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            exit();
        } else if (id == R.id.nav_start_rec2) onStartRec();
        else if (id == R.id.nav_start_gps2) onStartGps();
        else if (id == R.id.nav_new_wpt) onNewPoint(false);
        else if (id == R.id.nav_ext_gps) {
            // The check box shows the requested state; extGps itself changes only when
            // toggleExternalGps succeeds.
            item.setChecked(!extGps);
            toggleExternalGps();
        } else if (id == R.id.nav_new_photo) onNewPoint(true);
        return true;
    }

    public final void toggleExternalGps() {
        // extGps flips only when the recorder accepts the switch: tryRestart when leaving external
        // GPS, tryStartWithoutGps when entering it.
        if (extGps) {
            if (TrackLogger.getInstance().tryRestart()) extGps = false;
        } else {
            if (TrackLogger.getInstance().tryStartWithoutGps()) extGps = true;
        }
    }

    public final void onLocationIndicatorChanged(Point newLocation) {
        // Stores every puck position. In follow mode it flies there at most once per 2200 ms,
        // longer than the 2000 ms flight, so one flight ends before the next begins. After a
        // flight at 0 ms, an update at 1500 ms is skipped and one at 2300 ms flies.
        lastPoint = newLocation;
        if (following) {
            long now = System.currentTimeMillis();
            if (now - lastTimeFlyTo > 2200) {
                lastTimeFlyTo = now;
                flyToPosition(newLocation.latitude(), newLocation.longitude());
            }
        }
    }

    public final void enableLocation() {
        // Installs a provider that only keeps the consumer, so positions reach the puck solely
        // through onLocation. default_position_i chooses the default 2D puck; otherwise a 3D model
        // from arrow.glb is used.
        if (!LocationPermissions.hasLocationPermission(this)) {
            safeToast(R.string.error_gps_no_enabled, 2);
            return;
        }

        LocationComponentPlugin locationComponent = LocationComponentUtils.getLocationComponent(mapView);
        locationComponent.setEnabled(true);

        locationComponent.setPulsingEnabled(true);
        locationComponent.addOnIndicatorPositionChangedListener(indicatorListener);
        locationComponent.setLocationProvider(new LocationProvider() {
            @Override
            public void registerLocationConsumer(LocationConsumer lc) {
                locationConsumer = lc;
            }

            @Override
            public void unRegisterLocationConsumer(LocationConsumer lc) {
                locationConsumer = null;
            }
        });

        LocationPuck locationPuck2d = default_position_i ?
                LocationComponentUtils.createDefault2DPuck(locationComponent, this, true) : new LocationPuck3D("asset://arrow.glb", List.of(0.5f, 0.5f, 0.5f), 1.0f, List.of(2.5f, 2.5f, 2.5f), null, List.of(0.0f, 0.0f, 0.0f), List.of(90.0f, 90.0f, -90.0f));

        locationComponent.setEnabled(true);
        locationComponent.setPulsingEnabled(true);
        locationComponent.setLocationPuck(locationPuck2d);
    }

    public final void disableLocation() {
        // Without permission the component is left as it is; otherwise puck and pulsing go off,
        // while the provider and listener from enableLocation stay attached.
        if (!LocationPermissions.hasLocationPermission(this)) {
            return;
        }
        LocationComponentSettingsInterface locationComponent = LocationComponentUtils.getLocationComponent(mapView);
        locationComponent.setEnabled(false);
        locationComponent.setPulsingEnabled(false);
    }

    public final void showLayer(Style style, String layer) {
        Layer l = LayerUtils.getLayer(style, layer);
        if (l != null) l.visibility(Visibility.VISIBLE);
    }

    // drops the replay layers and shows the route layers again
    public final void hideRouteLayers() {
        Style st = mapView.getMapboxMap().getStyle();
        if (st == null) return;

        // The replay's own layer and source go first; the route layers listed next are shown under
        // their current ids.
        removeLayerAndSource(st, "caca", "caca-ly");

        showLayer(st, "line-source-r" + routeSourceId + "-ln");
        showLayer(st, "line-source-rw" + wpt_sourceid_route + "-sy-ly");
        showLayer(st, "line-source-rw" + wpt_sourceid_route + "cl_ly0");
        showLayer(st, "line-source-rw" + wpt_sourceid_route + "cl_ly1");
        showLayer(st, "line-source-rw" + wpt_sourceid_route + "cl_ly2");
        showLayer(st, "line-source-rw" + wpt_sourceid_route + "count_cluster");
    }

    public final void addRasterLayer(OnlineMapSource mapSource) {
        // The new overlay goes on top of the overlay stack, at rasterLayersCount + mapas.size()
        // before the add. Only after that is it stored with alpha 1 and the slider dialog opened.
        // An error leaves both lists as they were.
        try {
            addRasterLayerAt(mapSource, 1d, rasterLayersCount + mapas.size());
            mapas.add(mapSource);
            alphas.add(1d);
            showElevationChart();

            itemsModified = true;
        } catch (Exception e) {
        }
    }

    public final void removeRasterLayer(OnlineMapSource mapSource) {
        // Removes the entry and its alpha at the same index before deleting the -ly layer and the
        // source; each id is looked up first, so absent ones are skipped.
        if (!mapas.isEmpty()) {
            Style style = mapView.getMapboxMap().getStyle();
            if (style == null) return;
            int index = indexOfRaster(mapSource);

            OnlineMapSource mp = mapas.remove(index);
            alphas.remove(index);

            String sourceId = mp.getPath();
            if (LayerUtils.getLayer(style, sourceId + "-ly") != null)
                style.removeStyleLayer(sourceId + "-ly");
            if (SourceUtils.getSource(style, sourceId) != null)
                style.removeStyleSource(sourceId);
        }
    }

    public final void addRasterLayerAt(OnlineMapSource mapSource, double alpha, int position) {
        // The source id is the map source path and the layer id is the path plus -ly; tiles come
        // from its URL templates with XYZ for offset 1 and TMS otherwise. If the style has no more
        // layers than rasterLayersCount + mapas.size(), the layer goes on top, otherwise at
        // position. Example: base 80, two stored overlays and 81 layers means append; 90 layers
        // means insert.
        try {
            int scheme = mapSource.getUrlSource().getOriginOffset();
            if (scheme == 0) return;

            Style style = mapView.getMapboxMap().getStyle();
            if (style == null) return;
            String sourceId = mapSource.getPath();

            Scheme ntScheme = scheme == 1 ? Scheme.XYZ : Scheme.TMS;

            RasterSource.Builder src = new RasterSource.Builder(sourceId).tileSet(new TileSet.Builder("2.1.0", mapSource.getUrlSource().getUrls()).scheme(ntScheme).build());
            SourceUtils.addSource(style, new RasterSource(src));

            RasterLayer rasterLayer = new RasterLayer(sourceId + "-ly", sourceId);

            if (style.getStyleLayers().size() <= (rasterLayersCount + mapas.size())) {
                LayerUtils.addLayer(style, rasterLayer);
            } else {
                LayerUtils.addLayerAt(style, rasterLayer, position);
            }

            rasterLayer.rasterOpacity(alpha);
        } catch (Exception e) {
        }
    }

    public final void loadRasterLayers() {
        // The stored format is timestamp;alpha entries joined by commas, such as 1234;0.5,5678;1.0
        // for two overlays. Each timestamp is resolved with findById; unknown ones are dropped
        // together with their alpha, so the lists stay aligned.
        String keys = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("mb_mp_ly", "");
        if (!keys.isEmpty()) {
            List<OnlineMapSource> loadLayers = new ArrayList<>();
            List<Double> loadLayersAlpha = new ArrayList<>();
            String keyTimeStamps[] = keys.split(",");
            for (String key : keyTimeStamps) {
                String reg[] = key.split(";");
                OnlineMapSource mapSource = ((OnlineMapSource) Aplicacion.instance.logger.findById(Long.parseLong(reg[0])));
                if (mapSource != null) {
                    loadLayers.add(mapSource);
                    loadLayersAlpha.add(Double.parseDouble(reg[1]));
                }
            }
            mapas.addAll(loadLayers);
            alphas.addAll(loadLayersAlpha);
        }
    }

    public final void saveRasterLayers() {
        // Writes the format loadRasterLayers reads; an empty list stores an empty string, which
        // loading skips.
        String prefs = IntStream.range(0, mapas.size()).mapToObj(i -> rasterLayerKey(i)).collect(Collectors.joining(","));
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("mb_mp_ly", prefs).apply();
    }

    public final String rasterLayerKey(int i) {
        return mapas.get(i).getTimestamp() + ";" + alphas.get(i);
    }

    public final int indexOfRaster(OnlineMapSource mapSource) {
        // Matches by reference, so only the instance stored in mapas is found; returns -1 when
        // absent.
        for (int i = 0; i < mapas.size(); i++) {
            if (mapas.get(i) == mapSource) return i;
        }
        return -1;
    }

    public final void addRasterLayerChoice(OnlineMapSource[] layers, DialogInterface dialog, int which) {
        addRasterLayer(layers[which]);
    }

    public void changeMap(View view) {
        // Items are the built-in style names from entries_list_mb followed by the codes of the
        // mbtiles maps. The checked item is the first index whose url equals the current one, or 0
        // if none does.
        ArrayList<String> names = new ArrayList<>();
        Collections.addAll(names, getResources().getStringArray(R.array.entries_list_mb));
        List<MapSource> mbtiles = aplicacion.logger.getMaps().stream().filter(mapSource -> isMbtiles(mapSource)).collect(Collectors.toList());
        names.addAll(mbtiles.stream().map(MapSource::getCode).collect(Collectors.toList()));
        int selected = 0;
        String[] items = names.toArray(new String[0]);
        for (int i = 0; i < items.length; i++) {
            if (styleUrlFor(i, mbtiles).equals(style_url)) {
                selected = i;
                break;
            }
        }
        new AlertDialogWrapper.Builder(this).setCheckedItem(selected).setItems(items, (dialog, which) -> onMapChosen(mbtiles, items, dialog, which))
                .setTitleRes(R.string.sel_map).setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)).create().styleAndShow();
    }

    public final void onMapChosen(List<MapSource> mbtiles, String[] names, DialogInterface dialog, int which) {
        // Choosing the current style only closes the dialog. Otherwise the live camera is saved
        // into lat, lon and zoom so setupMapStyle restores it, and the style loads with reload
        // true, which keeps the track and route layers.
        String url = styleUrlFor(which, mbtiles);
        if (!url.equals(style_url)) {
            CameraState cameraState = mapView.getMapboxMap().getCameraState();
            lat = cameraState.getCenter().latitude();
            lon = cameraState.getCenter().longitude();
            zoom = cameraState.getZoom();
            loadMapStyle(url, names[which], true);
        }
        dialog.dismiss();
    }

    // the first entries are the built-in mapbox styles, then the mbtiles maps
    public final String styleUrlFor(int index, List<MapSource> mbtiles) {
        switch (index) {
            case 0:
                return "mapbox://styles/mapbox/streets-v11";
            case 1:
                return "mapbox://styles/mapbox/outdoors-v11";
            case 2:
                return "mapbox://styles/mapbox/satellite-v9";
            case 3:
                return "mapbox://styles/mapbox/satellite-streets-v11";
            case 4:
                return "mapbox://styles/mapbox/light-v10";
            case 5:
                return "mapbox://styles/mapbox/dark-v10";
            case 6:
                return "mapbox://styles/mapbox/traffic-day-v2";
            case 7:
                return "mapbox://styles/mapbox/traffic-night-v2";
            default: {
                // Index 8 maps to the first mbtiles map; an index past the list falls back to the
                // streets style.
                int mbIndex = index - 8;
                if (mbIndex < mbtiles.size()) {
                    return mbtiles.get(mbIndex).getPath();
                }
                return "mapbox://styles/mapbox/streets-v11";
            }
        }
    }

    public final void addSymbolLayers(String keyId, String sourceId, List<Feature> poiList, Style style) {
        // Replaces one waypoint set: first removes the layers under keyId, the old id, then builds
        // the GeoJSON source sourceId + -sy with an icon, name and key per feature. With
        // clustering on, cluster band layers and a count label are added; the plain symbol layer
        // is added last.
        removeLayerAndSource(style, keyId + "-sy", keyId + "-sy" + "-ly");

        for (int i = 0; i < CLUSTER_STEPS.length; i++) {
            removeLayerAndSource(style, keyId + "-sy", keyId + "cl_ly" + i);
        }
        removeLayerAndSource(style, keyId + "-sy", keyId + "count_cluster");

        SymbolLayer pois = new SymbolLayer(sourceId + "-sy-ly", sourceId + "-sy");
        pois.iconImage(Expression.image(Expression.get("ic"))).iconAnchor(IconAnchor.BOTTOM);
        // Overlap is allowed when either the allow-overlap flag or clustering is on.
        if (allow_overlap_b || cluster_b)
            pois.iconAllowOverlap(true).iconIgnorePlacement(true);
        // Names are drawn black with a white halo, anchored bottom-left and shifted density × 6
        // pixels sideways from the icon.
        if (show_names_b) {
            pois.textColor(Color.BLACK)
                    .textHaloBlur(aplicacion.settings.density)
                    .textHaloWidth(aplicacion.settings.density)
                    .textHaloColor(Color.WHITE)
                    .textTranslate(Arrays.asList(aplicacion.settings.density * 6.0, 0d))
                    .textField(Expression.get("nm"))
                    .textAnchor(TextAnchor.BOTTOM_LEFT);
        }

        GeoJsonSource.Builder geoJsonSource = new GeoJsonSource.Builder(sourceId + "-sy").featureCollection(FeatureCollection.fromFeatures(poiList.toArray(new Feature[0])));
        // With clustering on, points within 50 pixels merge into clusters up to zoom 15.
        geoJsonSource.cluster(cluster_b).clusterMaxZoom(15L).clusterRadius(50L);

        GeoJsonSource source = geoJsonSource.build();
        try {
            SourceUtils.addSource(style, source);
        } catch (Exception e) {
        }

        if (cluster_b) {
            final String idString = "cluster_icon";
            // The cluster image is added on every rebuild under the same name, cluster_icon.
            ImageUtils.addImage(style, si -> addClusterIcon(si));

            // one layer per cluster size step
            for (int i = 0; i < CLUSTER_STEPS.length; i++) {
                SymbolLayer pois_c = new SymbolLayer(sourceId + "cl_ly" + i, sourceId + "-sy");
                pois_c.iconImage(Expression.literal(idString)).iconAnchor(IconAnchor.CENTER);

                Expression pcGet = Expression.toNumber(Expression.get("point_count"));

                // Bands from CLUSTER_STEPS: layer 0 takes counts of 150 or more, layer 1 counts 20
                // to 149, layer 2 counts 0 to 19. A cluster of 35 points matches only cl_ly1, and
                // every band uses the same cluster_icon.
                if (i == 0) {
                    pois_c.filter(
                            Expression.all(
                                    Expression.has("point_count"),
                                    Expression.gte(pcGet, Expression.literal(CLUSTER_STEPS[i]))
                            )
                    );
                } else {
                    pois_c.filter(
                            Expression.all(
                                    Expression.has("point_count"),
                                    Expression.gte(pcGet, Expression.literal(CLUSTER_STEPS[i])),
                                    Expression.lt(pcGet, Expression.literal(CLUSTER_STEPS[i - 1]))
                            )
                    );
                }

                LayerUtils.addPersistentLayer(style, pois_c);
            }

            // White count text over each cluster, allowed to overlap so that every count shows.
            SymbolLayer pois_c = new SymbolLayer(sourceId + "count_cluster", sourceId + "-sy");
            pois_c.textField(Expression.toString(Expression.get("point_count")))
                    .textSize(14.0).textColor(Color.WHITE).textIgnorePlacement(true).textOffset(List.of(0.0, 0.0)).textAllowOverlap(true);

            LayerUtils.addPersistentLayer(style, pois_c);
        }
        LayerUtils.addPersistentLayer(style, pois);
    }

    public final void addClusterIcon(StyleInterface s1) {
        s1.addImage("cluster_icon", BitmapFactory.decodeResource(
                getResources(), R.drawable.circle_o2));
    }

    public final MultiLineString addMultiLineLayer(String keyId, String sourceId, ArrayList<LineString> lst, Style style, int color) {
        // Removes the old line by keyId, adds the lines under sourceId in one colour, and returns
        // the geometry so the caller can store it as trackLines.
        removeLayerAndSource(style, keyId, keyId + "-ln");
        MultiLineString ml = MultiLineString.fromLineStrings(lst);
        GeoJsonSource source = new GeoJsonSource.Builder(sourceId).geometry(ml).build();
        try {
            SourceUtils.addSource(style, source);
        } catch (MapboxStyleException e) {
        }
        LineLayer ln = new LineLayer(sourceId + "-ln", sourceId);
        ln.lineJoin(LineJoin.ROUND)
                .lineCap(LineCap.BUTT)
                .lineColor(color)
                .lineWidth(aplicacion.settings.trackWidth * 0.5f);
        LayerUtils.addPersistentLayer(style, ln);
        return ml;
    }

    public final void removeLayerAndSource(Style style, String keyId, String idLayer) {
        // The layer goes before the source, because the style refuses to remove a source that a
        // layer still uses. A null style or missing ids are skipped.
        if (style == null) return;
        Layer l1 = LayerUtils.getLayer(style, idLayer);
        if (l1 != null)
            style.removeStyleLayer(idLayer);
        Source source = SourceUtils.getSource(style, keyId);

        if (source != null)
            style.removeStyleSource(keyId);
    }

    public final Feature buildFeature(Style style, int iconType, Bitmap bitmap, String name, double lat, double lon, double loadTimeStamp) {
        // Returns a point feature with the name in nm, the image id in ic and the key in hc. The
        // first use of an icon type registers its image: the registry bitmap when no bitmap is
        // given or for type 3, otherwise the given bitmap. Later calls reuse the id from mapIcons.
        // An empty name falls back to the type's registry name.
        String idString = mapIcons.get(iconType);
        if (idString == null) {
            idString = "icon_" + iconType;
            mapIcons.put(iconType, idString);
            Bitmap auxBmp = bitmap == null || iconType == 3 ? Waypoint.getTypeRegistry().getTypeById(iconType).getBitmap() : bitmap;
            final String idxString = idString;
            final Bitmap bxm = auxBmp;
            ImageUtils.addImage(style, si -> addIconImage(idxString, bxm, si));
        }
        Feature poi = Feature.fromGeometry(Point.fromLngLat(lon, lat));
        poi.addStringProperty("nm", name.isEmpty() ? Waypoint.getTypeRegistry().getTypeById(iconType).name : name);
        poi.addStringProperty("ic", idString);
        poi.addNumberProperty("hc", loadTimeStamp);
        return poi;
    }

    // the random key identifies the waypoint when its symbol is tapped
    public final Feature buildWaypointFeature(Style style, Waypoint wp) {
        // The key is overwritten on each rebuild, so taps match only features from the latest
        // build.
        wp.hashKey = random.nextDouble();

        return buildFeature(style, wp.type, wp.bitmap, wp.getName(), wp.latitude, wp.longitude, wp.hashKey);
    }

    public final void addWaypointLayers(Track trk, Style style, String oldSourceId, String sourceId) {
        // A track without waypoints never reaches addSymbolLayers, so whatever layers were there
        // stay as they are.
        List<Feature> poiList = new ArrayList<>();
        for (Waypoint wp : trk.getWaypoints()) {
            poiList.add(buildWaypointFeature(style, wp));
        }
        if (!poiList.isEmpty()) {
            addSymbolLayers(oldSourceId, sourceId, poiList, style);
        }
    }

    public final WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        return applyWindowInsets(insets);
    }

    public final WindowInsetsCompat applyWindowInsets(WindowInsetsCompat insets) {
        // Each side takes the larger of the system-bar and cutout insets, and the bottom is 0 in
        // immersive mode. Work happens only when a value changed: top padding for the toolbar
        // container, bottom padding for the dashboard, compass and scale bar placement, metric
        // units when distanceFactor is 1.0 or 0.001, and drawer padding. Returns CONSUMED so child
        // views get no insets.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        int statusBarHeight = Math.max(systemBars.top, cut.top);
        int rightInset = Math.max(systemBars.right, cut.right);
        int leftInset = Math.max(systemBars.left, cut.left);
        int bottomInset = aplicacion.settings.appImmers ? 0 : Math.max(systemBars.bottom, cut.bottom);
        if (paddingTop != statusBarHeight || paddingLeft != leftInset || paddingRight != rightInset || paddingBottom != bottomInset) {
            paddingTop = statusBarHeight;
            paddingLeft = leftInset;
            paddingRight = rightInset;
            paddingBottom = bottomInset;
            View v = findViewById(R.id.ll);
            v.setPadding(0, statusBarHeight, 0, 0);
            findViewById(R.id.down_cap).setPadding(0, 0, 0, bottomInset);

            CompassSettingsInterface cp = CompassViewPluginKt.getCompass(mapView);
            cp.setPosition(Gravity.BOTTOM | Gravity.LEFT);
            cp.setMarginLeft(aplicacion.settings.density * 32.0f);
            MapViewUtils.INSTANCE.setupCompass(mapView);

            ScaleBarSettingsInterface sbar = ScaleBarUtils.getScaleBar(mapView);
            sbar.setMarginTop(aplicacion.settings.density * 60.0f + statusBarHeight);
            sbar.setMetricUnits(aplicacion.settings.distanceFactor == 1.0 || aplicacion.settings.distanceFactor == 0.001);
            applyNavPadding();
        }
        return WindowInsetsCompat.CONSUMED;
    }

    public final void applyNavPadding() {
        NavigationView nv = findViewById(R.id.nav_view);
        nv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public final void showWaypointsAt(List<QueriedFeature> lst) {
        // Maps each tapped feature to a waypoint by its hc key: first the current track (live mode
        // only), then the route, then the viewshed overlay. The first match wins, and the labelled
        // continue moves to the next feature. Features without hc, or that throw, are skipped. The
        // matches open a list dialog that is kept for later dismissal.
        List<Waypoint> wptqr = new ArrayList<>();
        featuresLoop:
        for (QueriedFeature feat : lst) {
            try {
                Number num = feat.getFeature().getNumberProperty("hc");
                if (num != null) {
                    double c = num.doubleValue();
                    if (trackId < 0) {
                        for (Waypoint wpc : TrackLogger.getInstance().getCurrentTrack().getWaypoints()) {
                            if (c == wpc.hashKey) {
                                wptqr.add(wpc);
                                continue featuresLoop;
                            }
                        }
                    }
                    Track trk = route;
                    if (trk != null) {
                        for (Waypoint wpc : trk.getWaypoints()) {
                            if (c == wpc.hashKey) {
                                wptqr.add(wpc);
                                continue featuresLoop;
                            }
                        }
                    }
                    Waypoint wpc = viewshedTile;
                    if (wpc != null && wpc.hashKey == c) {
                        wptqr.add(wpc);
                    }
                }
            } catch (Exception e) {
            }
        }

        if (!wptqr.isEmpty()) {
            // The location only serves as the map-centre reference point for the list, so its
            // provider name is empty.
            Location loc = new Location("");
            Point p = mapView.getMapboxMap().getCameraState().getCenter();
            loc.setLongitude(p.longitude());
            loc.setLatitude(p.latitude());
            dialog = WaypointInfoBinder.showWaypointList(this, wptqr, loc, onNavigationClick, false, false, false, false, true);
            if (dialog != null) dialog.setOnDismissListener(dialog1 -> onPopupDismissed(dialog1));
            if (dialog != null) dialog.show();
        }
    }

    public final void onPopupDismissed(DialogInterface dlg) {
        // Clears the dialog reference and applies the viewshed opacity again as the overlay alpha
        // divided by 256: an alpha of 128 gives 0.5.
        dialog = null;
        GroundOverlay overlay = viewshedTile;
        if (overlay != null) setViewshedOpacity(overlay.getAlpha() / 256d);
    }

    public final void refreshPanels() {
        for (StatusItemView siv : dashboard_el) siv.setItem(null);
    }

    public final void onWaypointAction(View view) {
        // Popup buttons carry their waypoint as the view tag; without a tag nothing happens. Edit
        // opens the creation screen with request 44. Delete asks first, then removes an editable
        // waypoint from the recorder and any other kind from the route. Go-to flies there. Share
        // sends the visible bounds as south, north, west, east with the integer zoom. The popup
        // closes after any action.
        Waypoint wp = (Waypoint) view.getTag();
        if (wp == null) return;

        int id = view.getId();
        if (id == R.id.ButtonEdit) {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("poi_id", wp.id);
            startActivityForResult(intent, 44);
        } else if (id == R.id.ButtonDelete) {
            if (wp.markerType == Waypoint.OVERLAY.EDITABLE) {
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.confirma_borrado).setPositiveButton(R.string.yes, (dialog, which) -> deleteWaypoint(wp, dialog, which)).setNegativeButton(R.string.no, null).create().show();
            } else {
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.remove_wpt).setPositiveButton(R.string.yes, (dialog, which) -> onPositionChosenDelete(wp, dialog, which)).setNegativeButton(R.string.no, null).create().show();
            }
        } else if (id == R.id.ButtonIrA) {
            CameraOptions camPos = new CameraOptions.Builder()
                    .center(Point.fromLngLat(wp.longitude, wp.latitude))
                    .build();

            camera.flyTo(camPos, flyOptions);
            safeToast(R.string.map_centre_to, 4);
        } else if (id == R.id.ButtonShare) {
            Location loc = new Location("");
            loc.setLatitude(wp.latitude);
            loc.setLongitude(wp.longitude);
            CoordinateBounds llb = mapView.getMapboxMap().getBounds().getBounds();
            double[] bb = new double[]{llb.south(), llb.north(), llb.west(), llb.east()};

            ShareMapDialog shareMapDialog = new ShareMapDialog();
            shareMapDialog.showDialog(this, wp.getName(), wp.getDescription(), loc, null, bb, (int) mapView.getMapboxMap().getCameraState().getZoom());
        } else if (id == R.id.ButtonIrAGoogleNav) {
            openGoogleNav(wp);
        }
        dismissCurrentDialog();
    }

    public final void dismissCurrentDialog() {
        Dialog current = dialog;
        if (current != null && current.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public final void onPositionChosenDelete(Waypoint wpt, DialogInterface dialog, int which) {
        // Removes the waypoint from the followed route, then redraws only the route waypoints.
        RouteTracker.getInstance().removeWaypoint(wpt);
        refreshRouteWaypoints();
    }

    public final void refreshRouteWaypoints() {
        Style st = mapView.getMapboxMap().getStyle();
        if (st != null && route != null) {
            final String oldSourceId = "line-source-rw" + wpt_sourceid_route;
            wpt_sourceid_route = String.valueOf(random.nextLong());
            addWaypointLayers(route, st, oldSourceId, "line-source-rw" + wpt_sourceid_route);
        }
    }

    public final void deleteWaypoint(Waypoint wpt, DialogInterface dialog, int which) {
        TrackLogger.getInstance().deleteWaypoint(wpt);
        refreshTrackRoute();
    }

    public final void refreshTrackRoute() {
        // Rebuilds only the waypoint layers of the current track under a fresh id; the track lines
        // stay as they are.
        Style style = mapView.getMapboxMap().getStyle();
        if (style != null) {
            final String oldSourceId = "line-source-tw" + waypointSourceId;
            waypointSourceId = String.valueOf(random.nextLong());
            addWaypointLayers(TrackLogger.getInstance().getCurrentTrack(), style, oldSourceId, "line-source-tw" + waypointSourceId);
        }
    }

    public final void updateDashboardVisibility() {
        updateDashboard(true);
    }

    public final void updateZoomLabelText() {
        // Publishes only when the whole zoom level changes: going from 12.3 to 12.9 sends nothing,
        // while 13.0 sends 13.
        int level = (int) mapView.getMapboxMap().getCameraState().getZoom();
        if (level != zoom_str) {
            zoom_str = level;
            zoom_s.value = String.format(Aplicacion.locale, "%d", (int) mapView.getMapboxMap().getCameraState().getZoom());
            aplicacion.messenger.publish(zoom_s);
        }
    }

    public final void updateMapOverlays() {
        // Nothing is computed for fields that have no listeners. Formatted coordinates come back
        // as latitude, longitude and combined text at indexes 0, 1 and 2. Altitude is the DEM
        // height at the centre times altitudeFactor, rounded with grouping, so 1234.6 with factor
        // 1 shows 1,235 in an English locale; no data shows ---.
        InfoPanel messenger = aplicacion.messenger;
        if (messenger.hasListeners(coords_s.field) || messenger.hasListeners(lat_s.field) || messenger.hasListeners(lon_s.field)) {
            Point center = mapView.getMapboxMap().getCameraState().getCenter();
            String[] coords = CoordinateFormatter.formatCoordinates(center.latitude(), center.longitude(), aplicacion.settings.coordFormat, MapSource.getDefaultConfig(), null);
            coords_s.value = coords[2];
            lat_s.value = coords[0];
            lon_s.value = coords[1];
            messenger.publishAll(new InfoPanel.DashboardValue[]{coords_s, lat_s, lon_s});
        }
        if (messenger.hasListeners(altitud_s.field)) {
            Point center = mapView.getMapboxMap().getCameraState().getCenter();
            float alt = CompositeElevationProvider.getDefault().getElevation(center.latitude(), center.longitude());
            if (alt > -9999f) {
                altitud_s.value = String.format(Aplicacion.locale, "%,.0f", Double.valueOf(aplicacion.settings.altitudeFactor * alt));
            } else {
                altitud_s.value = "---";
            }
            altitud_s.unit = aplicacion.settings.altitudeUnit;
            messenger.publish(altitud_s);
        }
    }

    public final void updateDashboard(boolean force) {
        // Skipped while paused unless forced. Stored-track mode only moves the compass up by one
        // item height. Live mode unregisters the views, rebuilds them only when the field mask
        // changed or force is set and the map has a width, then registers them again.
        if (!force && paused) {
            return;
        }
        if (trackId > -1) {
            MapViewUtils.INSTANCE.setCompassMarginBottom(mapView, getResources().getDimension(R.dimen.dash_new_alto));
            return;
        }
        if (!paused) mensajero2.unregister(dashboard_el);
        long flags = DashboardManager.buildFeatureMask();
        int w = mapView.getWidth();
        int h = mapView.getHeight();

        // rebuild only when the shown fields change
        if ((flags != dashboardFlags || force) && w > 0) {
            // Views are added in reverse order. The scroll area takes its content height until
            // that passes half the map height: 6 items of 48 pixels in a 500-pixel map need 288,
            // so the area is capped at 250.
            ArrayList<View> managedChilds = new ArrayList<>();
            DashboardManager.updateItems(dashboard_el);
            dashboard_el = show_dash_b ? factoria.createDashboardViews(this, managedChilds, w - paddingLeft - paddingRight, flags, dashboardMode ? DashboardManager.LayoutMode.NUEVO : DashboardManager.LayoutMode.ANTIGUO, null) : new ArrayList<>();

            llDashboard.removeAllViews();
            int nEl = managedChilds.size();
            for (int i = nEl - 1; i >= 0; i--) {
                llDashboard.addView(managedChilds.get(i));
            }

            float itemHeight = getResources().getDimension(dashboardMode ? R.dimen.dash_new_alto : R.dimen.dash_alto);
            int dashSize = (int) (nEl * itemHeight);

            dashboard_sc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dashSize <= h / 2 ? ViewGroup.LayoutParams.WRAP_CONTENT : h / 2));
            refreshPanels();
            dashboardFlags = flags;

            // The compass sits one item height above the dashboard.
            MapViewUtils.INSTANCE.setCompassMarginBottom(mapView, dashSize + itemHeight);
        }

        if (!paused) mensajero2.register(dashboard_el);
    }

    public final void openGoogleNav(Waypoint wp) {
        NavigationUtils.showNavigationDialog(this, wp);
    }
}
