/*
 * Map screen fragment that hosts a TouchMapController over two map views and keeps the map's
 * position, rotation and GPS cursor in step with location and compass input. Location events come
 * through the event bus while the fragment is resumed; each one updates lastLocation and then
 * either recenters the map in follow mode or just redraws it. Gestures and manual moves switch off
 * follow mode and auto-rotation, and the GPS button and a compass tap switch them back on.
 * Rotation preferences are loaded before the menu is built, toggled through two checkable menu
 * items that exclude each other, and written back after each toggle.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3;
import com.obdera.oruxmaps.actividades.TouchMapController;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MapViewFragment extends Fragment
        implements
        TouchMapController.ViewListener,
        CoordinateInputDialog.OnCoordinatesSetListener,
        TouchMapController.GestureCallback,
        TouchMapController.RotationListener,
        CompassTracker.OrientationListener {

    /**
     * Request code for the map selector; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int REQUEST_MAP_SELECTOR = 3;


    /**
     * Kept in a final field so onPause unsubscribes the very instance that onResume subscribed.
     */
    public final Listener locationListener = event -> onLocationEvent(event);
    public View mapView;
    public View oldMapView;
    public TouchMapController mapController;
    public ImageButton gpsButton;
    public ImageView centerView;
    public ImageView compassView;

    public final LastMapState mapSelection = new LastMapState();
    public boolean rotateCompass;
    public boolean rotateDirection;

    /**
     * When true, each location event recenters the map on the fix; gestures and manual moves clear
     * it, and followGpsPosition sets it.
     */
    public boolean followGps;
    public final CompassTracker orientationManager = CompassTracker.getInstance();
    public boolean compassVisible;
    /**
     * Gate for both automatic rotation modes; gestures and manual moves clear it, and
     * followGpsPosition and a compass tap set it again.
     */
    public boolean allowAutoRotate = true;
    /**
     * Time in milliseconds of the last accepted compass reading, used to limit
     * onOrientationChanged to one rotation per 800 ms.
     */
    public long lastSensorTime;
    public MenuItem rotateDirectionItem;
    public MenuItem rotateCompassItem;

    /**
     * Copy of the most recent fix; it is null until the first location event, and every reader
     * checks for that.
     */
    public Location lastLocation;
    public CursorGpsPintable gpsCursor;

    // ==== Lifecycle ====

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Runs before inflation so rotateDirection and rotateCompass hold their saved values when
        // onResume and the menu read them.
        loadRotationPrefs();

        View view = View.inflate(getActivity(), R.layout.tc_map, null);

        ((ImageButton) view.findViewById(R.id.bt_map))
                .setOnClickListener(this::onMapButtonClick);

        ((ImageButton) view.findViewById(R.id.bt_move))
                .setOnClickListener(this::onMoveButtonClick);

        ((ImageButton) view.findViewById(R.id.bt_viewshed))
                .setOnClickListener(MapViewFragment::onViewshedButtonClick);

        gpsButton = view.findViewById(R.id.bt_gps);
        gpsButton.setOnClickListener(this::onGpsButtonClick);

        centerView = view.findViewById(R.id.iv_c);
        centerView.setVisibility(View.INVISIBLE);

        compassView = view.findViewById(R.id.compass);
        compassView.setOnClickListener(this::onCompassClick);

        mapView = view.findViewById(R.id.mapaview);
        oldMapView = view.findViewById(R.id.mapaview_old);

        mapController = new TouchMapController(
                (MapViewContract) mapView,
                (MapViewContract) oldMapView,
                (ViewGroup) view.findViewById(R.id.mapViewHolder)
        );

        mapController.setViewListener(this);
        mapController.setGestureCallback(this);

        gpsCursor = new CursorGpsPintable(getActivity());
        gpsCursor.setCompassMode(0);
        gpsCursor.setPaintGps(false);
        gpsCursor.setFollowEnabled(false);
        mapController.showItem(gpsCursor);
        gpsCursor.setDrawing(true);

        mapController.setRotationListener(this);

        // The provider is bound to the view lifecycle at RESUMED, so the two rotation items appear
        // only while the view is resumed.
        requireActivity().addMenuProvider(
                new MenuProvider() {
                    @Override
                    public void onCreateMenu(@NonNull Menu menu,
                                             @NonNull MenuInflater menuInflater) {
                        addRotateMenuItems(menu);
                    }

                    @Override
                    public boolean onMenuItemSelected(@NonNull MenuItem item) {
                        return handleMenuItem(item);
                    }
                },
                getViewLifecycleOwner(),
                androidx.lifecycle.Lifecycle.State.RESUMED
        );

        return view;
    }

    @Override
    public void onDestroyView() {

        View root = getView();
        if (root != null) {
            ViewUnbinder.unbind(root);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // The controller is created in onCreateView, so it is null if no view was ever created.
        if (mapController != null) {
            mapController.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        Aplicacion.instance.eventBus.unsubscribe(
                LocationEvent.LOCATION_EVENT,
                locationListener
        );

        // Undoes onResume: the view is paused and stopped, the track and route overlays are hidden
        // and the cursor stops drawing.
        if (mapController != null) {
            mapController.pauseView();
            mapController.stopView();
            mapController.hideItem(TrackLogger.getInstance().getOverlay());
            mapController.hideItem(RouteTracker.getInstance().routeManager);
            gpsCursor.setDrawing(false);
        }

        // Called whether or not onResume registered this fragment with the orientation manager.
        orientationManager.removeListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        Aplicacion.instance.eventBus.subscribe(
                LocationEvent.LOCATION_EVENT,
                locationListener
        );

        if (mapController != null) {

            // Runs on every resume, but it only picks a new map when none is loaded; otherwise it
            // reloads a BitmapSource map in place.
            openInitialMap();

            mapController.startView();
            mapController.resumeView();

            mapController.showItem(
                    TrackLogger.getInstance().getOverlay()
            );
            mapController.showItem(
                    RouteTracker.getInstance().routeManager
            );

            gpsCursor.setDrawing(true);

            // Each resume turns follow mode and auto-rotation back on and hides the GPS button and
            // center marker.
            followGpsPosition();
        }

        // The compass listener is added only in compass mode; handleMenuItem adds or removes it
        // when that option is toggled later.
        if (rotateCompass) {
            orientationManager.addListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapController != null) {
            mapController.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapController != null) {
            mapController.startView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapController != null) {
            mapController.stopView();
        }
    }

    // ==== Orientation callback ====

    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {

        // Compass readings rotate the map only in compass mode, and only while no gesture or
        // manual move has suspended auto-rotation.
        if (!rotateCompass || !allowAutoRotate) {
            return;
        }

        long now = System.currentTimeMillis();

        // With the previous reading at 1000 ms, a reading at 1700 is dropped, while one at 1801 is
        // accepted and becomes the new reference; because lastSensorTime starts at 0, the first
        // reading passes.
        if (now - lastSensorTime <= 800) {
            return;
        }

        lastSensorTime = now;

        // Animates from the current map angle to the azimuth, turning the map to the device
        // heading.
        animateRotation(
                mapController.angle,
                azimuth,
                1f,
                1f
        );

        // The cursor direction uses the azimuth the map is turning to, because the animation has
        // only just started.
        if (lastLocation != null) {
            gpsCursor.setDirection(azimuth - lastLocation.getBearing());
        }
    }

    // ==== Gesture callbacks ====

    @Override
    public boolean onGestureStart(float sx, float sy) {
        // Any gesture suspends following and auto-rotation until the GPS button or the compass is
        // tapped.
        followGps = false;
        allowAutoRotate = false;
        return true;
    }

    @Override
    public boolean onScroll(boolean isAuto, float px, float py, float vx, float vy) {
        return true;
    }

    @Override
    public void onPan(float x, float y) {}

    @Override
    public boolean onPinch(float px, float py) {
        return false;
    }

    @Override
    public boolean onFling(float vx, float vy) {
        return false;
    }

    @Override
    public void onGestureEnd() {
        followGps = false;
        allowAutoRotate = false;
        // After a gesture the center marker is shown, along with the GPS button, which calls
        // followGpsPosition to resume following.
        centerView.setVisibility(View.VISIBLE);
        gpsButton.setVisibility(View.VISIBLE);
    }

    // ==== Rotation callback ====

    @Override
    public void onRotationChanged(boolean reset, float angle) {

        // Recomputes the cursor direction against the new map angle, the same way onLocationEvent
        // does.
        if (lastLocation != null) {
            gpsCursor.setDirection(
                    mapController.angle - lastLocation.getBearing()
            );
        }

        // compassVisible remembers the last state, so visibility changes only when reset flips and
        // not on every callback.
        if (reset != compassVisible) {
            compassView.setVisibility(reset ? View.VISIBLE : View.GONE);
            compassVisible = reset;
        }

        if (reset) {
            // The compass icon turns by the negative of the map angle; for example, a map at 30
            // degrees shows the icon at -30.
            compassView.setRotation(-angle);
        }
    }

    // ==== Result ====

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only map selector results with result code 99 and a non-null intent are handled; every
        // other result is ignored.
        if (requestCode == REQUEST_MAP_SELECTOR
                && data != null
                && resultCode == 99) {

            String path = data.getStringExtra("mapaName");

            if (path != null) {

                // The current center is read before switching so the new map opens at the same
                // place, at the middle entry of its tiles array (5 entries give index 2).
                Location center = mapController.getLocation();
                MapSource source = Aplicacion.instance.logger.getMapByPath(path);

                if (source != null) {
                    mapController.switchMap(
                            source,
                            source.tiles.length / 2,
                            1f,
                            false,
                            false,
                            center,
                            false
                    );
                }
            }
        }
    }

    // ==== Events ====

    private void onLocationEvent(LocationEvent event) {

        // Stored before the controller check so followGpsPosition can still center on this fix
        // later.
        lastLocation = new Location(event.location);

        if (mapController == null) {
            return;
        }

        // The cursor direction is the map angle minus the travel bearing; for a map at 90 and a
        // bearing of 30, the cursor gets 60.
        gpsCursor.setDirection(
                mapController.angle - event.location.getBearing()
        );

        // In follow mode the map is centered on the new fix; otherwise it is only redrawn to pick
        // up the new cursor direction.
        if (followGps) {
            mapController.centerAt(
                    event.location.getLatitude(),
                    event.location.getLongitude()
            );
        } else {
            mapController.redraw();
        }

        // Direction rotation turns the map to the travel bearing only when the fix has a bearing
        // and a speed above 0.1 metres per second; slower fixes leave the angle unchanged.
        if (rotateDirection
                && allowAutoRotate
                && event.location.hasBearing()
                && event.location.getSpeed() > 0.1f) {

            animateRotation(
                    mapController.angle,
                    event.location.getBearing(),
                    1f,
                    1f
            );
        }
    }

    // ==== UI helpers ====

    public final void onMapButtonClick(View v) {
        openMapSelector();
    }

    private void onMoveButtonClick(View v) {
        showMoveOptions();
    }

    // The viewshed button has no action.
    private static void onViewshedButtonClick(View v) {
    }

    private void onGpsButtonClick(View v) {
        followGpsPosition();
    }

    private void onCompassClick(View v) {

        // When neither rotation mode is on, a tap animates the map back to angle 0;
        // rotateDirection is false in this branch, so the target is 0.
        if (!rotateCompass && !rotateDirection) {
            animateRotation(
                    mapController.angle,
                    rotateDirection ? mapController.getRotationOffset(): 0f,
                    mapController.getZoom(),
                    mapController.getZoom()
            );
        }

        // Auto-rotation is allowed again in every case, so an active rotation mode takes effect
        // with the next compass reading or fix.
        allowAutoRotate = true;
    }

    private void openInitialMap() {

        // A map is chosen only when the controller has none; otherwise a BitmapSource helper
        // reloads the current provider at the same zoom level and center.
        if (mapController.getMapSource() == null) {

            MapSource source = resolveCurrentMap();

            if (source != null) {

                // The intent extras set the start: a missing "index" (-1) falls back to the middle
                // tile entry (7 entries give index 3), and a missing "lat" or "lon" defaults to 0.
                int index = getActivity().getIntent().getIntExtra("index", -1);

                if (index < 0) {
                    index = source.tiles.length / 2;
                }

                double lat = getActivity().getIntent().getDoubleExtra("lat", 0d);
                double lon = getActivity().getIntent().getDoubleExtra("lon", 0d);

                Location target = new Location("");
                target.setLongitude(lon);
                target.setLatitude(lat);

                mapController.switchMap(
                        source,
                        index,
                        1f,
                        false,
                        false,
                        target,
                        false
                );

            } else {
                // With no map available, both map views are hidden.
                mapView.setVisibility(View.INVISIBLE);
                oldMapView.setVisibility(View.INVISIBLE);
            }

        } else if (mapController.getMapHelper() instanceof BitmapSource) {

            MapSource source = mapController.getProvider();

            if (source != null) {

                int index = mapController.getZoomLevel();
                Location center = mapController.getLocation();

                mapController.switchMap(
                        source,
                        index,
                        1f,
                        false,
                        false,
                        center,
                        true
                );
            }
        }
    }

    public final void followGpsPosition() {

        // Follow mode also allows auto-rotation again and hides the GPS button and center marker,
        // which gestures and manual moves show again.
        followGps = true;
        allowAutoRotate = true;

        gpsButton.setVisibility(View.INVISIBLE);
        centerView.setVisibility(View.INVISIBLE);

        // Without a fix yet the map stays where it is, and the next location event does the
        // centering.
        if (lastLocation != null) {
            mapController.centerAt(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude()
            );
        }
    }

    private void moveToSelectedWaypoint() {

        // Moves to the first point of the current route; nothing happens when there is no route or
        // it has no first point.
        Track route = RouteTracker.getInstance().getCurrentRoute();

        if (route == null) {
            return;
        }

        GeoPoint start = route.getFirstPoint();

        if (start == null) {
            return;
        }

        moveToCoordinates(start.latitude, start.longitude);
    }

    private void showMoveOptions() {

        // Only the first three entries of the array are offered, matching the three cases in
        // onMoveOptionSelected.
        String[] options = Arrays.copyOfRange(
                getResources().getStringArray(R.array.entries_list_ira_entr),
                0,
                3
        );

        new ListDialogBuilder().show(
                getActivity(),
                this::onMoveOptionSelected,
                options,
                getString(R.string.move_to)
        );
    }

    /**
     * A manual move suspends following and auto-rotation and shows the GPS button and center
     * marker so following can be resumed.
     */
    private void moveToCoordinates(double lat, double lon) {

        allowAutoRotate = false;
        followGps = false;

        centerView.setVisibility(View.VISIBLE);
        gpsButton.setVisibility(View.VISIBLE);

        mapController.centerAt(lat, lon);
    }

    private void showCoordinateDialog() {

        // This fragment is passed as the listener, so the entered values arrive in
        // onCoordinatesSet.
        new CoordinateInputDialog(
                getActivity(),
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                Double.NaN,
                Double.NaN,
                false,
                false,
                this,
                R.string.qa_move_map2
        );
    }

    private boolean handleMenuItem(MenuItem item) {

        // 9100 and 9200 are the ids that addRotateMenuItems gives to the rotate-by-direction and
        // rotate-by-compass items.
        if (item.getItemId() == 9100) {

            rotateDirection = !rotateDirection;

            // The two modes exclude each other: turning direction rotation on turns compass
            // rotation off, detaches the compass listener and unchecks its item.
            if (rotateDirection) {
                rotateCompass = false;
                orientationManager.removeListener(this);
                rotateCompassItem.setChecked(false);
            }

            item.setChecked(rotateDirection);
            // Each toggle is written to preferences at once, so loadRotationPrefs restores it in
            // the next onCreateView.
            saveRotationPrefs();

            return true;
        }

        if (item.getItemId() == 9200) {

            rotateCompass = !rotateCompass;

            // Compass rotation needs the orientation listener; turning it on also turns direction
            // rotation off and unchecks that item.
            if (rotateCompass) {
                orientationManager.addListener(this);
                rotateDirection = false;
                rotateDirectionItem.setChecked(false);
            } else {
                orientationManager.removeListener(this);
            }

            item.setChecked(rotateCompass);
            saveRotationPrefs();

            return true;
        }

        return false;
    }

    private void openMapSelector() {
        // The selector is launched only when the controller has a map; the choice comes back in
        // onActivityResult under REQUEST_MAP_SELECTOR.
        if (mapController.hasMap()) {
            startActivityForResult(
                    new Intent(getActivity(), ActivityMapSelector3.class),
                    REQUEST_MAP_SELECTOR
            );
        }
    }

    private void animateRotation(float from, float to, float fromScale, float toScale) {

        // The animator runs a fraction from 0 to 1 over 300 ms, and applyRotationFrame turns each
        // fraction into an angle between from and to.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);

        animator.addUpdateListener(anim ->
                applyRotationFrame(from, to, anim)
        );

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (lastLocation != null) {
                    gpsCursor.setDirection(
                            mapController.angle - lastLocation.getBearing()
                    );
                }
                mapController.redraw();
            }
        });

        animator.start();
    }

    /**
     * Lookup order: the saved online map name, then the first of all known maps, and null when no
     * map is known.
     */
    public final MapSource findFirstMap() {

        mapSelection.load("");

        MapSource source = Aplicacion.instance.logger.findMap(
                mapSelection.onlineMapName
        );

        if (source == null) {
            ArrayList<MapSource> maps =
                    Aplicacion.instance.logger.getAllMaps();

            if (!maps.isEmpty()) {
                source = maps.get(0);
            }
        }

        return source;
    }

    /**
     * Lookup order: a "map" path extra in the activity intent, then the saved selection (online
     * through findFirstMap, offline by name), falling back to findFirstMap when the offline map is
     * not found.
     */
    public final MapSource resolveCurrentMap() {

        String path = getActivity().getIntent().getStringExtra("map");

        if (path != null) {
            MapSource source = Aplicacion.instance.logger.getMapByPath(path);
            if (source != null) {
                return source;
            }
        }

        // The saved selection is loaded before its fields are read; findFirstMap loads it again
        // for itself.
        mapSelection.load("");

        if (mapSelection.lastWasOnline) {
            return findFirstMap();
        }

        MapSource offlineSource = Aplicacion.instance.logger.findMap(
                mapSelection.offlineMapName
        );

        return offlineSource == null ? findFirstMap() : offlineSource;
    }

    /**
     * The keys are shared with saveRotationPrefs, and both modes default to off.
     */
    private void loadRotationPrefs() {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        rotateDirection = prefs.getBoolean("rot_m_dir", false);
        rotateCompass = prefs.getBoolean("rot_m_bru", false);
    }

    private void saveRotationPrefs() {
        ProfileUtils.getDefaultEditor()
                .putBoolean("rot_m_dir", rotateDirection)
                .putBoolean("rot_m_bru", rotateCompass)
                .apply();
    }

    public final void applyRotationFrame(float from, float to, ValueAnimator animator) {

        float fraction = animator.getAnimatedFraction();

        // Linear interpolation along the shorter way round: from 10 to 90 at fraction 0.5 gives 50.
        float delta = (((to - from) % 360f) + 540f) % 360f - 180f;
        // Wraparound example: from 350 to 10, delta is ((-340 % 360) + 540) % 360 - 180 = 20, so
        // the map turns 20 degrees forward instead of 340 back; at fraction 1 the angle is 370,
        // which becomes 10 below.
        float angle = from + delta * fraction;
        // The double modulo also keeps negative angles in range; for example, -20 becomes 340.
        mapController.setMapAngle(
                ((angle % 360f) + 360f) % 360f
        );
    }

    public final void onMoveOptionSelected(DialogInterface dialog, int index) {

        // The indices follow the three entries from showMoveOptions: enter coordinates, the
        // current route's start, and the current track's start.
        switch (index) {

            case 0:
                showCoordinateDialog();
                break;

            case 1:
                moveToSelectedWaypoint();
                break;

            case 2:

                // Option 2 moves to the first point of the current track from TrackLogger; nothing
                // happens when it has no first point.
                GeoPoint startPoint =
                        TrackLogger.getInstance()
                                .getCurrentTrack()
                                .getFirstPoint();

                if (startPoint != null) {
                    moveToCoordinates(
                            startPoint.latitude,
                            startPoint.longitude
                    );
                }

                break;
        }
    }

    /**
     * The items are checkable and start checked from the loaded preferences; their ids also serve
     * as order values, and handleMenuItem matches on the ids.
     */
    private void addRotateMenuItems(Menu menu) {

        (rotateDirectionItem = menu.add(
                Menu.NONE,
                9100,
                9100,
                getString(R.string.qa_rotate_dir)
        )).setCheckable(true).setChecked(rotateDirection).setShowAsAction(0);

        (rotateCompassItem = menu.add(
                Menu.NONE,
                9200,
                9200,
                getString(R.string.qa_rotate_com)
        )).setCheckable(true).setChecked(rotateCompass).setShowAsAction(0);
    }
    @Override
    public void onCoordinatesSet(double[] coordinates, CoordinateInputDialog dialog) {

        // coordinates[0] is the latitude and coordinates[1] the longitude; a NaN in either one
        // means the input is ignored.
        if (Double.isNaN(coordinates[0]) || Double.isNaN(coordinates[1])) {
            return;
        }

        // Out-of-range values are ignored too, such as a latitude of 91 or a longitude of -181.
        if (coordinates[1] < -180 || coordinates[1] > 180
                || coordinates[0] < -90 || coordinates[0] > 90) {
            return;
        }

        moveToCoordinates(coordinates[0], coordinates[1]);
    }

}
