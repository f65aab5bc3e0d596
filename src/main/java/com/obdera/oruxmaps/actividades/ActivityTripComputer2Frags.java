/*
 * Hosts a paged trip-computer screen whose pages come from the inner TabPagerAdapter and are
 * chosen by tabs or, in landscape, by a toolbar spinner, with the chosen page index kept in the
 * profile preferences. Location events reach handleLocation through eventListener; it formats
 * coordinates and looks up an elevation, publishing them to the shared InfoPanel only when some
 * view listens for those fields. Track logging goes through the TrackLogger singleton: toolbar
 * actions lead to toggleLogging, startLogging and stopTracking, which also swap the first menu
 * icon, so they need onCreateOptionsMenu to have run. Listener registration and the wake lock
 * follow either onStart/onStop or onResume/onPause depending on the API level.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;
import java.util.List;

import unnamed.ChartLongPressMenu;
import unnamed.TypedMessage;
import unnamed.AppVisibility;
import unnamed.CompSelector;
import unnamed.SkyViewFragment;
import unnamed.UploadDispatcher;
import unnamed.DepthPageTransformer;
import unnamed.Track;
import unnamed.CoordinateFormatter;
import unnamed.Listener;
import unnamed.InfoPanel;
import unnamed.IconUtil;
import unnamed.TrackLogger;
import unnamed.ActivityNav;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import unnamed.GraphSettings;
import unnamed.InfoPanelFragment;
import unnamed.LocationEvent;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import unnamed.MapSource;
import unnamed.CompassFragment;
import unnamed.GraphFragment;
import unnamed.ConfirmDialog;
import unnamed.CompassVarioFragment;
import unnamed.TrackDbOps;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.WaypointListFragment;
import unnamed.AppFlags;
import unnamed.CompositeElevationProvider;
import unnamed.Waypoint;
import unnamed.MessageKind;
import androidx.core.content.PermissionChecker;

/**
 * Ordenador de viaje
 */
public class ActivityTripComputer2Frags extends MiSherlockFragmentActivity
        implements ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener {
    /**
     * Elevation source read by updateAltitude with the latitude and longitude of each fix.
     */
    public final CompositeElevationProvider geoCalculator = CompositeElevationProvider.getDefault();
    /**
     * Shared value board; fields are computed and published here only when hasListeners reports a
     * waiting view.
     */
    public final InfoPanel dataStore = Aplicacion.instance.messenger;
    /**
     * These four holders are filled in place and republished on every fix instead of being created
     * anew.
     */
    public final InfoPanel.DashboardValue altitudeField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURADEM);
    public final InfoPanel.DashboardValue coordinatesField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS);
    public final InfoPanel.DashboardValue latitudeField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LAT);
    public final InfoPanel.DashboardValue longitudeField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LON);
    /**
     * Held only while keepScreenOn applies; acquireWakeLock releases any earlier lock first, so
     * this field holds at most one.
     */
    public PowerManager.WakeLock wakeLock;
    public Menu optionsMenu;
    public TrackLogger tripLogger;
    /**
     * Set in registerListeners from gpsActive: false when GPS was off and this screen began
     * tracking itself; unregisterListeners stops recording only when this is false and nothing is
     * being recorded.
     */
    public boolean inBackground;
    /**
     * Value of the auto_integration preference, empty by default; a non-empty value is split into
     * segmentNames when a log result message arrives.
     */
    public String autoIntegration;
    /**
     * Last split names, kept so a later result for request 23 can export the current track again
     * with them.
     */
    public String[] segmentNames;

    @Override
    public void manageHandlerMessage(Message msg) {
        switch (msg.what) {
            case 268431361:
                if (!destroyed && !isFinishing()) {
                    safeToast(R.string.error_log_create, MessageKind.SUCCESS);
                    if (autoIntegration != null && autoIntegration.length() > 0) {
                        // The separator includes the spaces: "a , b" gives {"a", "b"}, while "a,b"
                        // stays a single name.
                        segmentNames = autoIntegration.split(" , ");
                        exportTrack(tripLogger.getCurrentTrack(), segmentNames);
                    }
                }
                break;
            case 268431362:
                if (!destroyed && !isFinishing()) {
                    safeToast(R.string.error_no_log_create, MessageKind.WARNING);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 23 repeats the export of the current track, whatever resultCode
        // is.
        if (requestCode == 23)
            exportTrack(tripLogger.getCurrentTrack(), segmentNames);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle bundle) {
        // Emptying the bundle means the superclass and the fragment manager receive no saved
        // state, so the pager and its pages are built fresh each time.
        if (bundle != null)
            bundle.clear();
        super.onCreate(bundle, aplicacion.settings.theme);
        // When the application is not started the activity finishes here and none of the setup
        // below runs.
        if (finishIfAppNotStarted())
            return;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setBackgroundDrawable(null);
        // its own layout: the map selector's one holds a ViewPager2, this screen pages with a ViewPager
        setContentView(R.layout.activity_trip_computer2);
        loadPreferences();

        tripLogger = TrackLogger.getInstance();

        // Toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setActionBar();

        final TabLayout tabLayout = findViewById(R.id.tabs);
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        // Index of the last page shown; onPageSelected rewrites the same key, so the screen
        // reopens on that page.
        int lastMap = prefs.getInt("__l2_m_sel", 0);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Width strictly greater than height counts as landscape; a square screen takes the
        // portrait path with tabs.
        boolean apaisado = displaymetrics.widthPixels > displaymetrics.heightPixels;
        // In landscape the tabs are hidden and a spinner in the toolbar selects the page
        if (apaisado) {
            tabLayout.setVisibility(View.GONE);
            String[] tabNames = getResources().getStringArray(R.array.tabs_tc);
            Spinner spinner = new Spinner(getSupportActionBar().getThemedContext());
            spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabNames) {
                // Same order as the icons in setTabIcons; position indexes this array, so it needs
                // an entry for every name in tabNames.
                public final int[] icons = {R.drawable.botones_dsh2, R.drawable.botones_dshchar, R.drawable.botones_dshor,
                        R.drawable.botones_dshdir, R.drawable.botones_wpt_nav, R.drawable.botones_dsh1, R.drawable.botones_dshsky};

                @Override
                public View getDropDownView(int position, View contentView, ViewGroup parent) {
                    boolean compact = Aplicacion.instance.settings.compactMode;
                    View v = super.getDropDownView(position, contentView, parent);
                    // Five density-scaled units: with density 2.0 the row padding is 10 px and the
                    // icon gap 20 px.
                    int margin = (int) (Aplicacion.instance.settings.density * 5.0F);

                    if (v instanceof TextView) {
                        final TextView tv = (TextView) v;
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setCompoundDrawablePadding(margin * 2);
                        v.setPadding(margin, margin, margin, margin);
                        // Each row shows its tab icon tinted with the user's icon colour to the
                        // left of the text.
                        tv.setCompoundDrawablesWithIntrinsicBounds(IconUtil.tint(icons[position], aplicacion.settings.iconColor), null, null, null);
                    }
                    return v;
                }
            });
            mToolbar.addView(spinner, 0);
            spinner.setSelection(lastMap);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // The spinner only selects the matching tab, and the tab linked to the pager
                    // turns that into a page change; a position with no tab is ignored.
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        final ViewPager viewPager = findViewById(R.id.viewpager);
        // Tabs are built from the pager's adapter, so the adapter must be set before setTabIcons
        // and getTabAt below can find them.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        setTabIcons(tabLayout);
        // A saved index beyond the tab count, for example 6 when only six pages exist, yields null
        // and the pager keeps its first page.
        TabLayout.Tab tab = tabLayout.getTabAt(lastMap);
        if (tab != null)
            tab.select();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored on every selection, whether it came from a swipe, a tab or the spinner.
                ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putInt("__l2_m_sel", position).apply();
            }
        });
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        // The two flags are kept exclusive: whichever is added, the other is cleared.
        if (aplicacion.settings.appNoStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void onLocationEvent(LocationEvent data) {
        // Fixes that arrive after the activity is destroyed or finishing are dropped.
        if (!destroyed && !isFinishing())
            handleLocation(data.location);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Item ids 1, 3 and 2 all use order 10, so they keep insertion order; getItem(0) in
        // startLogging and stopTracking therefore reaches this record item, whose icon reflects
        // the recording state at menu creation.
        menu.add(0, 1, 10, null).setIcon(IconUtil.tint(aplicacion.settings.recording ? R.drawable.botones_tracklogging_stop : R.drawable.botones_tracklogging_rec, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 10, null).setIcon(IconUtil.tint(R.drawable.botones_new_seg, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 10, null).setIcon(IconUtil.tint(R.drawable.botones_bar_wpt, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (1):
                toggleLogging();
                return true;
            case (2):
                createWaypoint();
                return true;
            case (3):
                // A new segment is only possible while recording; otherwise only a warning is
                // shown.
                if (aplicacion.settings.recording) {
                    tripLogger.stopTracking(true, true);
                    safeToast(R.string.new_segment_created, MessageKind.SUCCESS);
                } else {
                    safeToast(R.string.no_logging, MessageKind.WARNING);
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        aplicacion.setInBackground(false);
        // Up to API 23 registration follows onResume/onPause, above it onStart/onStop; each pair
        // registers and unregisters once, so the paths never overlap.
        if (Build.VERSION.SDK_INT <= 23)
            unregisterListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 14:
                // An empty result array is handled the same as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityNav.onPermissionDenied(this, Manifest.permission.ACCESS_FINE_LOCATION, 14, false, null, false);
                }
                break;
            case 18:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityNav.onPermissionDenied(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, 18, false, getString(R.string.gpsbk_add), false);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        aplicacion.setInBackground(true);
        AppVisibility.update();
        if (Build.VERSION.SDK_INT <= 23)
            registerListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            registerListeners();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            unregisterListeners();
        }
    }

    public final void unregisterListeners() {
        // The service is stopped only if it is not logging and this activity started it;
        // a TypedMessage tells other listeners about the change.
        if (!aplicacion.settings.recording && !inBackground) {
            tripLogger.stopRecording(0, null, false);
            Aplicacion.instance.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
        }
        aplicacion.eventBus.unregister(LocationEvent.TYPE, eventListener);
        // The tracker is released only while the application is started; the wake lock is released
        // in every case.
        if (aplicacion.isStarted()) {
            aplicacion.tracker.release();
        }
        releaseWakeLock();
    }

    /**
     * Acquires the tracker and, when GPS is off, starts tracking in mode 3; a return of 1 from
     * beginTracking closes the screen with a warning and skips event registration.
     */
    public final void registerListeners() {
        aplicacion.tracker.acquire();
        if (!aplicacion.settings.gpsActive) {
            inBackground = false;
            if (tripLogger.beginTracking(false, 3) == 1) {
                aplicacion.showToastResourceOnMain(R.string.error_gps_no_enabled, 1, MessageKind.WARNING);
                finish();
                return;
            }
        } else
            inBackground = true;
        aplicacion.eventBus.register(LocationEvent.TYPE, eventListener);
        // The screen stays on only when keepScreenOn is set.
        if (aplicacion.settings.keepScreenOn)
            acquireWakeLock();
    }

    @Override
    public void onComponentSelected(InfoPanel.DashboardField v) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof CompSelector.SelectionListener) {
                CompSelector.SelectionListener listener = (CompSelector.SelectionListener) f;
                listener.onComponentSelected(v);
            }
        }
    }

    @Override
    public void clearPendingDrag() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof CompSelector.SelectionListener) {
                CompSelector.SelectionListener listener = (CompSelector.SelectionListener) f;
                listener.clearPendingDrag();
            }
        }
    }

    /**
     * Passing refreshIU false skips the permission check, so accepting the warning cannot bring up
     * the same warning again.
     */
    private void retryStartLogging(int mode) {
        startLogging(mode, false);
    }

    /**
     * With refreshIU set and location permission missing, shows the warning and returns false;
     * accepting reruns this without the check. On API 29 and up a refused or pending
     * background-location request also returns false, its answer coming to
     * onRequestPermissionsResult with code 18. Mode 0 creates and saves a new track first; the
     * mode is then handed to beginTracking, so the dialog buttons pass 1 to continue, 2 for a new
     * segment and 0 for a new track.
     */
    public final boolean startLogging(int mode, boolean refreshIU) {
        if (refreshIU && !hasLocationPermission()) {
            showBackgroundWarning(() -> retryStartLogging(mode));
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (!ActivityNav.requestPermission(this, false, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    R.string.perm_gps_bk, 18)) {
                return false;
            }
        }
        if (mode == 0) {
            tripLogger.createNewTrack();
            TrackDbOps.saveTrackWithThumbnailAsync(tripLogger.getCurrentTrack(), null, false, false);
        }
        tripLogger.beginTracking(false, mode);
        optionsMenu.getItem(0).setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, aplicacion.settings.iconColor));
        return true;
    }

    /**
     * When not recording: a current track with points and with segments or waypoints asks how to
     * continue (dialog 1), any other track starts a new one (mode 0). While recording, asks to
     * confirm stopping (dialog 2).
     */
    public final void toggleLogging() {
        if (!aplicacion.settings.recording) {
            if (tripLogger.getCurrentTrack().hasAnyPoint()) {
                Track track = tripLogger.getCurrentTrack();
                if (track.getSegments().size() > 0 || track.getWaypoints().size() > 0)
                    showLoggingDialog(1);
                else
                    startLogging(0, true);
            } else
                startLogging(0, true);
        } else
            showLoggingDialog(2);
    }

    public final void acquireWakeLock() {
        // Releasing first keeps repeated calls from leaving an earlier lock held.
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The level comes from settings and the tag is this activity's toString().
        wakeLock = powerManager.newWakeLock(aplicacion.settings.wakeLockLevel, this.toString());
        wakeLock.acquire();
    }

    public final void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        // Cleared after release, so later releases do nothing until the next acquire.
        wakeLock = null;
    }

    public final void createWaypoint() {
        // Waypoints are created only while recording; otherwise a warning is shown.
        if (aplicacion.settings.recording)
            saveWaypoint();
        else {
            safeToast(R.string.error_creado_wpt, MessageKind.WARNING);
        }
    }

    public final boolean hasLocationPermission() {
        // Below API 29 only fine location is checked; from 29 on, background location must also be
        // granted.
        return PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 29 || PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public final void saveWaypoint() {
        // Without a current fix no waypoint is made and a warning is shown instead.
        Location loc = tripLogger.getCurrentLocation();
        if (loc == null) {
            safeToast(R.string.error_creado_wpt, MessageKind.WARNING);
            return;
        }

        // Altitude taken from the fix itself, unlike the elevation model value that updateAltitude
        // shows.
        double alt = loc.getAltitude();
        Waypoint temp = new Waypoint(tripLogger.getCurrentTrack(), 0, 0, loc.getLongitude(), loc.getLatitude(), (float) alt, new Date(), 1, null, "");

        tripLogger.saveWaypoint(temp, true);
        safeToast(R.string.creado_wpt, MessageKind.SUCCESS);
    }

    public final void stopTracking() {
        // messageHandler routes the result messages to manageHandlerMessage, which may then export
        // the track.
        tripLogger.stopRecording(1, messageHandler, false);
        Track tTrack = tripLogger.getCurrentTrack();
        // The route screen is opened only when exportOnStop is set and the track has a database id
        // of zero or more.
        if (aplicacion.settings.exportOnStop && tTrack.dbId >= 0L) {
            Intent intent = new Intent(this, ActivityRouteCreation.class);
            intent.putExtra("track_id", tTrack.dbId);
            intent.putExtra("export_end", true);
            startActivity(intent);
        }
        // The record item goes back to its start icon.
        optionsMenu.getItem(0).setIcon(IconUtil.tint(R.drawable.botones_tracklogging_rec, aplicacion.settings.iconColor));
    }

    /**
     * Formatting runs only when at least one coordinate field has a listener; the returned array
     * holds latitude at 0, longitude at 1 and the combined text at 2. Altitude is always passed on
     * to updateAltitude, which does its own check.
     */
    public final void handleLocation(Location loc) {
        if (dataStore.hasListeners(coordinatesField.field)
                || dataStore.hasListeners(latitudeField.field)
                || dataStore.hasListeners(longitudeField.field)) {
            String[] array = CoordinateFormatter.formatLocation(loc,
                    aplicacion.settings.coordFormat,
                    MapSource.getCurrentConfig(), null);
            coordinatesField.value = array[2];
            latitudeField.value = array[0];
            longitudeField.value = array[1];
            dataStore.publishAll(coordinatesField, latitudeField, longitudeField);
        }
        updateAltitude(loc);
    }

    public final void showLoggingDialog(int mode) {
        // Mode 2 asks to confirm stopping, mode 1 offers continue, new segment or new track; any
        // other value shows nothing.
        if (mode == 2) {
            ConfirmDialog d = ConfirmDialog.newInstance(getString(R.string.stop_record), true);
            d.setOnConfirm(() -> stopTracking());
            d.show(getSupportFragmentManager(), "creator", true);
        } else if (mode == 1) {
            new AlertDialog.Builder(this, aplicacion.settings.dialogTheme)
                    .setMessage(R.string.continuar_tracklog)
                    .setPositiveButton(getString(R.string.continuar), (dialog, which) -> onContinueClicked(dialog, which))
                    .setNeutralButton(getString(R.string.nuevo_seg), (dialog, which) -> onNewSegmentClicked(dialog, which))
                    .setNegativeButton(getString(R.string.nuevo_trk), (dialog, which) -> onNewTrackClicked(dialog, which))
                    .create().show();
        }
    }

    private void onContinueClicked(DialogInterface dialog, int which) {
        // Continuing passes mode 1; a false result from startLogging shows the GPS error toast.
        if (startLogging(1, true)) {
            safeToast(R.string.gps_logging, MessageKind.INFO);
        } else {
            safeToast(R.string.error_gps_no_enabled, MessageKind.ERROR);
        }
    }

    private void onNewSegmentClicked(DialogInterface dialog, int which) {
        // A new segment passes mode 2, with the same toasts as continuing.
        if (startLogging(2, true)) {
            safeToast(R.string.gps_logging, MessageKind.INFO);
        } else {
            safeToast(R.string.error_gps_no_enabled, MessageKind.ERROR);
        }
    }

    private void onNewTrackClicked(DialogInterface dialog, int which) {
        // A new track passes mode 0 and shows no toast of its own.
        startLogging(0, true);
    }

    public final void exportTrack(Track track, String[] segmentNames) {
        // A null track or null name array makes this do nothing.
        if (track != null && segmentNames != null) {
            new UploadDispatcher().dispatchUploads(track, segmentNames);
        }
    }

    public final void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        // Rotation setting from the profile, defaulting to 0.
        setRotation(PreferenceUtils.getInt(prefs, "app_autorotation2", 0));

        autoIntegration = prefs.getString("auto_integration", "");
        // The wake lock is rebuilt from current settings: released, then taken again only when GPS
        // is active and keepScreenOn is set.
        releaseWakeLock();
        if (aplicacion.settings.gpsActive && aplicacion.settings.keepScreenOn)
            acquireWakeLock();
    }

    @Override
    public void onSettingsChanged(GraphSettings selection) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            // Only the first GraphFragment found receives the selection.
            if (f instanceof GraphFragment) {
                ChartLongPressMenu.ChartSettingsListener listener = (ChartLongPressMenu.ChartSettingsListener) f;
                listener.onSettingsChanged(selection);
                break;
            }
        }
    }

    public final void updateAltitude(Location lastLocation) {
        // Nothing is computed when no view listens for altitude.
        if (dataStore.hasListeners(altitudeField.field)) {
            float alt = geoCalculator.getElevation(lastLocation.getLatitude(), lastLocation.getLongitude());
            // The elevation is scaled and truncated: factor 3.28 with 100.7 gives 330.296, shown
            // as "330".
            altitudeField.value = String.valueOf((int) (aplicacion.settings.altitudeFactor * alt));
            altitudeField.unit = aplicacion.settings.altitudeUnit;
            dataStore.publish(altitudeField);
        }
    }

    /**
     * Builds the arguments every page receives: its position as label, the size coefficient, the
     * width, landscape state, and fixed values for buttons (false) and the clock coefficient
     * (0.6).
     */
    public final Bundle createPageArgs(int label, float coef, int widthWindow,
                                       boolean apaisado) {
        Bundle args = new Bundle();
        args.putInt("label", label);
        args.putFloat("coef", coef);
        args.putInt("ancho", widthWindow);
        args.putBoolean("botones", false);
        args.putBoolean("apaisado", apaisado);
        args.putFloat("coefRelojes", 0.6f);
        return args;
    }

    @SuppressLint("ResourceType")
    public final void setTabIcons(TabLayout tabLayout) {
        boolean compact = Aplicacion.instance.settings.compactMode;
        tabLayout.getTabAt(0).setIcon(IconUtil.tint(R.drawable.botones_dsh2, aplicacion.settings.iconColor));
        tabLayout.getTabAt(1).setIcon(IconUtil.tint(R.drawable.botones_dshchar, aplicacion.settings.iconColor));
        tabLayout.getTabAt(2).setIcon(IconUtil.tint(R.drawable.botones_dshor, aplicacion.settings.iconColor));
        tabLayout.getTabAt(3).setIcon(IconUtil.tint(R.drawable.botones_dshdir, aplicacion.settings.iconColor));
        tabLayout.getTabAt(4).setIcon(IconUtil.tint(R.drawable.botones_wpt_nav, aplicacion.settings.iconColor));
        tabLayout.getTabAt(5).setIcon(IconUtil.tint(R.drawable.botones_dsh1, aplicacion.settings.iconColor));
        if (tabLayout.getTabAt(6) != null)
            tabLayout.getTabAt(6).setIcon(IconUtil.tint(R.drawable.botones_dshsky, aplicacion.settings.iconColor));
        tabLayout.setSelectedTabIndicatorColor(Color.BLUE);
    }

    public final void showBackgroundWarning(Runnable accept) {
        // Explains the background location need and runs accept only on agreement; refusing just
        // closes the dialog, so nothing starts.
        final Dialog dialog = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                .setMessage(getString(R.string.bgrd_warn, getString(R.string.app_name)))
                .setPositiveButton(R.string.agree, (dialog1, which) -> accept.run())
                .setNegativeButton(R.string.no_agree, null).create();
        // Not cancelable by back or outside touch, so only one of the two buttons closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A single listener instance, so the object registered in registerListeners is the same one
     * unregistered later.
     */
    public final Listener eventListener = this::onLocationEvent;
    /**
     * Bound to this activity and handed to stopRecording, so logger results come back to
     * manageHandlerMessage.
     */
    public final Handler messageHandler = new ActivityHandler(this);

    public class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * The seventh page (SkyViewFragment) needs API 24+ and a non-lite build; getItem and
         * setTabIcons depend on this count.
         */
        public int pageCount = (Build.VERSION.SDK_INT >= 24 && !AppFlags.lite) ? 7 : 6;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm, 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles: tabs show only the icons set in setTabIcons.
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // The coefficient is width over 320 density units, halved in landscape: density 2.0 at
            // 1280 px wide landscape gives 640 / 640 = 1.0; 720 px portrait gives 720 / 640 =
            // 1.125.
            float divisorCoeficiente = aplicacion.settings.density * 320;
            int ancho = getResources().getDisplayMetrics().widthPixels;
            boolean apaisado =
                    getResources().getDisplayMetrics().widthPixels > getResources().
                            getDisplayMetrics().heightPixels;
            if (apaisado) ancho /= 2;
            Bundle args = createPageArgs(position, ancho / divisorCoeficiente, ancho, apaisado);
            Fragment fragment;
            switch (position) {
                case 0:
                    // Positions 0 and 5 both create an InfoPanelFragment; the label argument, set
                    // to the position, tells them apart.
                    fragment = new InfoPanelFragment();
                    break;
                case 1:
                    fragment = new GraphFragment();
                    break;
                case 2:
                    fragment = new CompassFragment();
                    break;
                case 3:
                    fragment = new CompassVarioFragment();
                    break;
                case 4:
                    fragment = new WaypointListFragment();
                    break;
                case 5:
                    fragment = new InfoPanelFragment();
                    break;
                case 6:
                    fragment = new SkyViewFragment();
                    break;
                default:
                    // Positions outside 0 to 6 throw, so pageCount must not exceed the cases
                    // handled here.
                    throw new IllegalStateException("Unexpected value: " + position);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
}
