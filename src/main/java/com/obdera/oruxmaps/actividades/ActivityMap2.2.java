package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import unnamed.ActivityMapMenuHelper;
import unnamed.AnimationScheduler;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.CancelCallback;
import unnamed.CancelableTask;
import unnamed.ChartLongPressMenu;
import unnamed.CompSelector;
import unnamed.CompassTracker;
import unnamed.CoordinateInputDialog;
import unnamed.DashboardManager;
import unnamed.DialogCloseHandler;
import unnamed.DialogWrapper2;
import unnamed.Dismissable;
import unnamed.DrawerMenu;
import unnamed.GpxWriter;
import unnamed.LightSensorMonitor;
import unnamed.MapSource;
import unnamed.MenuHelper;
import unnamed.OnlineMapSource;
import unnamed.ProfileChangedEvent;
import unnamed.ProfileUtils2;
import unnamed.ResultListener;
import unnamed.RouteTracker;
import unnamed.SensorSubscriber;
import unnamed.ShowcaseViews;
import unnamed.StatsDrawerPanel;
import unnamed.StatusItemView;
import unnamed.Track;
import unnamed.TrackingMenuHelper;
import unnamed.Waypoint;
import unnamed.WaypointSelection;

public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener,
        ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener,
        CoordinateInputDialog.OnCoordinatesSetListener, UiThreadRunner, MapTouchHandler.MapTouchCallbacks,
        BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener, View.OnDragListener,
        WaypointSelection.OnWaypointSelectedListener {
    /**
     * Static, so it lasts for the process and is shared by every instance of this activity.
     */
    public static boolean firstTimeHint = true;
    public boolean measuring;
    public boolean newDashboard;
    public CursorGpsPintable gpsCursor;
    public boolean routeHasWaypoints;
    public boolean routingRefresh;
    public int dashboardAvailableWidth;
    public int dashboardMaxHeight;
    public boolean gfAttended;
    public Toolbar toolbar;
    public DrawerMenu drawerHelper;
    public int currentPage;
    public boolean autoscroll;
    public MapController mapController;
    public DashboardManager dashboardLayout;
    public StatsDrawerPanel drawerHelper2;
    public View leftDrawer;
    public long lastAlarmTime;
    public LinearLayout bottomBar;
    public boolean immersive;
    public long lastTimestamp;
    public Dismissable pendingDialog;
    public int dashboardSize;
    public ImageView gpsButton;
    public boolean backPressedOnce;
    public int autoScrollMs;
    public ShortcutManager actionHelper;
    public boolean dashboardDash2;
    public ViewGroup overlayContainer;
    public Waypoint currentWaypoint;
    public LinearLayout dashboardLayout2;
    public int gpsStatus;
    public double latitude;
    public int leftPadding;
    public RouteTracker routeManager2;
    public View contentView;
    public long endTime;
    public FloatingActionButton fab;
    public ViewGroup dashboardSupLayout;
    public Handler uiHandler;
    public Dialog dialog2;
    public boolean autoRotate;
    public PopupWindow popupWindow;
    public boolean canRoute;
    public boolean auto;
    public final SensorSubscriber mapState = new SensorSubscriber();
    /**
     * Holds the feature mask of the last built dashboard. The initial -1 lets the first refresh
     * build.
     */
    public long lastDashboardTime = -1L;
    public ArrayList dashboardItems = new ArrayList<>();
    public final List intCallbacks = new ArrayList<>();
    public final LightSensorMonitor.LevelCallback positionListener;
    public final ResultListener resultListener;
    public final View.OnClickListener clickListener;

    public interface IntCallback {
        void onResult(int layoutMode);
    }

    /**
     * Does nothing, not even the superclass call, until backPressedOnce is set. The menu is
     * updated only when it already has items.
     */
    private void prepareMenu(Menu menu) {
        if (!this.backPressedOnce) {
            return;
        }
        if (menu.size() > 0) {
            if (Aplicacion.instance.settings.gpsMenuEnabled) {
                MenuHelper.updateGpsMenu(menu, this.mapController);
            } else if (Aplicacion.instance.settings.trackingMenuEnabled) {
                TrackingMenuHelper.updateMenu(menu, this.mapController);
                // The static flag keeps this to one check per process, and the stored "ft_ex_lit"
                // value keeps it to one showing across runs.
                if (firstTimeHint && ProfileUtils2.getDefaultPrefs().getBoolean("ft_ex_lit", true)) {
                    firstTimeHint = false;
                    ProfileUtils2.getDefaultEditor().putBoolean("ft_ex_lit", false).apply();
                    aplicacion.postToMainThread(() -> scrollAndRefresh());
                }
            } else {
                ActivityMapMenuHelper.updateMapMenu(menu, this);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Jumps without the page-change animation.
     */
    public static void setPageWithoutAnimation(ViewPager2 pager, int position) {
        pager.setCurrentItem(position, false);
    }

    /**
     * The wake lock is taken only when the cursor is drawn and keep-awake is on. Map state and the
     * stats panel resume only after initialisation.
     */
    private void onStartActions() {
        if (aplicacion.settings.drawCursor) {
            this.gpsCursor.setDrawing(true);
            if (aplicacion.settings.keepAwake) {
                acquireWakeLock();
            }
        }
        if (this.backPressedOnce) {
            refreshMapState();
            if (this.drawerHelper2 != null) {
                this.drawerHelper2.onResume();
            }
        }
        // one week
        if (BuildFlags.expiringBuild && System.currentTimeMillis() - this.lastAlarmTime > 604800000L) {
            openGamePlay();
        }
        AnimationScheduler.getInstance().restartIntervals();
        if (this.mapController != null) {
            this.mapController.refreshAll();
        }
        CompassTracker.getInstance().setMode(getSurfaceRotation());
        if (aplicacion.settings.lightSensorEnabled) {
            LightSensorMonitor.getInstance().start(this.positionListener);
        }
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * A negative id marks a waypoint that has not been stored.
     */
    public static boolean isStoredWaypoint(Waypoint waypoint) {
        return waypoint.id >= 0L;
    }

    /**
     * This and the adapters below take the dialog arguments only to match listener signatures, and
     * ignore them.
     */
    public static void runCancelCallback(CancelCallback callback, DialogInterface dialog) {
        callback.onCancel();
    }

    public static void runOnClick(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    public static void ignoreError(Throwable error) {}

    public static void noOp() {}

    public static void runCloseHandler(DialogCloseHandler handler, DialogInterface dialog) {
        handler.onClose();
    }

    public static void runDismissCallback(CancelCallback callback, DialogInterface dialog) {
        callback.onCancel();
    }

    /**
     * Rebuilds only when the feature mask differs from the last built one or when purge is set,
     * and only once a positive width is known. While not paused, the item sensors are unregistered
     * before the rebuild and registered again on the new item list afterwards.
     */
    private void refreshDashboard(boolean purge) {
        if (purge || !this.paused) {
            if (!this.paused) {
                this.mapState.unregisterSensors(this.dashboardItems);
            }
            long flag = DashboardManager.buildFeatureMask();
            if (!(flag == this.lastDashboardTime && !purge) && this.dashboardAvailableWidth > 0) {
                ArrayList<View> arrayList = new ArrayList<>();
                DashboardManager.updateItems(this.dashboardItems);
                DashboardManager dashboardManager = this.dashboardLayout;
                // The space left for items, for example 1080 - 40 - 60 = 980 px.
                int width = this.dashboardAvailableWidth - this.leftPadding - this.gpsStatus;
                DashboardManager.LayoutMode layoutMode = this.newDashboard ? DashboardManager.LayoutMode.NUEVO : DashboardManager.LayoutMode.ANTIGUO;
                this.dashboardItems = dashboardManager.createDashboardViews(this, arrayList, width, flag, layoutMode, view -> onDashboardViewClick(view));
                this.dashboardLayout.addFixedViews(this, this.dashboardItems, this.dashboardSupLayout, this.dashboardAvailableWidth - this.leftPadding - this.gpsStatus, flag, this.newDashboard ? DashboardManager.LayoutMode.NUEVO : DashboardManager.LayoutMode.ANTIGUO);
                this.dashboardLayout2.removeAllViews();
                int nViews = arrayList.size();
                // Views are added in reverse order of creation, so the last created view becomes
                // the first child.
                for (int i = nViews - 1; i >= 0; i--) {
                    this.dashboardLayout2.addView(arrayList.get(i));
                }
                float height = this.newDashboard ? getResources().getDimension(R.dimen.dash_new_alto) : getResources().getDimension(R.dimen.dash_alto);
                // The total height is item count times row height, for example 6 x 48 = 288 px.
                int dashboardHeight2 = (int) (((float) nViews) * height);
                View view = this.contentView;
                int i2 = this.dashboardMaxHeight;
                // -2 is WRAP_CONTENT. The height is capped at half of dashboardMaxHeight: with a
                // maximum of 400, a 288 px dashboard is set to 200.
                view.setLayoutParams(new LinearLayout.LayoutParams(-2, dashboardHeight2 > i2 / 2 ? i2 / 2 : -2));
                clearDashboardItems();
                // Records the mask just built, so the next call with the same mask and no purge
                // skips the rebuild.
                this.lastDashboardTime = flag;
            }
            if (!this.paused) {
                this.mapState.registerSensors(this.dashboardItems);
            }
            if (this.mapController != null) {
                this.mapController.onPositionChanged();
            }
            if (this.immersive) {
                Iterator it = this.dashboardItems.iterator();
                while (it.hasNext()) {
                    bindViewClicks(((StatusItemView) it.next()).createView());
                }
            }
        }
    }

    /**
     * The file is named by the current time in milliseconds. savedState is updated only when the
     * write reports success, so a failed export leaves it as it was.
     */
    public static void exportTrackToGpx(Track track) {
        if (GpxWriter.write(new File(Aplicacion.instance.getExportDir(), System.currentTimeMillis() + ".gpx").getAbsolutePath(), track, false, false)) {
            track.savedState = track.snapshotState();
        }
    }

    /**
     * Steps are shown in the order they are added. Optional drawer entries are added only when
     * they exist and are visible, and the top bar is shown first so toolbar targets can be found.
     */
    private void showTutorial() {
        setDashboardMode(13);
        showTopBar();
        this.uiHandler.removeMessages(12);
        this.uiHandler.removeMessages(11);
        this.uiHandler.removeMessages(1);
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        sequence.setConfig(ShowcaseViews.createDefaultConfig(this));
        String mainText = getString(R.string.exit2);
        String subText = getString(R.string.next);
        if (aplicacion.settings.trackingMenuEnabled || aplicacion.settings.gpsMenuEnabled) {
            sequence.addSequenceItem(drawerHelper.findNavigationButton(toolbar), getString(R.string.h_navd), subText, mainText);
            if (!aplicacion.settings.gpsButtonEnabled) {
                sequence.addSequenceItem(findViewById(R.id.nav_start_gps2), getString(R.string.h_gps), subText, mainText);
            }
            sequence.addSequenceItem(findViewById(R.id.nav_start_rec2), getString(R.string.h_rec), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.nav_new_wpt), getString(R.string.h_wpts2), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.nav_new_photo), getString(R.string.h_photo), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_more), getString(R.string.h_navd2), subText, mainText);
        } else {
            sequence.addSequenceItem(findViewById(R.id.action_tracks), getString(R.string.h_tracks), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_wpts), getString(R.string.h_wpts), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_routes), getString(R.string.h_routes), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_maps), getString(R.string.h_maps), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_more), getString(R.string.h_more), subText, mainText);
            sequence.addSequenceItem(ShowcaseViews.showForView(this, this.gpsButton, getString(R.string.h_botones)));
            sequence.addSequenceItem(drawerHelper.findNavigationButton(toolbar), getString(R.string.h_nav_drawer), subText, mainText);
        }
        if (canRoute) {
            sequence.addSequenceItem(fab, getString(R.string.fab_help), subText, mainText);
        }
        sequence.addSequenceItem(ShowcaseViews.showForView(this, contentView, getString(R.string.h_dashboard)));
        MaterialShowcaseView e = sequence.getLastItem();
        boolean navigationMode = aplicacion.settings.trackingMenuEnabled || aplicacion.settings.gpsMenuEnabled;
        if (!navigationMode) {
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_edit), getString(R.string.h_edit_drawer), subText, mainText);
        }
        View mails = leftDrawer.findViewById(R.id.nav_mails);
        if (mails != null && mails.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(mails, getString(R.string.h_mails), subText, mainText);
        }
        sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_conf), getString(R.string.textos_botones19), subText, mainText);
        View user = leftDrawer.findViewById(R.id.nav_user);
        if (user != null && user.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(user, getString(R.string.manage_account), subText, mainText);
        }
        if (aplicacion.settings.trackingMenuEnabled) {
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_traks), getString(R.string.h_your_routes)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_wpts), getString(R.string.h_your_wpts)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.button_radar), getString(R.string.tc_view)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_weather), getString(R.string.h_weather)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.button_search), getString(R.string.h_geocoding)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_tresde_new), getString(R.string.h_mapbox)));
        } else if (aplicacion.settings.gpsMenuEnabled) {
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.button_radar), getString(R.string.textos_botones21), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_weather), getString(R.string.h_weather), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.button_mapas_curr), getString(R.string.textos_botones13), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_search_route), getString(R.string.textos_botones47), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_map_share), getString(R.string.textos_botones29), subText, mainText);
            if (drawerHelper.getContentView() instanceof RecyclerView) {
                sequence.addSequenceItem(ShowcaseViews.showForRecyclerView(getString(R.string.h_dr_action), this, (RecyclerView) drawerHelper.getContentView()));
            }
        } else {
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.button_radar), getString(R.string.textos_botones21), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_start_gps3), getString(R.string.h_gps), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_start_rec3), getString(R.string.h_rec), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_new_wpt), getString(R.string.textos_botones6), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_new_photo), getString(R.string.textos_botones33), subText, mainText);
            if (drawerHelper.getContentView() instanceof ListView) {
                sequence.addSequenceItem(ShowcaseViews.showForListView(getString(R.string.h_dr_action), this, (ListView) drawerHelper.getContentView()));
            }
        }
        sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this, bottomBar, getString(R.string.h_website)));
        // e is taken from the sequence before the drawer steps below are added, and is passed to
        // every change callback.
        sequence.setOnItemShownListener((shownView, index) -> onShowcaseChanged(e, shownView, index));
        sequence.setOnCompleteListener(() -> onTutorialFinished());
        sequence.start();
    }

    /**
     * The reference is cleared even when there was nothing to dismiss.
     */
    private void releaseDialogHelper() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        pendingDialog = null;
    }

    /**
     * True only for an online source with at least one layer.
     */
    public static boolean isRouteTrack(MapSource ms) {
        return ((ms instanceof OnlineMapSource) && ((OnlineMapSource) ms).getLayers().size() > 0);
    }

    /**
     * Unchecked cast. Callers must first check with isRouteTrack, or a ClassCastException is
     * thrown for other sources.
     */
    public static OnlineMapSource asRouteTrack(MapSource ms) {
        return ((OnlineMapSource) ms);
    }

    /**
     * Exceptions from dismiss are ignored, and both references are cleared whether or not anything
     * was showing.
     */
    private void dismissDialogs() {
        if (dialog2 != null && dialog2.isShowing()) {
            try {
                dialog2.dismiss();
            } catch (Exception ignored) {
            }
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            try {
                popupWindow.dismiss();
            } catch (Exception ignored) {
            }
        }
        popupWindow = null;
        dialog2 = null;
    }

    public static OnlineMapSource[] newOnlineMapSourceArray(int size) {
        return new OnlineMapSource[size];
    }

    public static String[] newStringArray(int size) {
        return new String[size];
    }

    private void clearDashboardItems() {
        for (StatusItemView item : (ArrayList<StatusItemView>) dashboardItems) {
            item.setItem(null);
        }
    }

    /**
     * Registering the same callback twice has no effect. Equality is by equals.
     */
    public void addIntCallback(IntCallback intCallback) {
        if (!intCallbacks.contains(intCallback)) {
            intCallbacks.add(intCallback);
        }
    }

    /**
     * Flips the flag and saves it under "dpl_lps" in the current profile before refreshing.
     */
    public final void toggleTouchDisabled() {
        autoRotate = !autoRotate;
        ProfileUtils2.getProfilePrefs(aplicacion.settings.currentProfile).edit().putBoolean("dpl_lps", autoRotate).apply();
        safeToast(autoRotate ? R.string.touch_disabled : R.string.touch_enabled, 4);
        refreshAll();
    }

    public final void onResumeTasks() {
        onRefreshTasks();
    }

    /**
     * All modes are stopped before the geocache target is set, and the switch to navigation comes
     * last.
     */
    public final void switchToNavMode(Waypoint wpt) {
        applyModeAction(MapAction.STOP_ALL_MODES);
        routeManager2.startGeocaching(wpt);
        if (!aplicacion.settings.drawCursor) {
            resetNavigation();
        }
        applyModeAction(MapAction.SWITCH_GEO_NAV_CURRENT);
    }

    public final void onProfileChanged(ProfileChangedEvent event) {
        Aplicacion.instance.runOnMainThread(() -> onPostTask());
    }

    /**
     * A "--" choice is stored as "*". Nothing is stored and no reprocessing runs when no map is
     * loaded.
     */
    public final void saveChoiceSetting(String[] values, String GUIconfkey, DialogInterface dialog, int which) {
        if (mapController.getCurrentMap() != null) {
            String value = values[which];
            value = "--".equals(value) ? "*" : value;
            ProfileUtils2.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString(GUIconfkey, value).apply();
            processLongTask();
        }
    }

    /**
     * The checkbox state is read when OK is pressed, not when the dialog opens. When DEM is off,
     * the coverage page opens instead.
     */
    public final void showDemPanoramaDialog() {
        if (aplicacion.settings.demEnabled) {
            final Location loc = mapController.getLastLocation();
            View view = View.inflate(this, R.layout.one_use, null);
            ((TextView) view.findViewById(R.id.tv)).setText(R.string.sp_dem2);
            final CheckBox cb = view.findViewById(R.id.cb);
            cb.setText(R.string.overwrite);
            DialogWrapper2.Builder builder = new DialogWrapper2.Builder(ActivityMap2.this).setCustomView(view).setConfirmButtonRes(R.string.ok, (dialog, which) -> confirmDemOverwrite(loc, cb, dialog, which)).setCancelButtonRes(R.string.cancel, null);
            builder.create().show();
        } else {
            Intent intent = new Intent(this, ActivityMapsforgeDown.class);
            intent.putExtra("url", "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm");
            startActivity(intent);
        }
    }

    public final void processLongTask() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The worker task holds only a weak reference, so a pending long task does not keep this
        // activity alive.
        WeakReference<ActivityMap2> reference = new WeakReference<>(this);
        aplicacion.getWorkerPool().submit(StartupTasks.wrapInActivity(this,
                () -> onLongTaskDone(reference)));
    }

    /**
     * If the application has not finished starting, the wait runs off the UI thread. The map is
     * initialised later only if the task was not cancelled and the activity is neither destroyed
     * nor finishing, since either can happen during the wait.
     */
    public final void startWaitingTask() {
        if (!aplicacion.isStarted()) {
            CancelableTask cancelableTask = new CancelableTask() {
                private void onFinished() {
                    dismissBusy();
                    if (!destroyed && !cancelled) {
                        if (!isFinishing()) {
                            setGpsFlag(ActivityMap2.this, true);
                            initMap();
                        }
                    }
                }

                @Override
                public synchronized void run() {
                    aplicacion.awaitPendingInit();
                    if (!cancelled) {
                        runOnUiThread(() -> onFinished());
                    }
                }
            };
            showInfoDialog(dialog -> closeAfterDialog(cancelableTask, dialog));
            cancelableTask.start();
            return;
        }
        // On this immediate path the flag is set before initMap, which lets prepareMenu and
        // onStartActions do their work.
        backPressedOnce = true;
        initMap();
    }
}
