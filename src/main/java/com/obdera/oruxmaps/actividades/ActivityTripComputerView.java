/*
 * Hosts a swipeable set of pages, one fragment per active tab, and drives track recording and
 * waypoint creation from its toolbar through the shared TrackLogger. Between onStart and onStop it
 * listens for location events. On each fix it formats the coordinates and looks up elevation, then
 * publishes them to the shared InfoPanel, but only for fields that have listeners. In landscape a
 * toolbar spinner replaces the tab strip; spinner and tabs both stay in step with the pager, and
 * the chosen page index is saved in preferences. Component-selection and chart-settings callbacks
 * are passed on to the hosted fragments.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;
import java.util.List;

import unnamed.CoordinateFormatter;
import unnamed.ActivityNav;
import unnamed.AppVisibility;
import unnamed.Listener;
import unnamed.MapViewFragment;
import unnamed.GraphSettings;
import unnamed.Track;
import unnamed.CompassTracker;
import unnamed.DialogWrapper;
import unnamed.ChartLongPressMenu;
import unnamed.SkyViewFragment;
import androidx.core.content.ContextCompat;
import unnamed.TurnNavigationFragment;
import unnamed.CompSelector;
import unnamed.TypedMessage;
import unnamed.InfoPanelFragment;
import unnamed.WaypointListFragment;
import unnamed.CompositeElevationProvider;
import unnamed.Waypoint;
import unnamed.CompassFragment;
import unnamed.PageTransition;
import unnamed.TrackLogger;
import unnamed.TrackExporter;
import unnamed.PreferenceUtils;
import unnamed.VoiceControl;
import unnamed.MapSource;
import unnamed.ProfileUtils;
import unnamed.GraphFragment;
import unnamed.TrackChartFragment;
import unnamed.DialogFactory;
import unnamed.TrackDbOps;
import unnamed.CompassVarioFragment;
import unnamed.TabItem;
import unnamed.LocationEvent;
import unnamed.InfoPanel;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;

public class ActivityTripComputerView extends MiSherlockFragmentActivity implements ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener {
    /**
     * Altitude shown on the dashboard comes from this provider's lookup by latitude and longitude,
     * not from the fix's own altitude.
     */
    public final CompositeElevationProvider elevationProvider = CompositeElevationProvider.getDefault();

    /**
     * The value holders below are created once and reused: each location update overwrites their
     * value and republishes the same objects to this panel.
     */
    public final InfoPanel infoPanel = Aplicacion.instance.messenger;
    public final InfoPanel.DashboardValue altitudeField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURADEM);
    public final InfoPanel.DashboardValue coordinatesField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS);
    public final InfoPanel.DashboardValue latitudeField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LAT);
    public final InfoPanel.DashboardValue longitudeField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LON);
    /**
     * Passed to stopRecording in stopLogging, so the logger can post messages back to this
     * activity.
     */
    public final Handler handler = new ActivityHandler(this);
    /**
     * Held in a field so the same instance is registered in resumeLocationUpdates and unregistered
     * in releaseLocationUpdates; a fresh method reference would be a different object.
     */
    public final Listener eventListener = this::onEventReceived;
    public TrackLogger tripManager;
    public PowerManager.WakeLock wl;
    public Menu menu;
    /**
     * True when GPS was already active as the activity started, so releaseLocationUpdates leaves
     * alone tracking it did not begin.
     */
    public boolean gpsStarted;
    public AppCompatSpinner spinner;
    public List<TabItem> tabs;
    public ViewPager2 pager;
    public boolean voiceEnabled;
    /**
     * Raised around each permission result and passed to onPermissionDenied as the flag
     * permissionDepth > 7.
     */
    public int permissionDepth;

    /**
     * Static bridge used by TabPagerAdapter; the label argument receives the tab type.
     */
    public static Bundle newFragmentArgs(ActivityTripComputerView view, int label, float coef, int width, boolean landscape) {
        return view.buildFragmentArgs(label, coef, width, landscape);
    }

    /**
     * Waypoints are only created while recording; otherwise an error toast is shown.
     */
    private void createWaypointOrWarn() {
        if (aplicacion.settings.recording) {
            createWaypoint();
        } else {
            safeToast(R.string.error_creado_wpt, 3);
        }
    }

    public static void noop() {
    }

    public static String getTabName(TabItem tab) {
        return tab.label;
    }

    public static String[] newStringArray(int count) {
        return new String[count];
    }

    /**
     * Continue button of the recording dialog: logging mode 1, with a toast that reports success
     * or that GPS is not enabled.
     */
    private void onContinueTrack(DialogInterface dialog, int which) {
        if (startLogging(1, true)) {
            safeToast(R.string.gps_logging, 4);
        } else {
            safeToast(R.string.error_gps_no_enabled, 2);
        }
    }

    /**
     * New-segment button: logging mode 2, with the same two toasts as continuing.
     */
    private void onNewSegment(DialogInterface dialog, int which) {
        if (startLogging(2, true)) {
            safeToast(R.string.gps_logging, 4);
        } else {
            safeToast(R.string.error_gps_no_enabled, 2);
        }
    }

    /**
     * New-track button: mode 0, which creates and saves a fresh track first; no toast is shown
     * here.
     */
    private void onNewTrack(DialogInterface dialog, int which) {
        startLogging(0, true);
    }

    /**
     * Dialog arguments are ignored; only the runnable matters.
     */
    public static void runOnAgree(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    /**
     * Counterpart of resumeLocationUpdates, run from onStop. Tracking is stopped and a SERVICIO
     * message posted only when neither recording nor pre-existing GPS use needs it. The listener
     * is then unregistered, the tracker released if the app is started, and any wake lock dropped.
     */
    private void releaseLocationUpdates() {
        if (!aplicacion.settings.recording && !gpsStarted) {
            tripManager.stopRecording(0, null, false);
            Aplicacion.instance.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
        }
        aplicacion.eventBus.unregister(LocationEvent.TYPE, eventListener);
        if (aplicacion.isStarted()) {
            aplicacion.tracker.release();
        }

        releaseWakeLock();
    }

    /**
     * When GPS is not already active, tracking starts in mode 3. A result above zero is treated as
     * failure: a toast is shown and the activity finishes before the listener is registered. The
     * wake lock is taken only when keepScreenOn is set.
     */
    private void resumeLocationUpdates() {
        aplicacion.tracker.acquire();
        if (!aplicacion.settings.gpsActive) {
            gpsStarted = false;
            int s = tripManager.beginTracking(false, 3);
            if (s > 0) {
                aplicacion.showToastResourceOnMain(R.string.error_gps_no_enabled, 1, 3);
                finish();
                return;
            }
        } else {
            gpsStarted = true;
        }

        aplicacion.eventBus.register(LocationEvent.TYPE, eventListener);
        if (aplicacion.settings.keepScreenOn) acquireWakeLock();
        CompassTracker.getInstance().setMode(getSurfaceRotation());
    }

    /**
     * Mode 2 means recording is under way, so stopping needs confirmation. Mode 1 means a track
     * exists, so the user chooses continue, new segment or new track. Any other value shows
     * nothing.
     */
    private void showRecordingDialog(int l_tipo_ini_rec) {
        if (l_tipo_ini_rec == 2) {
            //grabando -> pedir confirmacion
            MessageDialogFragment b = MessageDialogFragment.newInstanceWithType(null, getString(R.string.stop_record), true, 3);
            ActivityTripComputerView view = this;
            b.setAcceptListener(() -> view.stopLogging());
            b.showDialog(getSupportFragmentManager(), "creator", true);
        } else if (l_tipo_ini_rec == 1) {
            //continuar, nuevo seg, nueva traza
            ActivityTripComputerView view = this;
            new DialogFactory.Builder(this)
                    .setMessageRes(R.string.continuar_tracklog)
                    .setConfirmButton(getString(R.string.continuar), (dialog, which) -> view.onContinueTrack(dialog, which))
                    .setNeutralButton(getString(R.string.nuevo_seg), (dialog, which) -> view.onNewSegment(dialog, which))
                    .setCancelButton(getString(R.string.nuevo_trk), (dialog, which) -> view.onNewTrack(dialog, which))
                    .create()
                    .show();
        }
    }

    private void loadSettings() {
        // Only active tabs are kept, and their list index is the pager position used by the
        // adapter, spinner and page callback.
        tabs = TabItem.getCurrentTabs().stream().filter(t -> t.active).collect(java.util.stream.Collectors.toList());
        SharedPreferences pp = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        setRotation(PreferenceUtils.getInt(pp, "app_autorotation2", 0));
        voiceEnabled = pp.getBoolean("vol_voice", false);

        // Any earlier lock is released first, so reloading settings never leaves two held; a new
        // one is taken only if GPS is active and keepScreenOn is set.
        releaseWakeLock();
        if (aplicacion.settings.gpsActive && aplicacion.settings.keepScreenOn) acquireWakeLock();

    }

    private void showBackgroundWarning(Runnable onAgree) {
        // onAgree runs only from the positive button; the negative button just closes the dialog,
        // so logging is not started.
        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this).setTheme(3).setMessage(getString(R.string.bgrd_warn, getString(R.string.app_name))).setPositiveButton(R.string.agree, (dialog1, which) -> runOnAgree(onAgree, dialog1, which)).setNegativeButton(R.string.no_agree, null).create();
        // Not cancelable by back or an outside touch, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static AppCompatSpinner getSpinner(ActivityTripComputerView view) {
        return view.spinner;
    }

    public static List<TabItem> getTabs(ActivityTripComputerView view) {
        return view.tabs;
    }

    public static ViewPager2 getPager(ActivityTripComputerView view) {
        return view.pager;
    }

    /**
     * Returns false whenever a permission step interrupts. With checkPermissions set and fine or
     * background location missing, the warning dialog is shown first; on agreement
     * startLoggingAfterPermission calls back here with the check off, so the dialog is not shown
     * twice. Request codes 18 and 22 match the cases in onRequestPermissionsResult.
     */
    public final boolean startLogging(int mode, boolean checkPermissions) {
        if (checkPermissions) {
            if (!hasLocationPermissions()) {
                ActivityTripComputerView view = this;
                showBackgroundWarning(() -> view.startLoggingAfterPermission(mode));
                return false;
            }
        }
        int sv = Build.VERSION.SDK_INT;
        if (sv >= 29) {
            if (!ActivityNav.checkPermission(this, false, "android.permission.ACCESS_BACKGROUND_LOCATION", R.string.perm_gps_bk, 18))
                return false;
        }
        if (sv >= 33) {
            if (!ActivityNav.checkPermission(this, false, "android.permission.POST_NOTIFICATIONS", R.string.permiss_notif, 22))
                return false;
        }

        // For a new track the track is created and saved asynchronously before tracking begins, so
        // beginTracking works on the new track.
        if (mode == 0) {// new track
            tripManager.createNewTrack();
            TrackDbOps.saveTrackWithThumbnailAsync(tripManager.getCurrentTrack(), null, false, false);
        }

        tripManager.beginTracking(false, mode);

        // Item 0 is the record button, since onCreateOptionsMenu adds it first; the icon follows
        // the recording flag after beginTracking.
        if (aplicacion.settings.recording)
            menu.getItem(0).setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, Aplicacion.instance.settings.iconColor));
        else menu.getItem(0).setIcon(R.drawable.rec_l);
        return true;
    }

    /**
     * Releasing first keeps at most one lock held by this activity; its level comes from settings
     * and its tag is this activity's toString.
     */
    public final void acquireWakeLock() {
        releaseWakeLock();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(aplicacion.settings.wakeLockLevel, this.toString());
        wl.acquire();
    }

    /**
     * When not recording: if the track has no point, or hasAnyPoint is true but both the point and
     * waypoint lists are empty, a new track starts straight away. Otherwise the
     * continue/segment/new-track dialog appears. When recording, the stop confirmation is shown.
     */
    public final void toggleRecording() {
        if (!aplicacion.settings.recording) {
            //si hay puntos o track
            if (tripManager.getCurrentTrack().hasAnyPoint()) {
                Track tmpTrack = tripManager.getCurrentTrack();
                //si puntos vacios (track fantasma)
                if (tmpTrack.getPoints().isEmpty() && tmpTrack.getWaypoints().isEmpty()) {
                    //inicia traza
                    startLogging(0, true);
                } else showRecordingDialog(1);
            } else startLogging(0, true);
        } else showRecordingDialog(2);
    }

    /**
     * Passed to every hosted fragment that implements the selection listener.
     */
    @Override
    public void clearPendingDrag() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CompSelector.SelectionListener) {
                ((CompSelector.SelectionListener) fragment).clearPendingDrag();
            }
        }
    }

    public final boolean hasLocationPermissions() {
        // Background location is required as well only on API 29 and above; below that, fine
        // location is enough.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public final void createWaypoint() {
        // Without a current fix no waypoint is made and the error toast is shown.
        Location loc = tripManager.getCurrentLocation();
        if (loc == null) {
            safeToast(R.string.error_creado_wpt, 3);
            return;
        }
        double altitud = loc.getAltitude();
        // Longitude is passed before latitude here; the name is the default waypoint text when
        // that setting is on, else empty.
        Waypoint wpt = new Waypoint(tripManager.getCurrentTrack(), 0, 0,
                loc.getLongitude(), loc.getLatitude(), (float) altitud, new Date(),
                1, aplicacion.settings.useDefaultWaypointText ? aplicacion.settings.defaultWaypointText : "", "");
        tripManager.saveWaypoint(wpt, true);
        safeToast(R.string.creado_wpt, 1);
    }

    public final void stopLogging() {
        // Stop mode 1 with the handler, so results come back as handler messages; the record icon
        // is reset at once.
        tripManager.stopRecording(1, handler, false);

        menu.getItem(0).setIcon(R.drawable.rec_l);

    }

    public final void onLocationUpdate(Location loc) {

        // Formatting is skipped when no one listens to any coordinate field. Index 0 of the result
        // fills latitude, 1 longitude and 2 the combined field.
        if (infoPanel.hasListeners(coordinatesField.field) || infoPanel.hasListeners(latitudeField.field) || infoPanel.hasListeners(longitudeField.field)) {
            String valores[] = CoordinateFormatter.formatLocation(loc, aplicacion.settings.coordFormat,
                    MapSource.getCurrentConfig(), null);
            coordinatesField.value = valores[2];
            latitudeField.value = valores[0];
            longitudeField.value = valores[1];
            infoPanel.publishAll(coordinatesField, latitudeField, longitudeField);
        }

        updateAltitude(loc);
    }

    /**
     * The label key carries the tab type in every call from the adapter, coef carries the computed
     * gauge scale, and coefRelojes is always 0.6.
     */
    public final Bundle buildFragmentArgs(int fragNum, float coef, int ancho, boolean apaisado) {
        Bundle args = new Bundle();
        args.putInt("label", fragNum);
        args.putFloat("coef", coef);
        args.putInt("ancho", ancho);
        args.putBoolean("botones", false);
        args.putBoolean("apaisado", apaisado);
        args.putFloat("coefRelojes", 0.6f);
        return args;
    }

    public final void startLoggingAfterPermission(int mode) {
        startLogging(mode, false);
    }

    public final void onEventReceived(LocationEvent evt) {
        // Events that arrive after destruction or while finishing are dropped.
        if (!destroyed && !isFinishing()) {
            onLocationUpdate(evt.location);
        }
    }

    public final void setTabIcon(TabLayout.Tab tab, int position) {
        tab.setIcon(tabs.get(position).iconRes);
    }

    public final void releaseWakeLock() {
        // The reference is cleared even when the lock was no longer held, so acquireWakeLock
        // always builds a new one.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        wl = null;
    }

    public final void updateAltitude(Location loc) {
        if (infoPanel.hasListeners(altitudeField.field)) {
            float raw_altitude = elevationProvider.getElevation(loc.getLatitude(), loc.getLongitude());
            // The elevation is scaled by altitudeFactor and truncated to an int, e.g. 1234.7 with
            // a factor of 3.28084 gives 4050.9, shown as "4050".
            altitudeField.value = String.valueOf((int) (aplicacion.settings.altitudeFactor * raw_altitude));
            altitudeField.label = aplicacion.settings.altitudeUnit;
            infoPanel.publish(altitudeField);
        }
    }

    @Override
    public void onSettingsChanged(GraphSettings gs) {
        // Only the first GraphFragment found gets the new settings; the cast relies on that
        // fragment implementing the chart settings listener.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof GraphFragment) {
                ((ChartLongPressMenu.ChartSettingsListener) f).onSettingsChanged(gs);
                break;
            }
        }
    }


    @Override
    public void manageHandlerMessage(Message msg) {
        // One message code finishes the recording through TrackExporter with a no-op callback and
        // request code 9988; the other shows a log-creation error. Both are ignored once the
        // activity is destroyed or finishing.
        switch (msg.what) {
            case 268431361 -> {
                if (!destroyed && !isFinishing()) {
                    TrackLogger l = TrackLogger.getInstance();
                    TrackExporter.finishRecording(this, l.getCurrentTrack(), ActivityTripComputerView::noop, 9988);
                }
            }
            case 268431362 -> {
                if (!destroyed && !isFinishing()) {
                    safeToast(R.string.error_no_log_create, 3);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 888 is the tab-manager request from menu item 545; recreating rebuilds the tab list and
        // pager from the changed tabs.
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            recreate();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clearing the saved state makes the fragment manager and pager start empty instead of
        // restoring pages for a tab list that may have changed.
        if (savedInstanceState != null) savedInstanceState.clear();

        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        // Nothing else is set up when the app has not started.
        if (finishIfAppNotStarted()) return;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_tc);
        loadSettings();

        tripManager = TrackLogger.getInstance();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBar();


        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_accent));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gray_r));
        tabLayout.setTabIconTintResource(R.color.selector_dark_m);
        pager = findViewById(R.id.viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter();
        pager.setAdapter(adapter);
        // One page on each side of the current one is kept alive.
        pager.setOffscreenPageLimit(1);
        SharedPreferences sp = ProfileUtils.getDefaultPrefs();
        // A saved index beyond the current tabs falls back to 0, e.g. a saved 5 with three active
        // tabs gives 0.
        int defaultTab = sp.getInt("__l2_m_sel", 0);
        if (defaultTab >= tabs.size()) defaultTab = 0;

        // show spinner
        if (this.getResources().getDisplayMetrics().heightPixels < this.getResources().getDisplayMetrics().widthPixels) {

            // Height below width is treated as landscape: the tab strip is hidden and a spinner in
            // the toolbar lists the tab names instead.
            tabLayout.setVisibility(View.GONE);
            //create spinner

            String[] tabNames = tabs.stream().map(ActivityTripComputerView::getTabName).toArray(ActivityTripComputerView::newStringArray);


            spinner = new AppCompatSpinner(getSupportActionBar().getThemedContext());
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, tabNames) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    // The padding unit is 5 dp, e.g. density 2 gives 10 px of padding and 20 px
                    // between the tinted icon and the text.
                    int iconWidth = (int) (5 * Aplicacion.instance.settings.density);
                    if (v instanceof TextView) {
                        ((TextView) v).setGravity(Gravity.CENTER_VERTICAL);
                        ((TextView) v).setCompoundDrawablePadding(iconWidth * 2);
                        v.setPadding(iconWidth, iconWidth, iconWidth, iconWidth);
                        ((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(IconUtil.tint(ActivityTripComputerView.getTabs(ActivityTripComputerView.this).get(position).iconRes, aplicacion.settings.secondaryIconColor), null, null, null);
                    }
                    return v;
                }
            };
            spinner.setAdapter(spinnerAdapter);
            toolbar.addView(spinner, 0);
            // The saved tab is selected before the listener is attached.
            spinner.setSelection(defaultTab);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Choosing an item moves the pager; onPageSelected then selects the same
                    // position in the spinner, and that repeat selection does not fire this
                    // listener again.
                    ActivityTripComputerView.getPager(ActivityTripComputerView.this).setCurrentItem(i, true);
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(aplicacion.settings.iconColor);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            ViewGroup.LayoutParams initialParams = spinner.getLayoutParams();
            // The spinner is fixed at 230 dp wide.
            initialParams.width = (int) (230 * aplicacion.settings.density);
            spinner.setLayoutParams(initialParams);
        } else {
            ActivityTripComputerView view = this;
            // In portrait the tab strip shows icons only, one per tab, through setTabIcon.
            new TabLayoutMediator(tabLayout, pager, true, true, (tab, position) -> view.setTabIcon(tab, position)).attach();
        }
        pager.setPageTransformer(new PageTransition(1));
        pager.setCurrentItem(defaultTab, false);

        // bloquea swipe en el mapa y en las graficas
        int type = tabs.get(defaultTab).type;
        // Swiping is off on pages of types 7, 1 and 9 (map, graph and track chart in the adapter)
        // so drags inside them do not change page.
        pager.setUserInputEnabled(type != 7 && type != 1 && type != 9);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                int type = getTabs(ActivityTripComputerView.this).get(position).type;
                getPager(ActivityTripComputerView.this).setUserInputEnabled(type != 7 && type != 1 && type != 9);
                // The page index is saved on every change, so the next launch opens this tab.
                ProfileUtils.getDefaultEditor().putInt("__l2_m_sel", position).apply();
                if (getSpinner(ActivityTripComputerView.this) != null)
                    getSpinner(ActivityTripComputerView.this).setSelection(position);
            }
        });

        // Fullscreen and force-not-fullscreen are mutually exclusive here: one flag is added and
        // the other cleared.
        if (aplicacion.settings.appNoStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so startLogging and stopLogging can swap the record icon later.
        this.menu = menu;
        // Item ids: 1 record, 3 new segment, 2 waypoint, 545 manage tabs in the overflow; these
        // ids are handled in onOptionsItemSelected.
        if (aplicacion.settings.recording)
            menu.add(0, 1, 10, null).setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, Aplicacion.instance.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else
            menu.add(0, 1, 10, null).setIcon(R.drawable.rec_l).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 10, null).setIcon(IconUtil.tint(R.drawable.botones_new_seg, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 10, null).setIcon(IconUtil.tint(R.drawable.botones_bar_wpt, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 545, 100000, getString(R.string.manage_tabs)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With voice enabled, volume keys start voice recognition and the event is consumed;
        // without it, false is returned without calling super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (voiceEnabled) VoiceControl.startVoiceRecognition(this, false);
            else return false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1 -> {
                toggleRecording();
                return true;
            }
            case 2 -> {
                createWaypointOrWarn();
                return true;
            }
            case 3 -> {
                // A new segment is only made while recording; otherwise a toast says logging is
                // off.
                if (aplicacion.settings.recording) {
                    tripManager.stopTracking(true, true);
                    safeToast(R.string.new_segment_created, 1);
                } else
                    safeToast(R.string.no_logging, 3);
            }
            // Its result comes back to onActivityResult under code 888.
            case 545 -> startActivityForResult(new Intent(this, ActivityTabManager.class), 888);
            case android.R.id.home -> finish();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        aplicacion.setInBackground(false);
        checkLock();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Voice permission results go straight to VoiceControl and do not touch permissionDepth.
        if (requestCode == 8788) {
            VoiceControl.onPermissionResult(this, requestCode, grantResults);
            return;
        }
        // Raised before the denial handling and lowered after it.
        permissionDepth++;
        switch (requestCode) {
            case 14 -> {
                // An empty result array counts as a denial, as does a first result that is not
                // granted.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityNav.onPermissionDenied(this, "android.permission.ACCESS_FINE_LOCATION", 14, false, null, permissionDepth > 7);
                }
            }
            case 18 -> {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityNav.onPermissionDenied(this, "android.permission.ACCESS_BACKGROUND_LOCATION", 18, false, getString(R.string.gpsbk_add), permissionDepth > 7);

                }
            }
            case 22 -> {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityNav.onPermissionDenied(this, "android.permission.POST_NOTIFICATIONS", 22, false, getString(R.string.post_add), permissionDepth > 7);

                }
            }
        }
        permissionDepth--;

    }

    @Override
    public void onResume() {
        super.onResume();
        aplicacion.setInBackground(true);

        AppVisibility.update();

    }

    @Override
    public void onStart() {
        // Location listening spans onStart to onStop, matching releaseLocationUpdates.
        super.onStart();
        resumeLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseLocationUpdates();
    }

    /**
     * Every hosted fragment that implements the selection listener gets the chosen field.
     */
    @Override
    public void onComponentSelected(InfoPanel.DashboardField field) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CompSelector.SelectionListener) {
                ((CompSelector.SelectionListener) fragment).onComponentSelected(field);
            }
        }
    }


    /**
     * Builds one fragment per active tab; the page count follows the tabs list, so the adapter
     * changes only when the activity is recreated.
     */
    public class TabPagerAdapter extends FragmentStateAdapter {


        public TabPagerAdapter() {
            super(ActivityTripComputerView.this);
        }

        @Override
        public Fragment createFragment(int position) {

            float coef = aplicacion.settings.density;
            // In landscape the width is halved before scaling, e.g. 2340 px at density 3 gives
            // 1170 / 960 ≈ 1.22, while 1080 px portrait gives 1080 / 960 = 1.125.
            int ancho = ActivityTripComputerView.this.getResources().getDisplayMetrics().widthPixels;
            boolean apaisado = ActivityTripComputerView.this.getResources().getDisplayMetrics().widthPixels > ActivityTripComputerView.this.getResources().getDisplayMetrics().heightPixels;
            if (apaisado) ancho /= 2;
            float coefRelojes = (float) ancho / (coef * 320f);

            Fragment toret = null;
            TabItem tab = ActivityTripComputerView.getTabs(ActivityTripComputerView.this).get(position);
            // The tab type goes in as the label and the computed scale as coef.
            Bundle args = ActivityTripComputerView.newFragmentArgs(ActivityTripComputerView.this, tab.type, coefRelojes, ancho, apaisado);
            switch (tab.type) {
                // Types 0 and 5 both use InfoPanelFragment; they differ only by the label
                // argument.
                case 0 -> toret = new InfoPanelFragment();
                case 1 -> toret = new GraphFragment();
                case 2 -> toret = new CompassFragment();
                case 3 -> toret = new CompassVarioFragment();
                case 4 -> toret = new WaypointListFragment();
                case 5 -> toret = new InfoPanelFragment();
                case 6 -> toret = new SkyViewFragment();
                case 7 -> toret = new MapViewFragment();
                case 8 -> toret = new TurnNavigationFragment();
                case 9 -> toret = new TrackChartFragment();
                // A tab type outside 0–9 throws instead of returning a null fragment.
                default -> throw new IllegalStateException("Unexpected value: " + position);
            }
            toret.setArguments(args);
            return toret;
        }

        @Override
        public int getItemCount() {
            return ActivityTripComputerView.getTabs(ActivityTripComputerView.this).size();
        }
    }


}
