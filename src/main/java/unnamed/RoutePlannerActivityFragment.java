/*
 * Runs a route planner panel over the map. The user places waypoints (by map selection, GPS fix,
 * crosshair position or freehand drawing) and no-go areas, and each new leg is routed by the
 * engine chosen in the mode spinner or drawn straight. The points list of RoutePoint entries is
 * the shared state: each entry owns the segments and direction markers of the leg ending at it,
 * mirrored in mainRoute, while auxRoute holds the no-go markers. Routing callbacks splice their
 * result tracks into mainRoute. show() must run before most other methods. Confirming runs
 * finishRouteCalculation on a worker thread and passes the track to the activity's handler.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.misviews.tools.TopSheetBehavior;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Implements the gesture hooks beginGesture, onDrag2 and finishGesture for freehand drawing,
 * onPointSelected and bind for placed and dragged markers, and onResult for the integer callback
 * that show() registers with the activity.
 */
public class RoutePlannerActivityFragment extends BottomSheetPanel
        implements MapTouchListener, WaypointSelectionListener, ActivityMap2.IntCallback {
    /**
     * Ten drawables handed to the vehicle DropdownController alongside its entry list when
     * setTransportMode or showTweaksDialog chooses plain vehicle icons; brouterIcons below holds
     * the three used when the mode has a separate type list.
     */
    public static final int[] vehicleIcons = {com.obdera.oruxmapsIGN.R.drawable.car_fast,
            com.obdera.oruxmapsIGN.R.drawable.car_notolls, com.obdera.oruxmapsIGN.R.drawable.car_eco,
            com.obdera.oruxmapsIGN.R.drawable.fast_bike, com.obdera.oruxmapsIGN.R.drawable.mtb,
            com.obdera.oruxmapsIGN.R.drawable.walking, com.obdera.oruxmapsIGN.R.drawable.running,
            com.obdera.oruxmapsIGN.R.drawable.trekking, com.obdera.oruxmapsIGN.R.drawable.climbing,
            com.obdera.oruxmapsIGN.R.drawable.shortest};
    public static final int[] brouterIcons = {com.obdera.oruxmapsIGN.R.drawable.car_fast,
            com.obdera.oruxmapsIGN.R.drawable.walking, com.obdera.oruxmapsIGN.R.drawable.fast_bike};
    // Positions of the routing engines in the mode spinner; position 0 is always the local BRouter app
    public static final int MODE_GRAPHHOPPER = BuildFlags.reducedModes ? 3 : 2;
    /**
     * Worked layout for positions 1 to 3: with reducedModes false they are MODE_OFFLINE 1,
     * MODE_GRAPHHOPPER 2, MODE_BROUTER 3; with reducedModes true they are MODE_BROUTER 1,
     * MODE_OFFLINE 2, MODE_GRAPHHOPPER 3. The same values index the four-slot spinnerConfigs array
     * that show() builds.
     */
    public static final int MODE_BROUTER = BuildFlags.reducedModes ? 1 : 3;
    /**
     * setTransportMode tests transportMode > MODE_OFFLINE, which covers modes 2 and 3 in the full
     * layout but only mode 3 in the reduced one, so MODE_BROUTER takes the per-config icon path in
     * the reduced layout.
     */
    public static final int MODE_OFFLINE = !BuildFlags.reducedModes ? 1 : 2;
    public TextView timeText;
    public View spinnerTypeLayout;
    public View subTypeLayout;
    public RadioButton dlRadio;
    public RadioButton slRadio;
    /**
     * Background chart task; startRouteTask cancels the previous one before creating the next, so
     * this field tracks at most one.
     */
    public CancellableTask routeTask;
    public SpinnerConfig[] spinnerConfigs;
    /**
     * Index of the active engine, equal to the mode spinner position and used to index
     * spinnerConfigs; only setTransportMode assigns it.
     */
    public int transportMode;
    /**
     * Vehicle and type strings recorded by requestRoutes as each request is sent;
     * finishRouteCalculation stores them with transportMode as route metadata, so they reflect the
     * latest request rather than the spinners' current values.
     */
    public String selectedVehicle;
    public String selectedType;
    /**
     * Freehand drawing flag, driven by the dl radio: beginGesture, onDrag2 and finishGesture act
     * only while it is set, and canFling returns its negation so drags draw instead of flinging
     * the map.
     */
    public boolean tapAddMode;
    /**
     * Set by beginGesture and cleared once addTapPoint has created a leg or the gesture ends;
     * while set, the next onDrag2 must first start a new leg.
     */
    public boolean pendingTap;
    /**
     * True only when show() found both the vehicle and the weighting list in RouteSupport
     * settings; otherwise onBrouterOff falls back to mode 0.
     */
    public boolean brouterInstalled;
    /**
     * Straight-line mode from the sl radio: new and dragged points get direct two-point segments
     * instead of routed ones.
     */
    public boolean directMode;
    /**
     * Time of the last busy toast from beginGesture, so that toast appears at most once every 6000
     * ms.
     */
    public long lastToastTime;
    /**
     * Set by finishRoute while a return leg is being computed or is in place; the add and search
     * entry points toast or ignore input while it is true. A failed return leg clears it, and so
     * does removeLastPoint when it drops a route waypoint.
     */
    public boolean routeBusy;
    public DropdownController modeSpinner;
    public DropdownController vehicleSpinner;
    public DropdownController typeSpinner;
    public View roundButton;
    public LineChart chart;
    public View chartContainer;
    public SwitchMaterial statsSwitch;
    public SwitchMaterial stats2Switch;
    public TopSheetBehavior topSheetBehavior;
    public HorizontalScrollView statsScroll;
    public View stats2Panel;
    public View topSheetView;
    public TextView distanceText;
    public TextView ascentText;
    public TextView descentText;
    /**
     * Working route: the route waypoints plus the segments of the legs, drawn by the overlay item;
     * finishRouteCalculation turns this same object into the result track.
     */
    public final Track mainRoute = new Track();
    /**
     * Holds only the no-go markers as waypoints; its waypoint list is the no-go list handed to
     * requestRoutes.
     */
    public final Track auxRoute = new Track();
    /**
     * RoutePoint entries in insertion order, mixing all three point types; the leg stored on a
     * route waypoint or connector entry runs from the preceding route point to it.
     */
    public final List points = new ArrayList<>();
    /**
     * Screen coordinates where the current gesture began; addTapPoint places the first point of a
     * drawn leg there.
     */
    public final float[] touchPosition = {0.0F, 0.0F};
    /**
     * includeDirections keeps the router's direction markers and includeWaypoints keeps the user's
     * waypoints in the final track; both start true and are overwritten from prefs or by the
     * tweaks dialog.
     */
    public boolean includeDirections = true;
    public boolean includeWaypoints = true;
    /**
     * In-flight routing callbacks: each adds itself before its request and removes itself first
     * thing when it fires.
     */
    public final ArrayList pendingCallbacks = new ArrayList<>();
    /**
     * Line from the last waypoint, drawn when showDistance is on; it is added to the host in the
     * constructor and hidden in dismiss().
     */
    public final DistanceLineOverlay routeOverlay;
    public final ActivityMap2 activity;
    /**
     * Informed when the panel closes: with true from finishPlanner after a calculated route was
     * handed on, and with false from onExitConfirmed.
     */
    public final BottomSheetPanel.VisibilityListener callback;
    /**
     * Vehicle strings for MODE_GRAPHHOPPER requests, indexed by the vehicle spinner position.
     */
    public final String[] modeEntries;
    /**
     * When true, the tweak values are read from default prefs at construction and written back by
     * applyTweaks; when false, defaults are used and only this flag is saved.
     */
    public boolean advancedEnabled;
    public final DropdownController.OnSelectListener spinnerListener;
    /**
     * Vehicle and type strings sent to the mode 0 engine, indexed by spinner positions;
     * typeEntries is null when the vehicle list alone is used.
     */
    public final String[] vehicleEntries;
    public final String[] typeEntries;
    /**
     * Vehicle strings for MODE_OFFLINE requests.
     */
    public final String[] brouterEntries;
    /**
     * Optional existing track that the plan continues: its last point becomes the first waypoint,
     * and mergeRoutes puts its segments and waypoints in front of the planned ones.
     */
    public final Track initialRoute;
    /**
     * No-go radius in internal distance units: the user value divided by settings.distanceFactor,
     * and multiplied back for display. For example a stored 2.0 with a factor of 2.0 gives 1.0
     * here and shows 2.0 in the tweaks field.
     */
    public double radiusRatio;
    /**
     * When set in mode 0, each freehand leg is sent to calculateBetween for matching once the
     * gesture ends.
     */
    public boolean matchBrouter;
    public boolean showDistance;
    /**
     * Starts true when getLaunchIntent finds the local routing app. onPointSelected queries again
     * while it is false; if the app is still missing it sets the flag, shows the install dialog
     * once and drops that one point, and later selections go through.
     */
    public boolean warnedNoApp;

    /**
     * Sets up everything that needs no views: the distance overlay, the entry arrays, the tweak
     * values and the seeding of the first waypoint from routeData; the views themselves are
     * created later by show().
     */
    public RoutePlannerActivityFragment(
            ActivityMap2 activity,
            BottomSheetPanel.Host host,
            MapOverlay layer,
            BottomSheetPanel.VisibilityListener callback,
            Track routeData
    ) {
        super(host, layer);
        // The anonymous subclass only fixes the overlay's drawing priority; it is shown on the
        // host at once so updateRouteOverlay can switch its drawing on and off.
        this.routeOverlay = new DistanceLineOverlay(-1610612584) {
            @Override
            public int getPriority() {
                return 402;
            }
        };
        host.showItem(this.routeOverlay);
        this.routeOverlay.setFlags(false, true, true, true);
        this.activity = activity;
        this.callback = callback;
        this.modeEntries = activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mq3_nt);
        this.advancedEnabled = ProfileUtils.getDefaultPrefs().getBoolean("kp_rp_set", false);
        // A vehicle or type change only offers a recalculation; askRecalcAll ignores the selected
        // index.
        this.spinnerListener = selected -> this.askRecalcAll(activity, selected);
        // The vehicle-only list is used only when useBrouter is set and this profile file exists;
        // in every other case both lists are loaded, and typeEntries later decides whether mode 0
        // gets a type spinner.
        File brf = new File("/storage/emulated/0/Android/media/btools.routingapp/brouter/profiles2/OM_MTB.brf");
        if (!Aplicacion.instance.settings.useBrouter || !brf.exists()) {
            this.vehicleEntries = activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mod_no_broute);
            this.typeEntries = activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mod2_no_broute);
        } else {
            this.vehicleEntries = activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_vh_br_off);
            this.typeEntries = null;
        }

        this.brouterEntries = activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_vh_br_on);
        this.initialRoute = routeData;
        // When continuing a track, its last point becomes the first waypoint. The call is posted,
        // not run here, because onPointSelected refreshes text views and spinners that only show()
        // assigns, so show() must have run by the time the main thread reaches it.
        if (routeData != null) {
            TrackPoint2 start = routeData.getLastPoint();
            if (start != null) {
                int[] pos = host.getOverlayManager().latLonToPixel(start.latitude, start.longitude, new int[]{0, 0});
                Aplicacion.instance.postToMainThread(() -> this.onPointRouted(start, pos));
            }
        }

        if (this.advancedEnabled) {
            SharedPreferences pf = ProfileUtils.getDefaultPrefs();
            // Same conversion as applyTweaks: for example a stored 1.0 with distanceFactor 1.0
            // gives 1.0.
            this.radiusRatio = pf.getFloat("rad_rp_se", 1.0F) / Aplicacion.instance.settings.distanceFactor;
            this.includeWaypoints = pf.getBoolean("wpts_rp_set", true);
            this.includeDirections = pf.getBoolean("dirs_rp_set", true);
            this.matchBrouter = pf.getBoolean("mtch_br_p", false);
            this.showDistance = pf.getBoolean("sh_di_cur", false);
        } else {
            this.radiusRatio = 1.0 / Aplicacion.instance.settings.distanceFactor;
        }

        // With no waypoint yet, this leaves the distance line switched off.
        this.updateRouteOverlay();
        this.warnedNoApp = getLaunchIntent() != null;
    }

    private void onCreateRouteClick(View v) {
        this.showCreateRouteDialog();
    }

    /**
     * Re-applies the chart's normalized matrix through its viewport handler when the chart
     * container is tapped.
     */
    private void onFitBoundsClick(View v) {
        ZoomController viewPortHandler = this.chart.getViewPortHandler();
        viewPortHandler.applyMatrix(viewPortHandler.copyNormalizedMatrix(), this.chart, true);
    }

    private void onSearchWptClick(View v) {
        this.showWaypointsSearch();
    }

    private void onSearchMapClick(View v) {
        this.showMapSearch();
    }

    private void onSearchOnlineClick(View v) {
        this.showOnlineSearch();
    }

    /**
     * Cancel path of the GPS wait dialog opened by startGpsLocate: recording is stopped only if it
     * was started just for the wait, and the location listener is unsubscribed, the same cleanup
     * the listener performs on the first fix.
     */
    public static void releaseGpsListener(boolean wasTracking, Listener listener, DialogInterface dialog) {
        if (!wasTracking) {
            TrackLogger.getInstance().stopRecording(0, null, false);
        }

        Aplicacion.instance.eventBus.unsubscribe(LocationEvent.TYPE, listener);
    }

    /**
     * Adds a waypoint at the host's location, using the host's projected screen position for the
     * marker; altitudes below -1000 count as 0, so -9999 becomes 0 while -50 stays.
     */
    private void onUseCurrentLocation() {
        Location loc = this.host.getLocation();
        float alt = (float) this.host.getAltitude();
        float safeAlt = alt < -1000.0F ? 0.0F : alt;
        this.onPointSelected(null, loc.getLatitude(), loc.getLongitude(), safeAlt, this.host.projectPoints(null));
        this.updateStats();
    }

    /**
     * Yes leads to onExitConfirmed; No leaves the planner as it is.
     */
    private void confirmExit() {
        new DialogWrapper.DialogBuilder(this.activity)
                .setTheme(3)
                .setMessage(com.obdera.oruxmapsIGN.R.string.exit_route_planer)
                .setPositiveButton(com.obdera.oruxmapsIGN.R.string.yes, (dialog, which) -> this.onExitConfirmed(dialog, which))
                .setNegativeButton(com.obdera.oruxmapsIGN.R.string.no, null)
                .create()
                .show();
    }

    /**
     * Opens the routing app's store entry through a market: URI; any failure to start the activity
     * is swallowed.
     */
    public static void openMarketPage(Context context, DialogInterface dialog, int which) {
        try {
            context.startActivity(new Intent("android.intent.action.VIEW")
                    .setData(Uri.parse("market://details?id=btools.routingapp")));
        } catch (Exception ignored) {
        }
    }

    /**
     * The context is cast to Activity, so callers must pass one; the result comes back with
     * request code 0.
     */
    public static void openPreferences(Context context, DialogInterface dialog, int which) {
        Intent it = new Intent(context, ActivityPreferencesXML2.class);
        it.setAction("com.oruxmaps.prefs.PREFS_16");
        it.putExtra("to", 1);
        it.putExtra("gh", true);
        ((Activity) context).startActivityForResult(it, 0);
    }

    /**
     * Filter for setRouteWithBounds: a path with zero or one point draws nothing and is dropped.
     */
    public static boolean hasMultiplePoints(TrackPath path) {
        return path.size() > 1;
    }

    /**
     * Null when the routing app package has no launch intent or the package manager throws;
     * callers read null as the app not being installed.
     */
    public static Intent getLaunchIntent() {
        try {
            return Aplicacion.instance.getPackageManager().getLaunchIntentForPackage("btools.routingapp");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the install text with clickable links, 4 density-scaled pixels of padding (12 px at
     * density 3), and a confirm button that opens the store entry; if linking fails the text stays
     * plain.
     */
    public static void showInstallBrouterDialog(Context context) {
        SpannableString spannable = new SpannableString(context.getString(com.obdera.oruxmapsIGN.R.string.install_broute));
        TextView tv = new TextView(context);
        int padding = (int) (Aplicacion.instance.settings.density * 4.0F);
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(spannable);
        tv.setAutoLinkMask(-1);

        try {
            tv.setMovementMethod(TelLinkMovementMethod.getInstance());
            Linkify.addLinks(spannable, 15);
        } catch (Exception ignored) {
        }

        new DialogFactory.Builder(context)
                .setCustomView(tv)
                .setTitleRes(com.obdera.oruxmapsIGN.R.string.info)
                .setCancelButtonRes(com.obdera.oruxmapsIGN.R.string.cancel, null)
                .setConfirmButtonRes(com.obdera.oruxmapsIGN.R.string.go_market, (dialog, which) -> openMarketPage(context, dialog, which))
                .create()
                .show();
    }

    /**
     * The positive button opens the routing preferences through openPreferences.
     */
    public static void showGraphhopperOffDialog(Context context) {
        new DialogWrapper.DialogBuilder(context)
                .setTheme(1)
                .setMessage(com.obdera.oruxmapsIGN.R.string.no_gh_off)
                .setPositiveButton(com.obdera.oruxmapsIGN.R.string.go_sett, (dialog, which) -> openPreferences(context, dialog, which))
                .setNegativeButton(com.obdera.oruxmapsIGN.R.string.cancel, null)
                .create()
                .show();
    }

    private void onTweaksClick(View v) {
        this.showTweaksDialog();
    }

    private void onHelpClick(View v) {
        this.showHelp();
    }

    private void onStreetViewClick(View v) {
        this.openStreetView();
    }

    /**
     * Reloads the route overlay item, then draws the distance line from the last route waypoint
     * only when showDistance is on and such a waypoint exists; host.refresh() redraws in both
     * cases.
     */
    public final void updateRouteOverlay() {
        this.item.loadItems(this.host.getProvider(), this.host.getZoomLevel());
        RoutePoint last = this.getPointFromEnd(0);
        if (last != null && this.showDistance) {
            Location start = new Location("");
            start.setLatitude(last.marker.latitude);
            start.setLongitude(last.marker.longitude);
            this.routeOverlay.setDrawing(true);
            this.routeOverlay.setStartPoint(0, 0, start);
            this.routeOverlay.loadItems(this.host.getProvider(), this.host.getZoomLevel());
        } else {
            this.routeOverlay.setDrawing(false);
        }

        this.host.refresh();
    }

    public final void onDeleteClick(View v) {
        this.removeLastPoint();
    }

    public final void onCancelClick(View v) {
        this.confirmExit();
    }

    public final void onAddClick(View v) {
        this.onUseCurrentLocation();
    }

    public final void onNogoClick(View v) {
        this.addPointAtLocation();
    }

    /**
     * Straight-leg builder for direct mode and for failed routing: a new mainRoute segment with
     * the two end points, whose length is added to the route and to rp. Climb is computed on a
     * one-segment temporary Track so only this segment's ascent and descent are added to the route
     * totals.
     */
    public final void addSegmentBetween(RoutePoint rp, double prevLon, double prevLat, float prevEle, double lon, double lat, float ele) {
        TrackPath path = this.mainRoute.startNewSegment();
        rp.segmentPoints = Collections.singletonList(path);
        TrackPoint2 p1 = new TrackPoint2(prevLon, prevLat, prevEle, 0L);
        TrackPoint2 p2 = new TrackPoint2(lon, lat, ele, 0L);
        path.appendPoint(p1, true);
        path.appendPoint(p2, true);
        // The leg length is read from p1.distance after both points are appended; the time comes
        // from the average speed of the other legs via computeTimeFromDistance.
        double length = p1.distance;
        path.length += length;
        this.mainRoute.totalDistance += length;
        rp.timeMillis = this.computeTimeFromDistance(length);
        rp.distance = length;
        path.densify(true);
        Track temp = new Track();
        temp.setSegments(Collections.singletonList(path));
        SeriesStatsUtils.accumulateSegments(temp);
        Track route = this.mainRoute;
        path.mapLayer = route;
        route.totalAscent += path.ascent;
        route.totalDescent += path.descent;
        // The slope segments no longer match the changed route and are cleared;
        // finishRouteCalculation builds them again.
        route.setSlopeSegments(null);
        this.refreshRoute();
    }

    /**
     * Uses the best last known fix without waiting; only when there is none does startGpsLocate
     * wait for a live fix.
     */
    public final void addGpsPoint() {
        if (this.routeBusy) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
            return;
        }
        Location location = GpsTracker.getInstance().getBestLastLocation(false);
        if (location == null) {
            this.startGpsLocate();
        } else {
            this.onPointSelected(null, location.getLatitude(), location.getLongitude(), (float) location.getAltitude(),
                    this.host.projectPoints(null));
        }
    }

    /**
     * A return leg needs at least two route waypoints and at least two points in mainRoute.
     * routeBusy and the disabled round button then block further edits until the return leg fails
     * or a point is removed. With exactly two waypoints the return is routed at once; with more
     * the user chooses between going back through all waypoints or straight from last to first.
     */
    public final void finishRoute() {
        if (this.routeBusy) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
            return;
        }
        int wpCount = this.countWaypoints();
        int ptCount = this.mainRoute.size();
        if (wpCount >= 2 && ptCount >= 2) {
            this.routeBusy = true;
            this.roundButton.setEnabled(false);
            if (wpCount == 2) {
                this.createReturnPath(true);
            } else {
                new DialogWrapper.DialogBuilder(this.activity)
                        .setMessage(com.obdera.oruxmapsIGN.R.string.all_wpts)
                        .setTheme(3)
                        .setPositiveButton(com.obdera.oruxmapsIGN.R.string.all_pois, (dialog, which) -> this.onAllPoisClick(dialog, which))
                        .setNegativeButton(com.obdera.oruxmapsIGN.R.string.last_and_first, (dialog, which) -> this.onLastAndFirstClick(dialog, which))
                        .create()
                        .show();
            }
        }
    }

    /**
     * Splices a routed leg ending at rp into mainRoute; rp must be the last entry of points,
     * because a connector is inserted just before the end of the list. A track whose size exceeds
     * 10 may be split in two, with a new connector owning the first half and rp the second. The
     * track's direction markers are appended to mainRoute and stored on rp.
     */
    public final void appendTrackSegment(RoutePoint rp, Track newTrack) {
        long duration = newTrack.totalTime;
        int col = newTrack.getCurrent().lineColor;
        List allSegments = new ArrayList<>(this.mainRoute.getSegments());
        List[] parts;
        if (newTrack.size() > 10) {
            parts = newTrack.split();
        } else {
            parts = null;
        }
        // split() may return null, which is treated like a short track.
        if (parts != null) {
            List preSegment = parts[0];
            List postSegment = parts[1];
            GeoPoint lastWpt = this.findLastWaypoint(preSegment);
            Iterator iterator = newTrack.getSegments().iterator();
            // Every segment of a split track takes the current segment's line color, so both
            // halves draw alike.
            while (iterator.hasNext()) {
                ((TrackPath) iterator.next()).lineColor = col;
            }
            if (lastWpt != null) {
                // The "%key_no_add%" description marks connector markers; finishRouteCalculation
                // leaves markers with it out when it adds user waypoints to the final track.
                Waypoint connector = new GeoPhoto(this.mainRoute, 0, 0, lastWpt.longitude, lastWpt.latitude, lastWpt.altitude, new Date(), 1, "", "%key_no_add%");
                connector.pointY = 0.5F;
                connector.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsIGN.R.drawable.green_34), false);
                this.mainRoute.addWaypoint(connector, false);
                RoutePoint connectorRp = new RoutePoint(connector, 2);
                connectorRp.segmentPoints = preSegment;
                rp.segmentPoints = postSegment;
                List pointList = this.points;
                pointList.add(pointList.size() - 1, connectorRp);
                allSegments.addAll(preSegment);
                allSegments.addAll(postSegment);
            } else {
                rp.segmentPoints = newTrack.getSegments();
                allSegments.addAll(newTrack.getSegments());
            }
        } else {
            rp.segmentPoints = newTrack.getSegments();
            allSegments.addAll(newTrack.getSegments());
        }

        // setRouteWithBounds drops any piece with fewer than two points.
        this.setRouteWithBounds(allSegments);
        List allMarkers = new ArrayList<>(this.mainRoute.getWaypoints());
        allMarkers.addAll(newTrack.getWaypoints());
        this.mainRoute.setWaypoints(allMarkers);
        rp.segmentMarkers = newTrack.getWaypoints();
        // The leg's time and distance come from the routed track's totals; updateStats sums
        // timeMillis over all points.
        rp.timeMillis = duration;
        rp.distance = newTrack.totalDistance;
        this.refreshRoute();
    }

    /**
     * Starts a drawn leg on the first drag of a gesture; coords is the current drag position, and
     * the leg starts at the gesture-down point in touchPosition. If the two are less than 5.0
     * apart by GeoMath.haversineDistance, it returns false and creates nothing. With no earlier
     * waypoint, a start waypoint is placed at the touch point first; the leg then gets its own end
     * waypoint at the same spot, which onDrag2 moves with the finger.
     */
    public final boolean addTapPoint(double[] coords) {
        int[] projPoint = this.host.transformPoint((int) this.touchPosition[0], (int) this.touchPosition[1], null);
        double[] geoPoint = this.host.getOverlayManager().pixelToLatLon(projPoint[0], projPoint[1], new double[2]);
        if (GeoMath.haversineDistance(geoPoint[0], geoPoint[1], coords[0], coords[1]) < 5.0) {
            return false;
        }
        float elevation = CompositeElevationProvider.getDefault().getElevation(geoPoint[0], geoPoint[1]);
        // The negated comparison also maps NaN to 0, since any comparison with NaN is false: -9999
        // and NaN become 0, while -5 stays.
        if (!(elevation > -9999.0F)) {
            elevation = 0.0F;
        }

        TrackPath path = this.mainRoute.startNewSegment();
        RoutePoint last = this.getPointFromEnd(0);
        TrackPoint2 prevPoint;
        if (last != null) {
            GeoPoint lastMarker = last.marker;
            prevPoint = new TrackPoint2(lastMarker.longitude, lastMarker.latitude, lastMarker.altitude, 0L);
            // Starting from the last waypoint's position keeps the drawn leg joined to the route.
            path.appendPoint(prevPoint, false);
        } else {
            Waypoint wpt = new GeoPhoto(this.mainRoute, projPoint[0], projPoint[1], geoPoint[1], geoPoint[0], elevation, new Date(), 1, "", "");
            wpt.pointY = 0.5F;
            wpt.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsIGN.R.drawable.red_68), false);
            this.mainRoute.addWaypoint(wpt, false);
            RoutePoint newPoint = new RoutePoint(wpt, 0);
            this.points.add(newPoint);
            prevPoint = null;
        }

        path.appendPoint(new TrackPoint2(geoPoint[1], geoPoint[0], elevation, 0L), false);
        if (prevPoint != null) {
            // Length is added only when the leg continues from an earlier waypoint.
            path.length += prevPoint.distance;
        }

        Waypoint endPoint = new GeoPhoto(this.mainRoute, projPoint[0], projPoint[1], geoPoint[1], geoPoint[0], elevation, new Date(), 1, "", "");
        endPoint.pointY = 0.5F;
        endPoint.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsIGN.R.drawable.red_68), false);
        this.mainRoute.addWaypoint(endPoint, false);
        RoutePoint route = new RoutePoint(endPoint, 0);
        route.segmentPoints = Collections.singletonList(path);
        this.points.add(route);
        ((RouteOverlay) this.item).moveTo(projPoint[0], projPoint[1]);
        // The leg now exists, so later drag events extend it instead of creating another.
        this.pendingTap = false;
        return true;
    }

    /**
     * Showing the chart also expands the top sheet (state 3); hiding it leaves the sheet state
     * unchanged.
     */
    public final void onStatsToggled(CompoundButton btn, boolean checked) {
        this.chart.setVisibility(checked ? 0 : 8);
        this.chartContainer.setVisibility(checked ? 0 : 8);
        if (checked) {
            this.topSheetBehavior.setState(3);
        }
    }

    /**
     * The earlier chart task is cancelled first, so only the task built from the latest route is
     * tracked.
     */
    public final void startRouteTask() {
        CancellableTask task = this.routeTask;
        if (task != null) {
            task.cancel();
        }
        this.routeTask = new RouteChartTask(this);
        Aplicacion.instance.getWorkerPool().execute(this.routeTask);
    }

    public final void onStats2Toggled(CompoundButton btn, boolean checked) {
        this.stats2Panel.setVisibility(checked ? 0 : 8);
        if (checked) {
            this.topSheetBehavior.setState(3);
        }
    }

    /**
     * Builds a leg from the current end back to the start. Route waypoints are reversed, and when
     * includeAllPois is false only the first and last of the reversed list remain: A, B, C, D
     * becomes D, C, B, A, or just D, A. A new end marker at the route's first point is added as a
     * route waypoint before the request, and the callback removes it if no path is found.
     */
    public final void createReturnPath(boolean includeAllPois) {
        ArrayList waypoints = new ArrayList<>();
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            if (rp.pointType == 0) {
                waypoints.add(rp.marker);
            }
        }

        Collections.reverse(waypoints);
        if (!includeAllPois && waypoints.size() > 2) {
            Waypoint first = (Waypoint) waypoints.get(0);
            Waypoint last = (Waypoint) waypoints.get(waypoints.size() - 1);
            waypoints.clear();
            waypoints.add(first);
            waypoints.add(last);
        }

        GeoPoint startWpt = this.mainRoute.getFirstPoint();
        Waypoint endMarker = new GeoPhoto(this.mainRoute, 0, 0, startWpt.longitude, startWpt.latitude, startWpt.altitude, new Date(), 1, "", "");
        endMarker.pointY = 0.5F;
        endMarker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsIGN.R.drawable.red_68), false);
        this.mainRoute.addWaypoint(endMarker, false);
        RoutePoint returnRp = new RoutePoint(endMarker, 0);
        this.points.add(returnRp);
        Router.RouteCallback routeCallback = new Router.RouteCallback() {
            @Override
            public void onRouteResult(Track newTrack, String error) {
                RoutePlannerActivityFragment.this.pendingCallbacks.remove(this);
                // Results that arrive after the inherited dismissed flag is set are discarded.
                if (RoutePlannerActivityFragment.this.dismissed) {
                    return;
                }
                if (newTrack == null) {
                    Aplicacion.instance.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.err_no_path, 0, 3);
                    if (error != null) {
                        Aplicacion.instance.postErrorMessage(error, 0, 3);
                    }

                    // Failure removes the placeholder end point again and releases routeBusy so
                    // editing can continue.
                    List wpts = RoutePlannerActivityFragment.this.mainRoute.getWaypoints();
                    wpts.remove(returnRp.marker);
                    RoutePlannerActivityFragment.this.mainRoute.setWaypoints(wpts);
                    RoutePlannerActivityFragment.this.points.remove(returnRp);
                    RoutePlannerActivityFragment.this.routeBusy = false;
                    RoutePlannerActivityFragment.this.roundButton.setEnabled(true);
                    return;
                }
                // If the user deleted the return point while the request ran, the result is
                // dropped.
                if (!RoutePlannerActivityFragment.this.hasPoint(returnRp)) {
                    return;
                }
                // Appending the exact start coordinates closes the loop even where the router ends
                // short of it, and the end marker is moved onto them.
                if (newTrack.getLastPoint() != null) {
                    GeoPoint startWp = RoutePlannerActivityFragment.this.mainRoute.getFirstPoint();
                    if (startWp != null) {
                        newTrack.getSegments().get(newTrack.getSegments().size() - 1).getPoints()
                                .add(new TrackPoint2(startWp.longitude, startWp.latitude, startWp.altitude, 0L));
                        endMarker.latitude = startWp.latitude;
                        endMarker.longitude = startWp.longitude;
                    }
                }

                // Inverted line colors draw the return leg differently from the outbound legs.
                for (TrackPath seg : newTrack.getSegments()) {
                    seg.lineColor = ColorUtils2.inverse(seg.lineColor);
                }

                RoutePlannerActivityFragment.this.setMarkerType(newTrack.getWaypoints(), 30);
                RoutePlannerActivityFragment.this.appendTrackSegment(returnRp, newTrack);
                // routeBusy stays true after success, so the return leg stays last until the user
                // deletes it.
                Aplicacion.instance.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.return_path_ok, 0, 1);
            }
        };
        this.pendingCallbacks.add(routeCallback);
        this.requestRoutes(waypoints, this.auxRoute.getWaypoints(), routeCallback);
    }

    /**
     * The three radios share this listener: dl turns on freehand drawing, sl straight lines, and
     * the remaining button turns both off when checked. Unchecking dl clears tapAddMode and
     * unchecking sl clears directMode.
     */
    public final void onModeToggled(CompoundButton btn, boolean checked) {
        if (btn == this.dlRadio) {
            if (checked) {
                this.directMode = false;
            }

            this.tapAddMode = checked;
        } else if (btn == this.slRadio) {
            this.directMode = checked;
            if (checked) {
                this.tapAddMode = false;
            }
        } else if (checked) {
            this.tapAddMode = false;
            this.directMode = false;
        }
    }

    /**
     * Counts route waypoints only; no-go areas and connectors are excluded, which the two-waypoint
     * thresholds elsewhere rely on.
     */
    public final int countWaypoints() {
        int count = 0;
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            if (rp.pointType == 0) {
                count++;
            }
        }
        return count;
    }

    public final void collapseTopSheet() {
        this.topSheetBehavior.setState(4);
    }

    /**
     * The second statistics panel is filled for 90% of the visible window width, e.g. 972 px for a
     * 1080 px frame.
     */
    public final void updateStatsPanel() {
        Rect frame = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int width = (int) (frame.width() * 0.9);
        TrackStatsPanel.fill(this.stats2Panel, this.mainRoute, width);
    }

    /**
     * Callback of calculateBetween. On success the drawn leg is replaced: removeLastPoint takes
     * the last waypoint out with its segments and markers, then it is added back with the matched
     * track as its leg. If the previous waypoint already ends a leg, its position is prepended to
     * the matched track so the line stays joined; if it is the route start, its marker moves onto
     * the matched start. The last waypoint's marker moves onto the matched end. On failure only
     * messages appear and the drawn leg stays.
     */
    public final void onRouteMatched(RouteLoader loader, Track newTrack, String error) {
        if (newTrack != null && newTrack.size() != 0) {
            newTrack.setSegments(newTrack.mergedSegments(true));
            RoutePoint startPt = this.getPointFromEnd(0);
            if (startPt == null) {
                return;
            }

            this.removeLastPoint();
            RoutePoint endPt = this.getPointFromEnd(0);
            if (endPt == null) {
                return;
            }

            List existing = endPt.segmentPoints;
            boolean hasExisting = existing != null && !existing.isEmpty();
            this.setMarkerType(newTrack.getWaypoints(), 30);
            newTrack.addWaypoint(startPt.marker, false);
            GeoPoint newEnd = newTrack.getLastPoint();
            GeoPoint newStart = newTrack.getFirstPoint();
            if (newEnd != null && newStart != null) {
                GeoPoint startMarker = startPt.marker;
                startMarker.latitude = newEnd.latitude;
                startMarker.longitude = newEnd.longitude;
                if (hasExisting) {
                    GeoPoint endMarker = endPt.marker;
                    double latitude = endMarker.latitude;
                    // The anchor point is inserted only when both latitude and longitude differ
                    // from the matched start.
                    if (latitude != newStart.latitude) {
                        double longitude = endMarker.longitude;
                        if (longitude != newStart.longitude) {
                            TrackPoint2 anchor = new TrackPoint2(longitude, latitude, endMarker.altitude, 0L);
                            newTrack.getSegments().get(0).insertPoint(anchor, 0);
                        }
                    }
                } else {
                    GeoPoint endMarker = endPt.marker;
                    endMarker.latitude = newStart.latitude;
                    endMarker.longitude = newStart.longitude;
                }

                startPt.segmentPoints = newTrack.getSegments();
                startPt.segmentMarkers = newTrack.getWaypoints();
                // Re-adding startPt as the final entry meets appendTrackSegment's requirement that
                // rp is last in points.
                this.points.add(startPt);
                this.appendTrackSegment(startPt, newTrack);
            }
            // Reports the merged and routed distances as given by the loader.
            Aplicacion app = Aplicacion.instance;
            app.postErrorMessage(app.getString(com.obdera.oruxmapsIGN.R.string.load_tk3,
                    FormatUtils.formatDistance(loader.getMergedDistance()), FormatUtils.formatDistance(loader.getRoutedDistance())), 0, 4);
        } else {
            Aplicacion.instance.showShortToastResource(com.obdera.oruxmapsIGN.R.string.err_match, 3);
            if (error != null) {
                Aplicacion.instance.showErrorMessage(error, 3);
            }
        }
    }

    /**
     * Places a no-go area at the crosshair. Its pixel radius comes from projecting a point
     * radiusRatio away at bearing 90 and taking the X difference from the marker. If the route
     * passes within the radius and there are at least two waypoints, the user is asked whether to
     * recalculate everything.
     */
    public final void addPointAtLocation() {
        if (this.routeBusy) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
            return;
        }
        Location loc = this.host.getLocation();
        int[] screen = this.host.projectPoints(null);
        GeoPhoto marker = new GeoPhoto(this.mainRoute, screen[0], screen[1], loc.getLongitude(), loc.getLatitude(), 0.0F, new Date(), 78, "", "");
        double[] nogoGeo = GeoMath.destinationPoint(marker.latitude, marker.longitude, 90.0, this.radiusRatio);
        this.host.getOverlayManager().latLonToPixel(nogoGeo[0], nogoGeo[1], screen);
        marker.setRadius(this.radiusRatio, Math.abs(marker.pixelX - screen[0]), nogoGeo[0], nogoGeo[1]);
        this.auxRoute.addWaypoint(marker, false);
        RoutePoint route = new RoutePoint(marker, 1);
        this.points.add(route);
        this.updateRouteOverlay();
        if (this.mainRoute.isNear(marker.latitude, marker.longitude, this.radiusRatio) && this.countWaypoints() > 1) {
            new DialogWrapper.DialogBuilder(this.activity)
                    .setTitle(com.obdera.oruxmapsIGN.R.string.options)
                    .setMessage(com.obdera.oruxmapsIGN.R.string.recalc_all_nogo)
                    .setPositiveButton(com.obdera.oruxmapsIGN.R.string.yes, (dialog, which) -> this.onRecalcNoGo(dialog, which))
                    .setNegativeButton(com.obdera.oruxmapsIGN.R.string.no, null)
                    .create()
                    .show();
        }
    }

    /**
     * Second step of a routed drag: runs as onDone once the incoming leg is done, then reroutes
     * the leg from pt to the next waypoint, snapping pt onto that route's start.
     */
    public final void reconnectSegment(RoutePoint after, RoutePoint pt) {
        if (after != null) {
            this.unlinkSegments(pt, after);
            this.linkSegments(pt, after, false, true, null);
        }
    }

    public final void onRecalcConfirmed(DialogInterface dialog, int which) {
        this.recalcAllPoints();
    }

    /**
     * Closes the panel after a calculated route was handed to the activity; the callback receives
     * true, unlike on the exit path.
     */
    public final void finishPlanner() {
        ((RouteOverlay) this.item).clearTracks();
        this.dismiss();
        this.activity.hideMapPanels();
        this.callback.onVisibilityChanged(this, true);
    }

    /**
     * Recalculation is offered only with at least two route waypoints, since with fewer there is
     * no leg to redo.
     */
    public final void askRecalcAll(ActivityMap2 map, int selected) {
        if (this.countWaypoints() > 1) {
            new DialogWrapper.DialogBuilder(map)
                    .setTitle(com.obdera.oruxmapsIGN.R.string.options)
                    .setMessage(com.obdera.oruxmapsIGN.R.string.recalc_all)
                    .setPositiveButton(com.obdera.oruxmapsIGN.R.string.recal, (dialog, which) -> this.onRecalcConfirmed(dialog, which))
                    .setNegativeButton(com.obdera.oruxmapsIGN.R.string.conti, null)
                    .create()
                    .show();
        }
    }

    /**
     * Undoes the newest entry. A no-go area is dropped from auxRoute only. A route waypoint is
     * dropped with its marker, leg segments and direction markers, which also releases routeBusy.
     * If a connector is now last, it goes too by recursion. Example: A, B, C (connector), D loses
     * D, then C, leaving A, B.
     */
    public final void removeLastPoint() {
        int size = this.points.size();
        if (size == 0) {
            return;
        }
        RoutePoint last = (RoutePoint) this.points.remove(size - 1);
        if (last.pointType == 1) {
            ArrayList nogoList = new ArrayList<>(this.auxRoute.getWaypoints());
            nogoList.remove(last.marker);
            this.auxRoute.setWaypoints(nogoList);
            this.updateRouteOverlay();
        } else {
            this.routeBusy = false;
            ArrayList wpts = new ArrayList<>(this.mainRoute.getWaypoints());
            wpts.remove(last.marker);
            List markers = last.segmentMarkers;
            if (markers != null) {
                wpts.removeAll(markers);
            }

            this.mainRoute.setWaypoints(wpts);
            if (last.segmentPoints != null) {
                ArrayList allSegs = new ArrayList<>(this.mainRoute.getSegments());
                allSegs.removeAll(last.segmentPoints);
                this.setRouteWithBounds(allSegs);
            }

            // Below two waypoints the mode spinner unlocks and the round button is disabled;
            // otherwise only the round button is re-enabled.
            if (this.countWaypoints() < 2) {
                this.setControlsEnabled(true);
            } else {
                this.roundButton.setEnabled(true);
            }

            if (!this.points.isEmpty()) {
                List pointList = this.points;
                if (((RoutePoint) pointList.get(pointList.size() - 1)).pointType == 2) {
                    this.removeLastPoint();
                    return;
                }
            }
            this.refreshRoute();
        }
    }

    /**
     * Adapter for the seed point the constructor posts.
     */
    public final void onPointRouted(TrackPoint2 startPt, int[] screenPos) {
        this.onPointSelected(null, startPt.latitude, startPt.longitude, startPt.altitude, screenPos);
    }

    public final void showHelp() {
        this.toggleSheets();
    }

    /**
     * Switches the routing engine. Prefs are saved first, while transportMode still holds the old
     * mode, so its spinner indexes land under its own keys. MODE_GRAPHHOPPER needs premium or a
     * gold subscription and MODE_OFFLINE needs credentials; otherwise the spinner and
     * transportMode fall back to 0 and a dialog explains. A position matching no branch leaves
     * transportMode as it was. The vehicle spinner, and the type spinner when the mode has types,
     * are then rebuilt from spinnerConfigs with their saved indexes.
     */
    public final void setTransportMode(int mode, boolean saveToPrefs) {
        if (saveToPrefs) {
            this.saveSpinnerPrefs();
        }

        if (mode == MODE_GRAPHHOPPER) {
            if (!BuildFlags.premium && !SubscriptionUtil.hasGoldSubscription()) {
                MessageDialogFragment.newInstance(
                        this.activity.getString(com.obdera.oruxmapsIGN.R.string.graphhopper_on),
                        this.activity.getString(
                                com.obdera.oruxmapsIGN.R.string.subs_sum,
                                this.activity.getString(com.obdera.oruxmapsIGN.R.string.graphhopper_on)
                        ), false).showDialog(this.activity.getSupportFragmentManager(), "info", true);
                this.modeSpinner.setSelection(0);
                this.transportMode = 0;
            } else {
                this.transportMode = MODE_GRAPHHOPPER;
            }
        } else if (mode == 0) {
            this.transportMode = 0;
        } else if (mode == MODE_BROUTER) {
            // MODE_BROUTER is accepted at once; the one-time warning carries onBrouterOff, which
            // falls back to mode 0 when the engine's settings were not found.
            EventLogger.showOnce(Aplicacion.instance.getString(com.obdera.oruxmapsIGN.R.string.warn_grapp_off), "gh_wrn_of", this.activity, () -> this.onBrouterOff());
            this.transportMode = MODE_BROUTER;
        } else if (mode == MODE_OFFLINE) {
            if (Aplicacion.instance.hasCredentials()) {
                this.transportMode = MODE_OFFLINE;
            } else {
                this.modeSpinner.setSelection(0);
                this.transportMode = 0;
                DialogWrapper dialog = new DialogWrapper.DialogBuilder(this.activity)
                        .setTheme(1)
                        .setMessage(com.obdera.oruxmapsIGN.R.string.only_sicami)
                        .setPositiveButton(com.obdera.oruxmapsIGN.R.string.login, (dialog1, i) -> this.onLoginClick(dialog1, i))
                        .setNegativeButton(com.obdera.oruxmapsIGN.R.string.go_sicami, (dialog1, i) -> this.onGoServiceClick(dialog1, i))
                        .setCancelable(true)
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }

        // Icon choice in the full layout: mode 2 gets brouterIcons, mode 3 no icons, and modes 0
        // and 1 get brouterIcons when their config has types and vehicleIcons otherwise. Modes
        // above MODE_OFFLINE also uncheck and disable the second statistics switch.
        boolean useVehicleIcons = true;
        boolean useBrouterIcons;
        if (this.transportMode > MODE_OFFLINE) {
            this.stats2Switch.setChecked(false);
            this.stats2Switch.setEnabled(false);
            useVehicleIcons = false;
            useBrouterIcons = this.transportMode == MODE_GRAPHHOPPER;
        } else {
            this.stats2Switch.setEnabled(true);
            if (this.spinnerConfigs[this.transportMode].types == null) {
                useBrouterIcons = false;
            } else {
                useBrouterIcons = true;
                useVehicleIcons = false;
            }
        }

        this.modeSpinner.setSelection(this.transportMode);
        SharedPreferences pref = ProfileUtils.getDefaultPrefs();
        int[] icons = useVehicleIcons ? vehicleIcons : (useBrouterIcons ? brouterIcons : null);
        SpinnerConfig config = this.spinnerConfigs[this.transportMode];
        this.vehicleSpinner = new DropdownController(
                (AmazingSpinner) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.sp_veh_brouter),
                (TextInputLayout) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.sp_veh_brouter_t),
                config.entries,
                icons,
                pref.getInt(config.entriesKey, 0)
        );
        // Without types the type layout is hidden and typeSpinner keeps its earlier controller.
        if (this.spinnerConfigs[this.transportMode].types != null) {
            this.subTypeLayout.setVisibility(0);
            SpinnerConfig typeConfig = this.spinnerConfigs[this.transportMode];
            this.typeSpinner = new DropdownController(
                    (AmazingSpinner) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.sp_tipo_brouter),
                    typeConfig.types,
                    pref.getInt(typeConfig.typesKey, 0)
            );
        } else {
            this.subTypeLayout.setVisibility(8);
        }

        this.vehicleSpinner.setListener(this.spinnerListener);
        this.typeSpinner.setListener(this.spinnerListener);
    }

    /**
     * Prefs are saved before asking, so the current selections are kept even if the dialog is
     * cancelled. The dialog appears only with at least two route waypoints; otherwise an error
     * toast appears.
     */
    public final void showCreateRouteDialog() {
        this.saveSpinnerPrefs();
        if (this.countWaypoints() > 1) {
            View planView = View.inflate(this.activity, com.obdera.oruxmapsIGN.R.layout.ask_create_route, null);
            new DialogFactory.Builder(this.activity)
                    .setCustomView(planView)
                    .setTitleRes(com.obdera.oruxmapsIGN.R.string.qa_rut_create2)
                    .setConfirmButtonRes(com.obdera.oruxmapsIGN.R.string.ok, (dialog, which) -> this.onCalculateConfirmed(dialog, which))
                    .setCancelButtonRes(com.obdera.oruxmapsIGN.R.string.cancel, null)
                    .create()
                    .show();
        } else {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.error_puntos);
        }
    }

    /**
     * Layout listener of the statistics scroll: each arrow shows only if the view can still scroll
     * that way, and scrollRange becomes content width minus viewport width, e.g. one 1200 px child
     * in an 800 px view gives 400, which the scroll listener compares against.
     */
    public final void updateScrollArrows(
            ImageView leftArrow,
            ImageView rightArrow,
            IntHolder scrollRange,
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        leftArrow.setVisibility(this.statsScroll.canScrollHorizontally(-1) ? 0 : 8);
        rightArrow.setVisibility(this.statsScroll.canScrollHorizontally(1) ? 0 : 8);
        scrollRange.value = this.statsScroll.getChildCount() * this.statsScroll.getChildAt(0).getWidth() - this.statsScroll.getWidth();
    }

    /**
     * Runs on a worker thread, and newTrack is mainRoute itself. Direction markers get minZoom 0,
     * an initial track is merged in front, statistics are recomputed, the waypoint list is
     * filtered by the two include flags, metadata and slope segments are stored, segments get
     * numbered names, and the UI part is posted to the main thread.
     */
    public final void finishRouteCalculation(Track newTrack, CancelFlag flag) {
        this.setMarkerType(newTrack.getWaypoints(), 0);
        // duration is saved after mergeRoutes and before the stats pass, and written back after it.
        Track initial = this.initialRoute;
        if (initial != null) {
            this.mergeRoutes(initial, newTrack);
        }

        long duration = newTrack.totalTime;
        SeriesStatsUtils.accumulateSegments(newTrack);
        SeriesStatsUtils.accumulateTotals(newTrack);
        newTrack.totalTime = duration;
        // Filter worked through: with both flags the copy keeps everything except connector
        // markers; with directions only it loses every RoutePoint marker; with waypoints only it
        // starts empty and gains the route waypoints' markers without the connector description;
        // with neither it stays empty.
        List waypoints = new ArrayList<>(newTrack.getWaypoints());
        if (!this.includeDirections) {
            waypoints.clear();
        }

        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            if (this.includeWaypoints && rp.pointType == 0) {
                // The description check is needed because linkSegments turns connectors into route
                // waypoints whose markers keep the connector description.
                if (!this.includeDirections && !"%key_no_add%".equals(rp.marker.getDescription())) {
                    waypoints.add(rp.marker);
                }

                Waypoint marker = rp.marker;
                // User markers are redrawn for the final track with pointY 0 and a rebuilt icon.
                marker.pointY = 0.0F;
                marker.createIcon(true);
                continue;
            }
            if (this.includeDirections) {
                waypoints.remove(rp.marker);
            }
        }

        newTrack.setWaypoints(waypoints);
        newTrack.editMode = 0;
        RouteMetadata.store(newTrack, this.transportMode, this.selectedVehicle, this.selectedType);
        newTrack.setSlopeSegments(SlopeSegments.buildSlopeSegments(newTrack));
        String baseName = Aplicacion.instance.getString(com.obdera.oruxmapsIGN.R.string.segmento);
        int idx = 1;
        // Names use the localized base word and a running number from 1, giving for example
        // "<word> 1", "<word> 2".
        for (TrackPath seg : newTrack.getSegments()) {
            seg.setName(baseName + " " + idx);
            idx++;
        }

        // The progress dialog and handoff must happen on the main thread.
        Aplicacion.instance.runOnMainThread(() -> this.onRouteCalculated(flag, newTrack));
    }

    /**
     * Puts the initial track before newTrack: its waypoints are reassigned to newTrack and listed
     * first, except a final waypoint of type 15, which is dropped; its segments come first; its
     * time is added only when positive.
     */
    public final void mergeRoutes(Track initial, Track newTrack) {
        RouteLoader.loadFully(initial);
        Iterator iterator = initial.getWaypoints().iterator();
        while (iterator.hasNext()) {
            ((Waypoint) iterator.next()).track = newTrack;
        }
        ArrayList waypoints = new ArrayList<>(initial.getWaypoints());
        int size = waypoints.size();
        if (size > 0) {
            size--;
            if (((Waypoint) waypoints.get(size)).type == 15) {
                waypoints.remove(size);
            }
        }
        waypoints.addAll(newTrack.getWaypoints());
        ArrayList segments = new ArrayList<>(initial.getSegments());
        segments.addAll(newTrack.getSegments());
        newTrack.setSegments(segments);
        newTrack.setWaypoints(waypoints);
        newTrack.setSlopeSegments(null);
        long duration = initial.totalTime;
        if (duration > 0L) {
            newTrack.totalTime += duration;
        }
    }

    /**
     * Runs one main-thread turn after toggleSheets rearranged the sheets and starts the tutorial
     * with the saved layout.
     */
    public final void onRouteLayoutDone(boolean stats2Checked, boolean statsChecked, int topState, int bottomState) {
        this.showTutorial(stats2Checked, statsChecked, topState, bottomState);
    }

    /**
     * Distance, ascent and descent come from the track totals, but the time shown is the sum of
     * each point's timeMillis, so legs without an estimate add 0. Also restarts the chart task and
     * refills the second statistics panel.
     */
    public final void updateStats() {
        SeriesStatsUtils.accumulateTotals(this.mainRoute);
        long totalTime = 0L;
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            totalTime += rp.timeMillis;
        }

        this.timeText.setText(FormatUtils.formatHoursMinutesFromMillis(totalTime));
        this.distanceText.setText(String.format("%s", FormatUtils.formatDistance(this.mainRoute.totalDistance)));
        this.ascentText.setText(TrackStatsPanel.altitude(this.mainRoute.totalAscent, Aplicacion.instance.settings));
        this.descentText.setText(TrackStatsPanel.altitude(this.mainRoute.totalDescent, Aplicacion.instance.settings));
        this.startRouteTask();
        this.updateStatsPanel();
    }

    /**
     * Restores what toggleSheets saved once the tutorial ends; the scroll returns to the start
     * side, right (66) for right-to-left layouts and left (17) otherwise.
     */
    public final void restoreLayout(int topState, int bottomState, boolean statsChecked, boolean stats2Checked, boolean rtl) {
        this.topSheetBehavior.setState(topState);
        this.behavior.setState(bottomState);
        this.statsSwitch.setChecked(statsChecked);
        this.stats2Switch.setChecked(stats2Checked);
        this.statsScroll.fullScroll(rtl ? 66 : 17);
    }

    /**
     * Statistics are updated first, then the overlay item gets both tracks and reloads, and
     * updateRouteOverlay handles the distance line and host refresh.
     */
    public final void refreshRoute() {
        this.updateStats();
        ((RouteOverlay) this.item).setTracks(this.mainRoute, this.auxRoute);
        ((RouteOverlay) this.item).loadItems(null, -1);
        this.updateRouteOverlay();
    }

    /**
     * Prepares targets as the tutorial advances: at the GPS step the statistics scroll jumps to
     * the far side; at the delete step the top sheet goes to state 3, the bottom sheet to state 4
     * and both statistics switches turn on, so the graph and surface steps that follow point at
     * visible views.
     */
    public final void onShowcaseShown(MaterialShowcaseView gosView, boolean rtl, MaterialShowcaseView deleteView,
            MaterialShowcaseView shownView, int position) {
        if (shownView == gosView) {
            this.statsScroll.fullScroll(rtl ? 17 : 66);
        } else if (shownView == deleteView) {
            this.topSheetBehavior.setState(3);
            this.behavior.setState(4);
            this.statsSwitch.setChecked(true);
            this.stats2Switch.setChecked(true);
        }
    }

    /**
     * The peek height is 60 density-scaled pixels whatever mode is passed.
     */
    @Override
    public void onResult(int mode) {
        this.topSheetBehavior.setPeekHeight((int) (Aplicacion.instance.settings.density * 60.0F));
    }

    public final void onResearchToggled(CompoundButton btn, boolean checked) {
        this.setResearchRoutes(checked);
    }

    /**
     * Extends the drawn leg while dragging in freehand mode; long presses, the busy state and
     * other modes return false. The first call of a gesture may create the leg through
     * addTapPoint, and until that succeeds the event is consumed without drawing. Points closer
     * than 5.0 to the leg's current end are skipped, and the last waypoint's marker follows the
     * newest point.
     */
    @Override
    public boolean onDrag2(boolean isLongPress, float startX, float startY, float endX, float endY) {
        if (!this.routeBusy && !isLongPress && this.tapAddMode) {
            // Only the (startX, startY) pair passed in is converted and used.
            int[] endCoords = this.host.transformPoint((int) startX, (int) startY, null);
            double[] endGeo = this.host.getOverlayManager().pixelToLatLon(endCoords[0], endCoords[1], new double[2]);
            if (this.pendingTap && !this.addTapPoint(endGeo)) {
                return true;
            }
            RoutePoint lastPoint = this.getPointFromEnd(0);
            if (lastPoint != null) {
                List segPoints = lastPoint.segmentPoints;
                if (segPoints != null) {
                    TrackPath seg = (TrackPath) segPoints.get(0);
                    TrackPoint2 newEnd = seg.lastPoint();
                    if (newEnd != null && GeoMath.haversineDistance(endGeo[0], endGeo[1], newEnd.latitude, newEnd.longitude) < 5.0) {
                        return true;
                    }
                    // Same elevation fallback as addTapPoint; after the append the segment length
                    // grows by the previous end's distance value.
                    float elevation = CompositeElevationProvider.getDefault().getElevation(endGeo[0], endGeo[1]);
                    if (!(elevation > -9999.0F)) {
                        elevation = 0.0F;
                    }

                    seg.appendPoint(new TrackPoint2(endGeo[1], endGeo[0], elevation, 0L), false);
                    if (newEnd != null) {
                        seg.length += newEnd.distance;
                    }

                    Waypoint marker = lastPoint.marker;
                    marker.latitude = endGeo[0];
                    marker.longitude = endGeo[1];
                    marker.altitude = elevation;
                    int screenX = marker.pixelX = endCoords[0];
                    int screenY = marker.pixelY = endCoords[1];
                    ((RouteOverlay) this.item).lineTo(screenX, screenY);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Estimates a leg's time from the average speed of legs that have both distance and time, and
     * fills in times for legs that have distance but none. Example: legs of 1000 and 2000 with
     * 600000 and 1200000 ms give 3000/1800000 per ms; a new leg of 500 gets 300000 ms and an
     * untimed leg of 300 gets 180000 ms. With no timed leg it returns 0 and fills nothing.
     */
    public final long computeTimeFromDistance(double segDistance) {
        boolean missingTimes = false;
        long dura = 0L;
        double dist = 0.0;
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            double rpDistance = rp.distance;
            if (rpDistance > 0.0) {
                long rpTime = rp.timeMillis;
                if (rpTime > 0L) {
                    dura += rpTime;
                    dist += rpDistance;
                    continue;
                }
            }
            missingTimes = true;
        }
        if (dura > 0L) {
            double speed = dist / dura;
            if (speed > 0.0) {
                if (missingTimes) {
                    for (RoutePoint rp : (List<RoutePoint>) this.points) {
                        double rpDistance = rp.distance;
                        if (rpDistance > 0.0 && rp.timeMillis == 0L) {
                            rp.timeMillis = (long) (rpDistance / speed);
                        }
                    }
                }
                return (long) (segDistance / speed);
            }
        }
        return 0L;
    }

    /**
     * Dismiss handler of the tweaks dialog. includeDirections and includeWaypoints take effect
     * before the radius is parsed; if parsing fails, a toast appears and nothing else is applied
     * or saved. Tweak prefs are written only when moreTweaks is checked, while the default vehicle
     * and type indexes always go to the profile prefs under keys ending with the useBrouter value,
     * e.g. "br__veh_dftrue".
     */
    public final void applyTweaks(CheckBox includeWpts, CheckBox includeDirs, EditText radiusEditText, CheckBox moreTweaks,
            CheckBox match, CheckBox showDist, SharedPreferences pf, DropdownController vh, boolean showAsIcon,
            DropdownController configs, boolean origShowDistance, DialogInterface dialog) {
        this.includeDirections = includeWpts.isChecked();
        this.includeWaypoints = includeDirs.isChecked();
        double radius;
        double factor;
        try {
            radius = Double.parseDouble(radiusEditText.getText().toString());
            factor = Aplicacion.instance.settings.distanceFactor;
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.wrong_radius, 0, 3);
            return;
        }
        this.radiusRatio = radius / factor;
        this.advancedEnabled = moreTweaks.isChecked();
        this.matchBrouter = match.isChecked();
        this.showDistance = showDist.isChecked();
        SharedPreferences.Editor editor = ProfileUtils.getDefaultEditor();
        editor.putBoolean("kp_rp_set", this.advancedEnabled);
        if (this.advancedEnabled) {
            editor.putBoolean("dirs_rp_set", this.includeDirections);
            editor.putBoolean("mtch_br_p", this.matchBrouter);
            editor.putBoolean("wpts_rp_set", this.includeWaypoints);
            editor.putBoolean("sh_di_cur", this.showDistance);
            // Stores the value as typed, before the division by distanceFactor.
            editor.putFloat("rad_rp_se", (float) Double.parseDouble(radiusEditText.getText().toString()));
        }
        editor.apply();
        SharedPreferences.Editor profileEditor = pf.edit();
        profileEditor.putInt("br__veh_df" + Aplicacion.instance.settings.useBrouter, vh.getSelectedIndex());
        if (!showAsIcon) {
            profileEditor.putInt("br__typ_df" + Aplicacion.instance.settings.useBrouter, configs.getSelectedIndex());
        }
        profileEditor.apply();
        // The overlay is redrawn only when showDistance changed.
        if (this.showDistance != origShowDistance) {
            this.updateRouteOverlay();
        }
    }

    /**
     * Commits a drawn leg when the finger lifts. A gesture that never left the pending stage adds
     * nothing. Otherwise the leg's length, time, ascent and descent go into the totals, the
     * overlay's in-progress path is reset, and a leg with at most one point is deleted again. In
     * mode 0 with matchBrouter set, the leg is also sent for matching.
     */
    @Override
    public void finishGesture() {
        boolean wasPending = this.pendingTap;
        this.pendingTap = false;
        if (!wasPending && this.tapAddMode && !this.routeBusy) {
            RoutePoint lastPoint = this.getPointFromEnd(0);
            if (lastPoint != null) {
                List segPoints = lastPoint.segmentPoints;
                if (segPoints != null && !segPoints.isEmpty()) {
                    TrackPath seg = (TrackPath) lastPoint.segmentPoints.get(0);
                    Track route = this.mainRoute;
                    double routeDistance = route.totalDistance;
                    double length = seg.length;
                    route.totalDistance = routeDistance + length;
                    lastPoint.timeMillis = this.computeTimeFromDistance(length);
                    lastPoint.distance = seg.length;
                    Track newRoute = new Track();
                    newRoute.setSegments(Collections.singletonList(seg));
                    SeriesStatsUtils.accumulateSegments(newRoute);
                    Track main = this.mainRoute;
                    seg.mapLayer = main;
                    main.totalAscent += seg.ascent;
                    main.totalDescent += seg.descent;
                    main.setSlopeSegments(null);
                    ((RouteOverlay) this.item).resetPath();
                    this.refreshRoute();
                    if (seg.size() <= 1) {
                        this.removeLastPoint();
                    } else {
                        this.roundButton.setEnabled(true);
                    }

                    if (this.matchBrouter && this.transportMode == 0) {
                        String vehicle = this.vehicleEntries[this.vehicleSpinner.getSelectedIndex()];
                        String[] types = this.typeEntries;
                        // Vehicle and optional type strings come from the same arrays
                        // requestRoutes uses for mode 0.
                        this.calculateBetween(newRoute, vehicle, types != null ? types[this.typeSpinner.getSelectedIndex()] : null);
                    }
                }
            }
        }
    }

    /**
     * Walks points backwards over route waypoints only. Because of --offset <= 0, offsets 0 and 1
     * both return the last waypoint and 2 the one before it. Example: A, N (no-go), B gives B for
     * 0 and 1, A for 2, and null for 3.
     */
    public final RoutePoint getPointFromEnd(int offset) {
        for (int i = this.points.size() - 1; i >= 0; --i) {
            RoutePoint rp = (RoutePoint) this.points.get(i);
            if (rp.pointType == 0 && --offset <= 0) {
                return rp;
            }
        }

        return null;
    }

    /**
     * Waits for a live fix. Recording is started only if it was off, and stopped again only in
     * that case, both on the first fix and on cancel. The listener unsubscribes itself after its
     * first event, so one wait adds one waypoint.
     */
    public final void startGpsLocate() {
        boolean wasTracking = GpsTracker.getInstance().isTracking();
        if (!wasTracking) {
            TrackLogger.getInstance().beginTracking(false, 3);
        }

        Listener listener = new Listener() {
            @Override
            public void onEvent(LocationEvent event) {
                RoutePlannerActivityFragment.this.activity.dismissProgressDialog();
                RoutePlannerActivityFragment.this.onPointSelected(null, event.location.getLatitude(), event.location.getLongitude(),
                        (float) event.location.getAltitude(), RoutePlannerActivityFragment.this.host.projectPoints(null));
                if (!wasTracking) {
                    TrackLogger.getInstance().stopRecording(0, null, false);
                }

                Aplicacion.instance.eventBus.unsubscribe(LocationEvent.TYPE, this);
            }
        };
        this.activity.displayProgressDialog(this.activity.getString(com.obdera.oruxmapsIGN.R.string.wait_gps),
                dialog -> releaseGpsListener(wasTracking, listener, dialog), false);
        Aplicacion.instance.eventBus.subscribe(LocationEvent.TYPE, listener);
    }

    /**
     * In freehand mode records the gesture start and marks it pending. While busy it toasts at
     * most once per 6000 ms: a toast at time t suppresses further ones until after t + 6000.
     */
    @Override
    public void beginGesture(float x, float y) {
        if (this.tapAddMode) {
            if (this.routeBusy) {
                long now = System.currentTimeMillis();
                if (now - this.lastToastTime > 6000L) {
                    this.lastToastTime = now;
                    this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
                }
                return;
            }
            this.pendingTap = true;
            this.touchPosition[0] = x;
            this.touchPosition[1] = y;
        }
    }

    /**
     * Returns the last point of the last non-empty path, scanning from the end; null for an empty
     * list or one holding only empty paths.
     */
    public final TrackPoint2 findLastWaypoint(List paths) {
        for (int i = paths.size() - 1; i >= 0; --i) {
            TrackPoint2 last = ((TrackPath) paths.get(i)).lastPoint();
            if (last != null) {
                return last;
            }
        }

        return null;
    }

    /**
     * Sends a drawn track to RouteLoader for matching with the given vehicle and type;
     * onRouteMatched receives the result along with the loader for its distance figures.
     */
    public final void calculateBetween(Track newRoute, String vehicle, String type) {
        RouteLoader loader = new RouteLoader();
        Router.RouteCallback matchCallback = (matched, error) -> this.onRouteMatched(loader, matched, error);
        loader.startRouting(newRoute, matchCallback, 0.75, type, vehicle);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Nearest route waypoint after index, skipping no-go areas and connectors; null when none
     * follows.
     */
    public final RoutePoint getPointAfter(int index) {
        for (int i = index + 1; i < this.points.size(); ++i) {
            RoutePoint rp = (RoutePoint) this.points.get(i);
            if (rp.pointType == 0) {
                return rp;
            }
        }

        return null;
    }

    /**
     * Reroutes around a dragged point pt after the connectors on the affected legs are removed. In
     * direct mode both neighbouring legs become straight. In routed mode the incoming leg is
     * routed first and the outgoing one only afterwards through reconnectSegment; if pt is the
     * first waypoint, only the outgoing leg is routed, directly here.
     */
    public final void reroutePoint(RoutePoint before, RoutePoint pt, RoutePoint after) {
        if (before != null) {
            this.unlinkSegments(before, pt);
            if (this.directMode) {
                this.insertConnectingSegment(before, pt);
            } else {
                this.linkSegments(before, pt, true, false, () -> this.reconnectSegment(after, pt));
            }
        }
        if (after != null) {
            if (this.directMode) {
                this.unlinkSegments(pt, after);
                this.insertConnectingSegment(pt, after);
            } else if (before == null) {
                this.unlinkSegments(pt, after);
                this.linkSegments(pt, after, false, true, null);
            }
        }
    }

    /**
     * Adds a route waypoint at the given position. In routed mode 0 outside freehand drawing, when
     * getLaunchIntent returns null the first attempt only shows the install dialog and drops the
     * point. A position exactly equal to the last waypoint is ignored. From two waypoints on the
     * mode spinner locks. The new leg is then drawn straight in direct mode, routed from the
     * previous waypoint otherwise, or, for the first point, only the view is refreshed.
     */
    @Override
    public void onPointSelected(Waypoint marker, double lat, double lon, float elevation, int[] screenPos) {
        if (this.routeBusy) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
            return;
        }
        if (this.transportMode == 0 && !this.warnedNoApp && !this.directMode && !this.tapAddMode) {
            this.warnedNoApp = getLaunchIntent() == null;
            if (this.warnedNoApp) {
                showInstallBrouterDialog(this.activity);
                return;
            }
        }

        // getPointFromEnd(1) still returns the last waypoint here because the new one is not added
        // yet; after adding, getPointFromEnd(2) yields the previous one.
        RoutePoint prev = this.getPointFromEnd(1);
        if (prev != null) {
            GeoPoint prevMarker = prev.marker;
            if (prevMarker.latitude == lat && prevMarker.longitude == lon) {
                return;
            }
        }
        Waypoint wp;
        if (marker == null) {
            wp = new GeoPhoto(this.mainRoute, screenPos[0], screenPos[1], lon, lat, elevation, new Date(), 1, "", "");
            wp.pointY = 0.5F;
            wp.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsIGN.R.drawable.red_68), false);
        } else {
            wp = marker;
        }

        this.mainRoute.addWaypoint(wp, false);
        RoutePoint rp = new RoutePoint(wp, 0);
        this.points.add(rp);
        int wpCount = this.countWaypoints();
        if (wpCount > 1) {
            this.setControlsEnabled(false);
        }

        if (this.directMode) {
            RoutePoint prev2 = this.getPointFromEnd(2);
            if (prev2 != null) {
                GeoPoint prevMarker = prev2.marker;
                this.addSegmentBetween(rp, prevMarker.longitude, prevMarker.latitude, prevMarker.altitude, lon, lat, elevation);
            } else {
                this.refreshRoute();
            }
        } else if (wpCount > 1) {
            RoutePoint prev2 = this.getPointFromEnd(2);
            if (prev2 != null) {
                this.recalcSegment(prev2.marker, rp, this.auxRoute.getWaypoints());
            } else {
                this.refreshRoute();
            }
        } else {
            this.refreshRoute();
        }
    }

    /**
     * Nearest route waypoint before index, skipping no-go areas and connectors; null when none
     * precedes it.
     */
    public final RoutePoint getPointBefore(int index) {
        for (int i = index - 1; i >= 0; --i) {
            RoutePoint rp = (RoutePoint) this.points.get(i);
            if (rp.pointType == 0) {
                return rp;
            }
        }

        return null;
    }

    /**
     * Centers the map on the route position at the given distance along it; no position means no
     * move.
     */
    public final void centerOnDistance(float distance) {
        double[] coords = this.mainRoute.pointAtDistance(distance);
        if (coords != null) {
            ActivityMap2.getMapController(this.activity).centerOn(coords[0], coords[1]);
        }
    }

    @Override
    public void onMapReady() {
    }

    /**
     * Sets minZoom on each marker; callers pass 30 while planning and 0 for the final track.
     */
    public final void setMarkerType(List markers, int type) {
        Iterator iterator = markers.iterator();
        while (iterator.hasNext()) {
            ((Waypoint) iterator.next()).minZoom = type;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Rebuilds the top sheet inside the ts container. A positive top inset becomes padding reduced
     * by 8 density-scaled pixels, e.g. an inset of 96 at density 3 gives 72. The collapse is
     * posted, so it runs on a later main-thread turn.
     */
    public final void buildTopSheet() {
        ViewGroup ts = (ViewGroup) this.view.getRootView().findViewById(com.obdera.oruxmapsIGN.R.id.ts);
        ts.removeAllViews();
        this.topSheetView = View.inflate(this.activity, com.obdera.oruxmapsIGN.R.layout.topsheet_data, null);
        int pad = this.activity.getTopInset();
        if (pad > 0) {
            this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.top_pad)
                    .setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (pad - Aplicacion.instance.settings.density * 8.0F)));
        }

        ts.addView(this.topSheetView);
        this.topSheetBehavior = TopSheetBehavior.from(ts);
        // onResult only sets the peek height, so the value passed does not change it.
        this.onResult(this.activity.isWideLayout() ? 2 : 1);
        Aplicacion.instance.postToMainThread(() -> this.collapseTopSheet());
    }

    /**
     * Identity check, so a callback acts only on the exact RoutePoint it began with; false once
     * that entry was removed.
     */
    public final boolean hasPoint(RoutePoint point) {
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            if (rp == point) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a VIEW intent with a google.streetview URI for the host location, restricted to one
     * package; if no activity starts, an error toast appears.
     */
    public final void openStreetView() {
        Location location = this.host.getLocation();
        Uri uri = Uri.parse("google.streetview:cbll=" + location.getLatitude() + "," + location.getLongitude());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setPackage("com.google.android.apps.maps");
        try {
            this.activity.startActivity(intent);
        } catch (Exception e) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.error, 3);
        }
    }

    @Override
    public boolean canFling() {
        return !this.tapAddMode;
    }

    public final void onAllPoisClick(DialogInterface dialog, int which) {
        this.createReturnPath(true);
    }

    /**
     * Reroutes the leg from fromPt to toPt and replaces toPt's segments in place. Results are
     * ignored if either point left points. Connector endpoints become route waypoints with the red
     * icon. On failure a straight leg is inserted and onDone still runs. On success a long track
     * may be split with a new connector before toPt, one marker may be snapped to the route, and
     * toPt's direction markers are swapped.
     */
    public final void linkSegments(
            RoutePoint fromPt,
            RoutePoint toPt,
            boolean snapEndpoint1,
            boolean snapEndpoint2,
            Runnable onDone
    ) {
        Router.RouteCallback routeCallback = new Router.RouteCallback() {
            @Override
            public void onRouteResult(Track newTrack, String error) {
                RoutePlannerActivityFragment.this.pendingCallbacks.remove(this);
                if (RoutePlannerActivityFragment.this.dismissed) {
                    return;
                }
                if (RoutePlannerActivityFragment.this.points.contains(fromPt) && RoutePlannerActivityFragment.this.points.contains(toPt)) {
                    if (fromPt.pointType == 2) {
                        fromPt.pointType = 0;
                        fromPt.marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(),
                                com.obdera.oruxmapsIGN.R.drawable.red_68), false);
                    }

                    if (toPt.pointType == 2) {
                        toPt.pointType = 0;
                        toPt.marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(),
                                com.obdera.oruxmapsIGN.R.drawable.red_68), false);
                    }

                    if (newTrack == null) {
                        RoutePlannerActivityFragment.this.insertConnectingSegment(fromPt, toPt);
                        if (onDone != null) {
                            onDone.run();
                        }
                        return;
                    }
                    RoutePlannerActivityFragment.this.setMarkerType(newTrack.getWaypoints(), 30);
                    List allSegs = new ArrayList<>(RoutePlannerActivityFragment.this.mainRoute.getSegments());
                    List existing = toPt.segmentPoints;
                    if (existing != null && !existing.isEmpty()) {
                        // The new leg goes where toPt's first old segment was; if that segment is
                        // no longer in the route, the result is dropped without refresh and onDone
                        // does not run.
                        int segStart = allSegs.indexOf(toPt.segmentPoints.get(0));
                        if (segStart < 0) {
                            return;
                        }

                        allSegs.removeAll(toPt.segmentPoints);
                        toPt.timeMillis = newTrack.totalTime;
                        toPt.distance = newTrack.totalDistance;
                        List[] parts;
                        if (newTrack.size() > 10) {
                            parts = newTrack.split();
                        } else {
                            parts = null;
                        }
                        if (parts != null) {
                            List preSegment = parts[0];
                            List postSegment = parts[1];
                            GeoPoint lastWpt = RoutePlannerActivityFragment.this.findLastWaypoint(preSegment);
                            if (lastWpt != null) {
                                Waypoint connector = new GeoPhoto(RoutePlannerActivityFragment.this.mainRoute, 0, 0, lastWpt.longitude,
                                        lastWpt.latitude, lastWpt.altitude, new Date(), 1, "", "%key_no_add%");
                                connector.pointY = 0.5F;
                                connector.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(),
                                        com.obdera.oruxmapsIGN.R.drawable.green_34), false);
                                RoutePlannerActivityFragment.this.mainRoute.addWaypoint(connector, false);
                                RoutePoint cp = new RoutePoint(connector, 2);
                                cp.segmentPoints = preSegment;
                                toPt.segmentPoints = postSegment;
                                int toIdx = RoutePlannerActivityFragment.this.points.indexOf(toPt);
                                RoutePlannerActivityFragment.this.points.add(toIdx, cp);
                                allSegs.addAll(segStart, preSegment);
                                allSegs.addAll(segStart + preSegment.size(), postSegment);
                            } else {
                                toPt.segmentPoints = newTrack.getSegments();
                                allSegs.addAll(segStart, newTrack.getSegments());
                            }
                        } else {
                            toPt.segmentPoints = newTrack.getSegments();
                            allSegs.addAll(segStart, newTrack.getSegments());
                        }

                        // snapEndpoint1 moves toPt onto the route end and takes precedence;
                        // otherwise snapEndpoint2 moves fromPt onto the route start.
                        if (snapEndpoint1) {
                            GeoPoint newEnd = newTrack.getLastPoint();
                            if (newEnd != null) {
                                GeoPoint toMarker = toPt.marker;
                                toMarker.longitude = newEnd.longitude;
                                toMarker.latitude = newEnd.latitude;
                            }
                        } else if (snapEndpoint2) {
                            GeoPoint newStart = newTrack.getFirstPoint();
                            if (newStart != null) {
                                GeoPoint fromMarker = fromPt.marker;
                                fromMarker.longitude = newStart.longitude;
                                fromMarker.latitude = newStart.latitude;
                            }
                        }

                        RoutePlannerActivityFragment.this.setRouteWithBounds(allSegs);
                    }
                    // Direction markers are swapped only when toPt already has a marker list.
                    if (toPt.segmentMarkers != null) {
                        List allMarkers = new ArrayList<>(RoutePlannerActivityFragment.this.mainRoute.getWaypoints());
                        allMarkers.removeAll(toPt.segmentMarkers);
                        allMarkers.addAll(newTrack.getWaypoints());
                        RoutePlannerActivityFragment.this.mainRoute.setWaypoints(allMarkers);
                        toPt.segmentMarkers = newTrack.getWaypoints();
                    }

                    RoutePlannerActivityFragment.this.refreshRoute();
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }
        };
        this.pendingCallbacks.add(routeCallback);
        ArrayList routePoints = new ArrayList<>();
        routePoints.add(fromPt.marker);
        routePoints.add(toPt.marker);
        this.requestRoutes(routePoints, this.auxRoute.getWaypoints(), routeCallback);
    }

    @Override
    public void onScale(float x1, float y1, float x2, float y2) {
    }

    public final void onLastAndFirstClick(DialogInterface dialog, int which) {
        this.createReturnPath(false);
    }

    /**
     * Straight leg from rp1 to rp2 that takes the place of rp2's leg in the segment list. Climb is
     * the plain altitude difference of the ends: 100 to 140 adds 40 to ascent, 140 to 100 adds 40
     * to descent. If rp2 has no leg, nothing is inserted. Its direction markers are removed in
     * either case.
     */
    public final void insertConnectingSegment(RoutePoint rp1, RoutePoint rp2) {
        List allSegs = new ArrayList<>(this.mainRoute.getSegments());
        List existing = rp2.segmentPoints;
        if (existing != null && !existing.isEmpty()) {
            int idx = allSegs.indexOf(rp2.segmentPoints.get(0));
            if (idx < 0) {
                return;
            }

            allSegs.removeAll(rp2.segmentPoints);
            TrackPath path = new TrackPath(this.mainRoute);
            GeoPoint fromMarker = rp1.marker;
            TrackPoint2 p1 = new TrackPoint2(fromMarker.longitude, fromMarker.latitude, fromMarker.altitude, 0L);
            GeoPoint toMarker = rp2.marker;
            TrackPoint2 p2 = new TrackPoint2(toMarker.longitude, toMarker.latitude, toMarker.altitude, 0L);
            path.appendPoint(p1, true);
            path.appendPoint(p2, true);
            double length = p1.distance;
            path.length += length;
            allSegs.add(idx, path);
            rp2.segmentPoints = Collections.singletonList(path);
            rp2.timeMillis = this.computeTimeFromDistance(length);
            rp2.distance = length;
            float diff = p2.altitude - p1.altitude;
            if (diff > 0.0F) {
                double climb = diff;
                path.ascent += climb;
                this.mainRoute.totalAscent += climb;
            } else if (diff < 0.0F) {
                double drop = -diff;
                path.descent += drop;
                this.mainRoute.totalDescent += drop;
            }

            this.setRouteWithBounds(allSegs);
        }

        if (rp2.segmentMarkers != null) {
            List newMarkers = new ArrayList<>(this.mainRoute.getWaypoints());
            newMarkers.removeAll(rp2.segmentMarkers);
            this.mainRoute.setWaypoints(newMarkers);
            rp2.segmentMarkers = null;
        }

        this.refreshRoute();
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    public final void onRecalcNoGo(DialogInterface dialog, int which) {
        this.recalcAllPoints();
    }

    /**
     * Deletes connectors strictly between fromPt and toPt, together with their segments and
     * markers; removing through the iterator keeps the traversal valid. If fromPt is not in points
     * nothing is removed; if toPt is absent, every connector after fromPt goes.
     */
    public final void unlinkSegments(RoutePoint fromPt, RoutePoint toPt) {
        Iterator it = this.points.iterator();
        boolean started = false;
        while (it.hasNext()) {
            RoutePoint rp = (RoutePoint) it.next();
            if (!started) {
                if (rp == fromPt) {
                    started = true;
                }
                continue;
            }
            if (rp == toPt) {
                break;
            }

            if (rp.pointType == 2) {
                it.remove();
                if (rp.segmentPoints != null) {
                    List allSegs = new ArrayList<>(this.mainRoute.getSegments());
                    allSegs.removeAll(rp.segmentPoints);
                    this.setRouteWithBounds(allSegs);
                }

                List wpts = new ArrayList<>(this.mainRoute.getWaypoints());
                List markers = rp.segmentMarkers;
                if (markers != null) {
                    wpts.removeAll(markers);
                }

                wpts.remove(rp.marker);
                this.mainRoute.setWaypoints(wpts);
            }
        }
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    /**
     * Exit path: selections are saved, the overlay is cleared and the panel closes; the callback
     * receives false.
     */
    public final void onExitConfirmed(DialogInterface dialog, int which) {
        this.saveSpinnerPrefs();
        ((RouteOverlay) this.item).clearTracks();
        this.dismiss();
        this.activity.hideMapPanels();
        this.callback.onVisibilityChanged(this, false);
    }

    /**
     * Routes all route waypoints in one request and rebuilds the plan from the result. On failure
     * a straight polyline through the waypoints stands in and an error is shown. Points are then
     * reduced to the first waypoint, all no-go areas and the last waypoint, with the two markers
     * snapped to the track ends, and the whole track becomes the last waypoint's leg. Example: A,
     * N (no-go), B, C (connector), D becomes A, N, D.
     */
    public final void recalcAllPoints() {
        Router.RouteCallback routeCallback = new Router.RouteCallback() {
            @Override
            public void onRouteResult(Track newTrack, String error) {
                RoutePlannerActivityFragment.this.pendingCallbacks.remove(this);
                if (RoutePlannerActivityFragment.this.dismissed) {
                    return;
                }
                Track useTrack;
                if (newTrack == null) {
                    useTrack = new Track();
                    TrackPath seg = useTrack.startNewSegment();
                    for (RoutePoint rp : (List<RoutePoint>) RoutePlannerActivityFragment.this.points) {
                        if (rp.pointType == 0) {
                            GeoPoint marker = rp.marker;
                            seg.appendPoint(new TrackPoint2(marker.longitude, marker.latitude, marker.altitude, 0L), false);
                            useTrack.getWaypoints().add(rp.marker);
                        }
                    }

                    seg.densify(true);
                    useTrack.accumulateSegments();
                    Aplicacion.instance.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.err_no_path, 0, 3);
                    if (error != null) {
                        Aplicacion.instance.postErrorMessage(error, 0, 3);
                    }
                } else {
                    RoutePlannerActivityFragment.this.setMarkerType(newTrack.getWaypoints(), 30);
                    useTrack = newTrack;
                }

                // Clearing the segments first lets appendTrackSegment rebuild the route from
                // nothing.
                RoutePlannerActivityFragment.this.mainRoute.setSegments(new ArrayList<>());
                List wpPoints = new ArrayList<>();
                List rps = new ArrayList<>();
                RoutePoint startPt = null;
                boolean foundStart = false;
                for (RoutePoint rp : (List<RoutePoint>) RoutePlannerActivityFragment.this.points) {
                    if (rp.pointType == 1) {
                        rps.add(rp);
                        continue;
                    }
                    if (!foundStart) {
                        rps.add(0, rp);
                        foundStart = true;
                        startPt = rp;
                    }
                }

                if (startPt != null) {
                    GeoPoint newStart = useTrack.getFirstPoint();
                    if (newStart != null) {
                        GeoPoint marker = startPt.marker;
                        marker.latitude = newStart.latitude;
                        marker.longitude = newStart.longitude;
                    }

                    wpPoints.add(startPt.marker);
                }

                RoutePoint endPt = RoutePlannerActivityFragment.this.getPointFromEnd(0);
                if (endPt != null) {
                    rps.add(endPt);
                    wpPoints.add(endPt.marker);
                    GeoPoint newEnd = useTrack.getLastPoint();
                    if (newEnd != null) {
                        GeoPoint marker = endPt.marker;
                        marker.latitude = newEnd.latitude;
                        marker.longitude = newEnd.longitude;
                    }
                }

                RoutePlannerActivityFragment.this.mainRoute.setWaypoints(wpPoints);
                RoutePlannerActivityFragment.this.points.clear();
                RoutePlannerActivityFragment.this.points.addAll(rps);
                RoutePlannerActivityFragment.this.appendTrackSegment(endPt, useTrack);
            }
        };
        this.pendingCallbacks.add(routeCallback);
        List wpList = new ArrayList<>();
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            if (rp.pointType == 0) {
                wpList.add(rp.marker);
            }
        }

        this.requestRoutes(wpList, this.auxRoute.getWaypoints(), routeCallback);
    }

    /**
     * Besides the inherited dismissal, hides the distance overlay and detaches and hides the top
     * sheet; the activity listener is removed only when the sheet was still attached.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        DistanceLineOverlay overlay = this.routeOverlay;
        if (overlay != null) {
            this.host.hideItem(overlay);
        }

        View sheet = this.topSheetView;
        if (sheet != null && sheet.getParent() != null) {
            ((ViewGroup) this.topSheetView.getParent()).removeView(this.topSheetView);
            this.topSheetView.setVisibility(8);
            this.activity.removeListener(this);
        }
    }

    /**
     * Falls back to mode 0 with a toast when show() found no vehicle and weighting lists.
     */
    public final void onBrouterOff() {
        if (!this.brouterInstalled) {
            Aplicacion.instance.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.no_gh_off, 0, 3);
            this.modeSpinner.setSelection(0);
            this.setTransportMode(0, true);
        }
    }

    /**
     * Routes the leg from target, the previous waypoint's marker, to rp while honouring the no-go
     * list; results for a removed rp are dropped. On failure a straight leg is added, and an error
     * naming a ".rd5" file that was not found offers a data download near target. On success the
     * track is prefixed with the current route end so the line stays joined, or, for the first
     * leg, target moves onto the track start; rp moves onto the track end.
     */
    public final void recalcSegment(Waypoint target, RoutePoint rp, List nogoPoints) {
        Router.RouteCallback routeCallback = new Router.RouteCallback() {
            @Override
            public void onRouteResult(Track newTrack, String error) {
                RoutePlannerActivityFragment.this.pendingCallbacks.remove(this);
                if (RoutePlannerActivityFragment.this.dismissed) {
                    return;
                }
                if (!RoutePlannerActivityFragment.this.hasPoint(rp)) {
                    return;
                }

                if (newTrack == null) {
                    GeoPoint marker = rp.marker;
                    RoutePlannerActivityFragment.this.addSegmentBetween(rp, target.longitude, target.latitude, target.altitude,
                            marker.longitude, marker.latitude, marker.altitude);
                    Aplicacion.instance.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.err_no_path, 0, 3);
                    if (error != null) {
                        Aplicacion.instance.postErrorMessage(error, 0, 3);
                        if (error.contains(".rd5") && error.contains("not found")) {
                            BRouterSegments.offerDownload(RoutePlannerActivityFragment.this.activity, target.latitude, target.longitude);
                        }
                    }
                } else {
                    RoutePlannerActivityFragment.this.setMarkerType(newTrack.getWaypoints(), 30);
                    GeoPoint newStart = newTrack.getFirstPoint();
                    if (newStart != null) {
                        GeoPoint routeEnd = RoutePlannerActivityFragment.this.mainRoute.getLastPoint();
                        if (routeEnd == null) {
                            target.latitude = newStart.latitude;
                            target.longitude = newStart.longitude;
                        } else {
                            newTrack.getSegments().get(0).insertPoint(
                                    new TrackPoint2(routeEnd.longitude, routeEnd.latitude, routeEnd.altitude, 0L), 0);
                        }
                    }

                    GeoPoint newEnd = newTrack.getLastPoint();
                    if (newEnd != null) {
                        GeoPoint marker = rp.marker;
                        marker.latitude = newEnd.latitude;
                        marker.longitude = newEnd.longitude;
                    }

                    RoutePlannerActivityFragment.this.appendTrackSegment(rp, newTrack);
                }
            }
        };
        this.pendingCallbacks.add(routeCallback);
        ArrayList routePoints = new ArrayList<>();
        routePoints.add(target);
        routePoints.add(rp.marker);
        this.requestRoutes(routePoints, nogoPoints, routeCallback);
    }

    /**
     * 76 density-scaled pixels, e.g. 228 px at density 3.
     */
    @Override
    public int getPeekHeight() {
        return (int) (Aplicacion.instance.settings.density * 76.0F);
    }

    public final void onLoginClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.activity, ActivityLogin.class);
        this.activity.startActivity(intent);
    }

    /**
     * Engine dispatch by transportMode. MODE_GRAPHHOPPER and MODE_BROUTER use TrackRouteRequest
     * with the route points only; other modes use BRouterTask with the no-go markers appended
     * after them. MODE_GRAPHHOPPER sends the modeEntries vehicle and the locale cut to five
     * characters, e.g. "en_US_POSIX" becomes "en_US". MODE_BROUTER sends the spinner item strings,
     * mode 0 the vehicleEntries and optional typeEntries strings, MODE_OFFLINE a brouterEntries
     * vehicle; each choice is recorded in selectedVehicle and selectedType as it is sent.
     */
    public final void requestRoutes(List routePoints, List nogoPoints, Router.RouteCallback routeCallback) {
        int mode = this.transportMode;
        boolean gh = mode == MODE_GRAPHHOPPER || mode == MODE_BROUTER;
        Router router;
        if (gh) {
            router = new TrackRouteRequest();
        } else {
            router = new BRouterTask();
        }
        if (gh) {
            if (mode == MODE_GRAPHHOPPER) {
                String language = Aplicacion.locale.toString();
                if (language.length() > 5) {
                    language = language.substring(0, 5);
                }
                String[] args = new String[2];
                args[0] = this.selectedVehicle = this.modeEntries[this.vehicleSpinner.getSelectedIndex()];
                this.selectedType = language;
                args[1] = language;
                router.calculate(routePoints, routeCallback, true, args);
            } else {
                this.selectedVehicle = this.vehicleSpinner.getSelectedItem();
                String[] args = new String[2];
                String type = this.selectedType = this.typeSpinner.getSelectedItem();
                args[0] = this.selectedVehicle;
                args[1] = type;
                router.calculate(routePoints, routeCallback, false, args);
            }
        } else {
            ArrayList allPoints = new ArrayList<>(routePoints);
            allPoints.addAll(nogoPoints);
            String type = null;
            try {
                if (mode == 0) {
                    this.selectedVehicle = this.vehicleEntries[this.vehicleSpinner.getSelectedIndex()];
                    String[] types = this.typeEntries;
                    if (types != null) {
                        type = types[this.typeSpinner.getSelectedIndex()];
                    }
                    this.selectedType = type;
                    router.calculate(allPoints, routeCallback, false, this.selectedVehicle, type);
                } else {
                    String[] args = {this.selectedVehicle = this.brouterEntries[this.vehicleSpinner.getSelectedIndex()]};
                    this.selectedType = null;
                    router.calculate(allPoints, routeCallback, true, args);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean showsCrosshair() {
        return true;
    }

    /**
     * Opens the routing service's web page; any failure to start the activity is ignored.
     */
    public final void onGoServiceClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://routing-service.example"));

        try {
            this.activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the waypoint list for picking a route point; refused with a toast while routeBusy is
     * set.
     */
    public final void showWaypointsSearch() {
        if (this.routeBusy) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
            return;
        }
        this.activity.openWaypointList(true, true);
    }

    /**
     * Builds the panel. buildTopSheet runs first because the statistics views are looked up in
     * topSheetView. spinnerConfigs are filled before setTransportMode reads them, and it is called
     * with saveToPrefs false so setup does not overwrite the stored indexes.
     */
    @Override
    public void show(ViewGroup parent, int orientation, int mode) {
        super.show(parent, orientation, mode);
        this.buildTopSheet();
        this.activity.addIntCallback(this);
        SharedPreferences pref = ProfileUtils.getDefaultPrefs();
        Track route = this.mainRoute;
        // editMode is 1 while planning; finishRouteCalculation sets it to 0.
        route.editMode = 1;
        ((RouteOverlay) this.item).setTracks(route, this.auxRoute);
        this.statsScroll = (HorizontalScrollView) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.hsv);
        this.chart = (LineChart) this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.ll_graph);
        this.chartContainer = this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.bt_rf1);
        this.chartContainer.setOnClickListener(v -> this.onFitBoundsClick(v));
        this.view.findViewById(com.obdera.oruxmapsIGN.R.id.bt_search_wpt).setOnClickListener(v -> this.onSearchWptClick(v));
        this.view.findViewById(com.obdera.oruxmapsIGN.R.id.bt_search_map).setOnClickListener(v -> this.onSearchMapClick(v));
        this.view.findViewById(com.obdera.oruxmapsIGN.R.id.bt_search_on).setOnClickListener(v -> this.onSearchOnlineClick(v));
        this.statsSwitch = (SwitchMaterial) this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.sw_stats);
        this.statsSwitch.setOnCheckedChangeListener((btn, checked) -> this.onStatsToggled(btn, checked));
        this.stats2Panel = this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.ns_stats2);
        this.stats2Switch = (SwitchMaterial) this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.sw_stats2);
        this.stats2Switch.setOnCheckedChangeListener((btn, checked) -> this.onStats2Toggled(btn, checked));
        CompoundButton rpRadio = (RadioButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.rb_rp);
        this.slRadio = (RadioButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.rb_sl);
        this.dlRadio = (RadioButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.rb_dl);
        CompoundButton.OnCheckedChangeListener modeListener = (buttonView, isChecked) -> this.onModeToggled(buttonView, isChecked);
        rpRadio.setOnCheckedChangeListener(modeListener);
        this.slRadio.setOnCheckedChangeListener(modeListener);
        this.dlRadio.setOnCheckedChangeListener(modeListener);
        this.roundButton = this.view.findViewById(com.obdera.oruxmapsIGN.R.id.bt_round);
        // The round button starts disabled; setControlsEnabled and removeLastPoint switch it as
        // waypoints come and go.
        this.roundButton.setEnabled(false);
        this.roundButton.setOnClickListener(v -> this.onRoundButtonClick(v));
        this.view.findViewById(com.obdera.oruxmapsIGN.R.id.bt_gos).setOnClickListener(v -> this.onGpsClick(v));
        this.view.findViewById(com.obdera.oruxmapsIGN.R.id.bt_tweaks).setOnClickListener(v -> this.onTweaksClick(v));
        ((ImageButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.ib_help)).setOnClickListener(v -> this.onHelpClick(v));
        View okBtn = (ImageButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_ok);
        this.view.findViewById(com.obdera.oruxmapsIGN.R.id.ib_streetview).setOnClickListener(v -> this.onStreetViewClick(v));
        View col1 = this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.col1);
        ((TextView) col1.findViewById(com.obdera.oruxmapsIGN.R.id.tv_up))
                .setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsIGN.R.drawable.dash_distance, 0, 0);
        this.distanceText = (TextView) col1.findViewById(com.obdera.oruxmapsIGN.R.id.tv_down);
        View column2 = this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.col2);
        ((TextView) column2.findViewById(com.obdera.oruxmapsIGN.R.id.tv_up))
                .setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsIGN.R.drawable.dash_altitude_up, 0, 0);
        this.ascentText = (TextView) column2.findViewById(com.obdera.oruxmapsIGN.R.id.tv_down);
        View col3 = this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.col3);
        ((TextView) col3.findViewById(com.obdera.oruxmapsIGN.R.id.tv_up))
                .setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsIGN.R.drawable.dash_altitude_down, 0, 0);
        this.descentText = (TextView) col3.findViewById(com.obdera.oruxmapsIGN.R.id.tv_down);
        View col4 = this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.col4);
        ((TextView) col4.findViewById(com.obdera.oruxmapsIGN.R.id.tv_up))
                .setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsIGN.R.drawable.dash_time_recording_track, 0, 0);
        this.timeText = (TextView) col4.findViewById(com.obdera.oruxmapsIGN.R.id.tv_down);
        this.setupScrollListener();
        // Four slots indexed by mode position. Slot 0 gets a vehicle and type pair when
        // typeEntries exists, otherwise a single vehicle list.
        this.spinnerConfigs = new SpinnerConfig[4];
        this.spinnerConfigs[0] = new SpinnerConfig();
        if (this.typeEntries != null) {
            SpinnerConfig config = this.spinnerConfigs[0];
            config.typesKey = "_sp22_val";
            config.entries = this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mq5);
            this.spinnerConfigs[0].types = this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mod2);
        } else {
            this.spinnerConfigs[0].entries = this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mq7);
        }

        this.spinnerConfigs[0].entriesKey = "_sp11_val";
        this.spinnerConfigs[MODE_OFFLINE] = new SpinnerConfig();
        this.spinnerConfigs[MODE_OFFLINE].entries = this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mq7);
        this.spinnerConfigs[MODE_OFFLINE].entriesKey = "_sp4_val";
        this.spinnerConfigs[MODE_GRAPHHOPPER] = new SpinnerConfig();
        this.spinnerConfigs[MODE_GRAPHHOPPER].entries = this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mq5);
        this.spinnerConfigs[MODE_GRAPHHOPPER].entriesKey = "_sp1_val";
        this.spinnerConfigs[MODE_BROUTER] = new SpinnerConfig();
        SpinnerConfig brouterConfig = this.spinnerConfigs[MODE_BROUTER];
        brouterConfig.entriesKey = "_sp14_val";
        brouterConfig.typesKey = "_sp24_val";
        // Comma-separated lists from RouteSupport settings become arrays, e.g. "a,b" gives {"a",
        // "b"}; unless both lists exist the mode gets empty arrays and brouterInstalled stays
        // false.
        RouteSupport.RouteSettings brouterSettings = RouteSupport.loadSettings();
        String vehicleList = brouterSettings.vehicles;
        this.brouterInstalled = vehicleList != null && brouterSettings.weightings != null;
        if (this.brouterInstalled) {
            String[] vehicles = vehicleList.split(",");
            String[] weightings = brouterSettings.weightings.split(",");
            SpinnerConfig config = this.spinnerConfigs[MODE_BROUTER];
            config.entries = vehicles;
            config.types = weightings;
        } else {
            SpinnerConfig config = this.spinnerConfigs[MODE_BROUTER];
            config.entries = new String[0];
            config.types = new String[0];
        }

        this.subTypeLayout = this.view.findViewById(com.obdera.oruxmapsIGN.R.id.sp_tipo_brouter_t);
        this.spinnerTypeLayout = this.view.findViewById(com.obdera.oruxmapsIGN.R.id.spinner3_p);
        // Mode spinner restored from "_sp3_val"; its icon array has two entries in the reduced
        // layout and four in the full one.
        this.modeSpinner = new DropdownController(
                (AmazingSpinner) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.spinner3),
                (TextInputLayout) this.spinnerTypeLayout,
                this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mod3_tool),
                BuildFlags.reducedModes
                        ? new int[]{
                        com.obdera.oruxmapsIGN.R.drawable.botones_phone,
                        com.obdera.oruxmapsIGN.R.drawable.botones_phone
                }
                        : new int[]{
                        com.obdera.oruxmapsIGN.R.drawable.botones_phone,
                        com.obdera.oruxmapsIGN.R.drawable.maps_online,
                        com.obdera.oruxmapsIGN.R.drawable.maps_online,
                        com.obdera.oruxmapsIGN.R.drawable.botones_phone
                },
                pref.getInt("_sp3_val", 0)
        );
        // Initial controllers; setTransportMode replaces the vehicle spinner, and the type spinner
        // when the mode has types.
        this.vehicleSpinner = new DropdownController(
                (AmazingSpinner) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.sp_veh_brouter),
                this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mod),
                pref.getInt("_sp11_val", 0)
        );
        this.typeSpinner = new DropdownController(
                (AmazingSpinner) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.sp_tipo_brouter),
                this.activity.getResources().getStringArray(com.obdera.oruxmapsIGN.R.array.entries_route_mod2),
                pref.getInt("_sp22_val", 0)
        );
        this.modeSpinner.setListener(result -> this.onModeChanged(result));
        this.setTransportMode(this.modeSpinner.getSelectedIndex(), false);
        this.vehicleSpinner.setListener(this.spinnerListener);
        this.typeSpinner.setListener(this.spinnerListener);
        View noGoBtn = this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_nogo);
        okBtn.setOnClickListener(v -> this.onCreateRouteClick(v));
        ((ImageButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_del)).setOnClickListener(v -> this.onDeleteClick(v));
        ((ImageButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_cancel)).setOnClickListener(v -> this.onCancelClick(v));
        ((ImageButton) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_add)).setOnClickListener(v -> this.onAddClick(v));
        noGoBtn.setOnClickListener(v -> this.onNogoClick(v));
        // The help tour is shown automatically only the first time
        if (ProfileUtils.getDefaultPrefs().getBoolean("sc_rp_1", true)) {
            ProfileUtils.getDefaultPrefs().edit().putBoolean("sc_rp_1", false).apply();
            this.toggleSheets();
        }
    }

    /**
     * Cancelling only flags the run and closes the dialog; the worker keeps going and
     * onRouteCalculated discards its result.
     */
    public final void onCalculateCancelled(CancelFlag flag, DialogInterface dialog) {
        flag.cancelled = true;
        this.activity.dismissProgressDialog();
    }

    public final void showMapSearch() {
        if (this.routeBusy) {
            this.activity.safeToast(com.obdera.oruxmapsIGN.R.string.err_return_added, 3);
            return;
        }
        this.activity.openPlaceSearch(true);
    }

    /**
     * Handles a dragged marker: the first RoutePoint holding it is rerouted between its
     * neighbouring waypoints; binds without movement do nothing.
     */
    @Override
    public void bind(Waypoint marker, boolean moved) {
        if (moved) {
            int size = this.points.size();
            for (int i = 0; i < size; i++) {
                RoutePoint rp = (RoutePoint) this.points.get(i);
                if (rp.marker == marker) {
                    this.reroutePoint(this.getPointBefore(i), rp, this.getPointAfter(i));
                    return;
                }
            }
        }
    }

    /**
     * Worker-thread entry that finalizes the plan's own mainRoute.
     */
    public final void calculateRoute(CancelFlag flag) {
        this.finishRouteCalculation(this.mainRoute, flag);
    }

    public final void showOnlineSearch() {
        this.activity.openPlaceSearch(true);
    }

    /**
     * A fresh CancelFlag links the cancellable progress dialog to this run before the calculation
     * starts on the worker pool.
     */
    public final void onCalculateConfirmed(DialogInterface dialog, int which) {
        CancelFlag flag = new CancelFlag();
        this.activity.displayProgressDialog(
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.calculando_ruta),
                progressDialog -> this.onCalculateCancelled(flag, progressDialog),
                true
        );
        Aplicacion.instance.getWorkerPool().execute(() -> this.calculateRoute(flag));
    }

    /**
     * Updates the setting in memory and in the current profile's prefs.
     */
    public final void setResearchRoutes(boolean enabled) {
        AppSettings settings = Aplicacion.instance.settings;
        settings.researchRoutes = enabled;
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("re_shc_rut", enabled).apply();
    }

    /**
     * Supplies the overlay with the markers of all points visible for the given view parameters,
     * no-go areas and connectors included.
     */
    @Override
    public void updateItems(List list, MapOverlay.ViewParams params) {
        for (RoutePoint rp : (List<RoutePoint>) this.points) {
            if (rp.marker.isVisibleIn(params)) {
                list.add(rp.marker);
            }
        }
    }

    /**
     * Main-thread end of a calculation: skipped if cancelled or the activity is destroyed;
     * otherwise the track is reset and sent as message 6749 with arg1 0 to the activity handler,
     * and the planner closes.
     */
    public final void onRouteCalculated(CancelFlag flag, Track newRoute) {
        if (!flag.cancelled) {
            MiSherlockFragmentActivity owner = this.activity;
            if (!owner.destroyed) {
                owner.dismissProgressDialog();
                Message msg = this.activity.getHandler().obtainMessage(6749);
                newRoute.reset();
                msg.arg1 = 0;
                msg.obj = newRoute;
                msg.sendToTarget();
                this.finishPlanner();
            }
        }
    }

    /**
     * Edge arrows for the statistics scroll. The threshold is 30 density-scaled pixels, e.g. 60 at
     * density 2: the left arrow appears once scrollX exceeds it, the right arrow while more than
     * that remains of scrollRange. The hidden flags avoid repeated visibility calls.
     */
    public final void setupScrollListener() {
        ImageView leftArrow = (ImageView) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Iv_001);
        leftArrow.setBackgroundResource(!Aplicacion.instance.settings.darkTheme ? com.obdera.oruxmapsIGN.R.drawable.fondo_orux_recuadro_rojo_lt
                : com.obdera.oruxmapsIGN.R.drawable.fondo_orux_recuadro_rojo_dt);
        ImageView rightArrow = (ImageView) this.view.findViewById(com.obdera.oruxmapsIGN.R.id.Iv_002);
        rightArrow.setBackgroundResource(!Aplicacion.instance.settings.darkTheme ? com.obdera.oruxmapsIGN.R.drawable.fondo_orux_recuadro_rojo_lt
                : com.obdera.oruxmapsIGN.R.drawable.fondo_orux_recuadro_rojo_dt);
        IntHolder scrollRange = new IntHolder();
        this.statsScroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                this.updateScrollArrows(leftArrow, rightArrow, scrollRange, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        this.statsScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            public boolean topHidden = true;
            public boolean bottomHidden = false;
            public final int threshold = (int) (Aplicacion.instance.settings.density * 30.0F);

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollX > this.threshold) {
                    if (this.topHidden) {
                        leftArrow.setVisibility(0);
                        this.topHidden = false;
                    }
                } else if (!this.topHidden) {
                    leftArrow.setVisibility(8);
                    this.topHidden = true;
                }

                if (scrollRange.value - scrollX > this.threshold) {
                    if (this.bottomHidden) {
                        rightArrow.setVisibility(0);
                        this.bottomHidden = false;
                    }
                } else if (!this.bottomHidden) {
                    rightArrow.setVisibility(8);
                    this.bottomHidden = true;
                }
            }
        });
    }

    public final void onRoundButtonClick(View v) {
        this.finishRoute();
    }

    /**
     * Replaces mainRoute's segments with those holding at least two points and clears the slope
     * segments.
     */
    public final void setRouteWithBounds(List segments) {
        List nonEmpty = (List) segments.stream().filter(path -> hasMultiplePoints((TrackPath) path))
                .collect(Collectors.toList());
        this.mainRoute.setSegments(nonEmpty);
        this.mainRoute.setSlopeSegments(null);
    }

    public final void onGpsClick(View v) {
        this.addGpsPoint();
    }

    /**
     * Stores the mode position and the current mode's spinner indexes under that mode's keys, the
     * type index only when the mode has a typesKey; mode 0 with types writes "_sp11_val" and
     * "_sp22_val".
     */
    public final void saveSpinnerPrefs() {
        SharedPreferences.Editor editor = ProfileUtils.getDefaultPrefs().edit();
        editor.putInt("_sp3_val", this.modeSpinner.getSelectedIndex());
        editor.putInt(this.spinnerConfigs[this.transportMode].entriesKey, this.vehicleSpinner.getSelectedIndex());
        String typesKey = this.spinnerConfigs[this.transportMode].typesKey;
        if (typesKey != null) {
            editor.putInt(typesKey, this.typeSpinner.getSelectedIndex());
        }

        editor.apply();
    }

    /**
     * Prepares the layout for the tutorial: switch and sheet states are kept, with states other
     * than 3 and 4 recorded as 4, then the top sheet goes to 4, the bottom to 3 and both switches
     * off. The tutorial starts on a later main-thread turn so these changes apply first.
     */
    public final void toggleSheets() {
        boolean stats2Checked = this.stats2Switch.isChecked();
        boolean statsChecked = this.statsSwitch.isChecked();
        int topState = this.topSheetBehavior.getState();
        int bottomState = this.behavior.getState();
        int savedTop = topState != 4 && topState != 3 ? 4 : topState;
        int savedBottom = bottomState != 4 && bottomState != 3 ? 4 : bottomState;
        this.topSheetBehavior.setState(4);
        this.behavior.setState(3);
        this.statsSwitch.setChecked(false);
        this.stats2Switch.setChecked(false);
        Aplicacion.instance.postToMainThread(() -> this.onRouteLayoutDone(stats2Checked, statsChecked, savedTop, savedBottom));
    }

    /**
     * Builds and starts the help sequence over the panel's controls; gosView and deleteView are
     * kept for onShowcaseShown, and completion restores the saved layout.
     */
    public final void showTutorial(boolean stats2Checked, boolean statsChecked, int topState, int bottomState) {
        boolean rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
        this.statsScroll.fullScroll(rtl ? 66 : 17);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this.activity);
        sequence.setConfig(ShowcaseViews.createDefaultConfig(this.activity));
        String exitText = this.activity.getString(com.obdera.oruxmapsIGN.R.string.exit2);
        String nextText = this.activity.getString(com.obdera.oruxmapsIGN.R.string.next);
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.view,
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_bs)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.topSheetView,
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_ts)));
        sequence.addSequenceItem(this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_cancel),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_cancel), nextText, exitText);
        sequence.addSequenceItem(this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_ok),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_ok), nextText, exitText);
        sequence.addSequenceItem(this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_add),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_add), nextText, exitText);
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.bt_search_wpt),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_wpt_db)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.bt_search_map),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_wpt_map)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.bt_search_on),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_wpt_on)));
        MaterialShowcaseView gosView = ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.bt_gos),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_add_gps));
        sequence.addSequenceItem(gosView);
        sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this.activity, this.view,
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_mv)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_nogo),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_add_nogo)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.bt_round),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_round)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.rg_opts),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rg_opts)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.bt_tweaks),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_tweaks)));
        sequence.addSequenceItem(this.activity.findViewById(com.obdera.oruxmapsIGN.R.id.Bt_del),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_delete), nextText, exitText);
        MaterialShowcaseView deleteView = sequence.getLastItem();
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.topSheetView.findViewById(com.obdera.oruxmapsIGN.R.id.ns_stats),
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_ts_graph)));
        sequence.addSequenceItem(ShowcaseViews.showForView(this.activity, this.stats2Panel,
                this.activity.getString(com.obdera.oruxmapsIGN.R.string.h_rp_ts_surface)));
        sequence.setOnCompleteListener(() -> this.restoreLayout(topState, bottomState, statsChecked, stats2Checked, rtl));
        sequence.setOnItemShownListener((shownView, position) -> this.onShowcaseShown(gosView, rtl, deleteView, shownView, position));
        sequence.start();
    }

    /**
     * Locks or unlocks the mode spinner and its layout; the round button gets the opposite state.
     */
    public final void setControlsEnabled(boolean enabled) {
        this.modeSpinner.setEnabled(enabled);
        this.spinnerTypeLayout.setEnabled(enabled);
        this.roundButton.setEnabled(!enabled);
    }

    public final void onModeChanged(int position) {
        this.setTransportMode(position, true);
    }

    /**
     * Fills the tweaks dialog from the current fields and profile prefs, with the radius shown in
     * user units (radiusRatio times distanceFactor). The OK button applies nothing itself:
     * applyTweaks runs when the dialog is dismissed. The default vehicle and type lists always
     * come from slot 0.
     */
    public final void showTweaksDialog() {
        boolean origShowDistance = this.showDistance;
        View tweakLayout = View.inflate(this.activity, com.obdera.oruxmapsIGN.R.layout.planner_tweaks, null);
        EditText radiusEditText = (EditText) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.et_rad);
        ((TextInputLayout) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.et_rad_hint))
                .setHint(this.activity.getString(com.obdera.oruxmapsIGN.R.string.radius3, Aplicacion.instance.settings.distanceUnit));
        CheckBox includeWpts = (CheckBox) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.cb_wpts);
        CheckBox includeDirs = (CheckBox) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.cb_calc_wpts);
        CheckBox moreTweaks = (CheckBox) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.cb_keep_next);
        CompoundButton researchBox = (CheckBox) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.cb_research);
        CheckBox match = (CheckBox) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.cb_matchbr);
        CheckBox showDist = (CheckBox) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.cb_show_dist);
        showDist.setChecked(this.showDistance);
        researchBox.setChecked(Aplicacion.instance.settings.researchRoutes);
        // The research option is saved immediately through its own listener, separate from
        // applyTweaks.
        researchBox.setOnCheckedChangeListener((compoundButton, isChecked) -> this.onResearchToggled(compoundButton, isChecked));
        moreTweaks.setChecked(this.advancedEnabled);
        includeWpts.setChecked(this.includeDirections);
        includeDirs.setChecked(this.includeWaypoints);
        radiusEditText.setText(String.valueOf(this.radiusRatio * Aplicacion.instance.settings.distanceFactor));
        match.setChecked(this.matchBrouter);
        showDist.setChecked(this.showDistance);
        boolean showAsIcon = this.spinnerConfigs[0].types == null;

        View subType = tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.sp_tipo_brouter_t);
        SharedPreferences pf = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        int[] icons = showAsIcon ? vehicleIcons : brouterIcons;
        DropdownController configs;
        if (showAsIcon) {
            configs = null;
        } else {
            configs = new DropdownController(
                    (AmazingSpinner) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.sp_tipo_brouter),
                    this.spinnerConfigs[0].types,
                    pf.getInt("br__typ_df" + Aplicacion.instance.settings.useBrouter, 0)
            );
        }
        DropdownController vh = new DropdownController(
                (AmazingSpinner) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.sp_veh_brouter),
                (TextInputLayout) tweakLayout.findViewById(com.obdera.oruxmapsIGN.R.id.sp_veh_brouter_t),
                this.spinnerConfigs[0].entries,
                icons,
                pf.getInt("br__veh_df" + Aplicacion.instance.settings.useBrouter, 0)
        );
        subType.setVisibility(showAsIcon ? 8 : 0);
        new DialogFactory.Builder(this.activity)
                .setCustomView(tweakLayout)
                .setTitleRes(com.obdera.oruxmapsIGN.R.string.tweaks)
                .setConfirmButtonRes(com.obdera.oruxmapsIGN.R.string.ok, null)
                .setFixedWidth(true)
                .setOnDismissListener(dialog -> this.applyTweaks(includeWpts, includeDirs, radiusEditText, moreTweaks, match,
                        showDist, pf, vh, showAsIcon, configs, origShowDistance, dialog))
                .create()
                .show();
    }

    /**
     * Per-mode spinner content and the pref keys of its saved indexes; types null means no type
     * spinner, typesKey null means no type index is saved.
     */
    public static class SpinnerConfig {
        public String[] entries;
        public String[] types;
        public String entriesKey;
        public String typesKey;
    }

    /**
     * One entry of points. segmentPoints are the path segments of the leg ending here,
     * segmentMarkers the router's direction markers on it, and timeMillis and distance the leg's
     * estimate; no-go entries leave them unset.
     */
    public static class RoutePoint {
        public List segmentPoints;
        public List segmentMarkers;
        public long timeMillis;
        public double distance;
        public final Waypoint marker;
        // 0 = route waypoint, 1 = no-go area, 2 = intermediate connector
        public int pointType;

        public RoutePoint(Waypoint waypoint, int type) {
            this.marker = waypoint;
            this.pointType = type;
        }
    }
}
