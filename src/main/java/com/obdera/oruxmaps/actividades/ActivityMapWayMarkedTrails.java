/*
 * Shows a two-layer online map, a topographic base with a waymarked-trail overlay for one activity
 * type. The user can search routes by text, by the visible map area, or by tapping a point, and
 * results are listed in a bottom sheet. Choosing a route downloads its track, draws it in an
 * overlay, and allows exporting, saving, editing, charting or opening it in the main map. Search
 * results reach onRoutesFound or onSearchResult, which replace foundRoutes and refresh
 * TrailAdapter; row menus go through showTrailOptions and handleTrailAction. The shared fields
 * currentTrack, selectedTrail and foundRoutes tie these paths together, and mapType selects tiles
 * and the activity type for every search.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import unnamed.ShowcaseViews;
import unnamed.DistanceCalc;
import unnamed.GeoPoint;
import unnamed.ChartUtils;
import unnamed.RouteList;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.MapGeometry;
import unnamed.DialogWrapper;
import unnamed.EntryDataSet;
import unnamed.GpsTracker;
import unnamed.MapSourceFactory;
import unnamed.RouteOverlay;
import unnamed.WaypointInfoBinder;
import unnamed.FormatUtils;
import unnamed.TrackStatsPanel;
import unnamed.HttpHeader;
import unnamed.Waypoint;
import unnamed.ListUtils3;
import unnamed.TileUrls;
import unnamed.EventType;
import unnamed.CancelableTask;
import unnamed.MapSource;
import unnamed.GpxParser;
import unnamed.SafFileHelper;
import unnamed.WaymarkSymbol;
import unnamed.ZoomController;
import unnamed.MultiTrack;
import unnamed.ProfileUtils;
import unnamed.OnlineMapSource;
import unnamed.ActionPopup;
import unnamed.DialogFactory;
import unnamed.TrackDbOps;
import unnamed.WaymarkedTrailsApi;
import unnamed.KeyboardUtils;
import unnamed.AlertDialogWrapper;
import unnamed.LoadTask;
import unnamed.SvgRequestOptions;
import unnamed.TelLinkMovementMethod;

/**
 * Map screen built on ActivityAbstractMap: it supplies the layout, the layered map source and the
 * controller setup, and reacts to touch, menu, search and result callbacks.
 */
public class ActivityMapWayMarkedTrails extends ActivityAbstractMap {
    /**
     * Index order must match modeNames and getModeIndex, because onMapTypeSelected turns a dialog
     * position straight into an entry of this array.
     */
    public static final String[] trailTypes = {"hiking", "cycling", "mtb", "slopes"};
    /**
     * One of trailTypes, loaded from the profile preference "wmt_map" (default "hiking"). Searches
     * upper-case it with Locale.ROOT and pass it to ActivityType.valueOf, which needs an exact
     * constant name. getCurrentMap also puts it into the overlay tile path.
     */
    public String mapType;
    /**
     * Mirrors the default preference "ssc_wmt"; it stays true until showHintOnce has actually run
     * the tutorial.
     */
    public boolean showHint;
    /**
     * Route whose track is drawn. Every comparison uses getOrder rather than object identity. It
     * is set together with currentTrack when a download succeeds and cleared by the delete action.
     */
    public WaymarkSymbol selectedTrail;
    /**
     * Track drawn in trackOverlay. getSourcePath on it feeds export, open-in-map and editing, so
     * those actions need a loaded track.
     */
    public Track currentTrack;
    public RouteOverlay trackOverlay;
    public RecyclerView resultsList;
    /**
     * Null until the first search returns; TrailAdapter then reports zero rows.
     */
    public RouteList foundRoutes;
    public BottomSheetBehavior sheetBehavior;
    /**
     * Display labels for the map-type dialog, rebuilt in onCreate from string resources, with the
     * same order as trailTypes.
     */
    public static String[] modeNames;
    /**
     * Kept as a field so that onPause unsubscribes the very object that onResume subscribed.
     */
    public final ResultListener resultCallback = this::onMapEvent;

    public ActivityMapWayMarkedTrails() {
    }

    /**
     * Cancel handler for the search progress dialog. The dialog argument is ignored, and the
     * task's result handler checks its cancelled flag before touching the UI.
     */
    public static void cancelSearch(CancelableTask task, DialogInterface dialog) {
        task.cancel();
    }

    /**
     * Cancel handler for the download progress dialog, used in the same way as cancelSearch.
     */
    public static void cancelDownload(CancelableTask task, DialogInterface dialog) {
        task.cancel();
    }

    @Override
    public int getLayoutId() {
        return R.layout.waymarkedtrails_map;
    }

    /**
     * Five-step showcase: the open-map button is highlighted twice (a helper item, then a plain
     * step), followed by the text-search and area-search menu items and the bottom sheet. The menu
     * item views are looked up by id, so the automatic run is posted 500 ms after the menu is
     * inflated.
     */
    private void showHelpTutorial() {
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(ShowcaseViews.createDefaultConfig(this));
        String exitText = getString(R.string.exit2);
        String nextText = getString(R.string.next);
        View openMapButton = findViewById(R.id.bt_open_map);
        sequence.addSequenceItem(ShowcaseViews.showForView(this, openMapButton, getString(R.string.h_wmt1)));
        sequence.addSequenceItem(openMapButton, getString(R.string.h_wmt_map), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.menu_search), getString(R.string.h_wmt_search_text), nextText, exitText);
        sequence.addSequenceItem(findViewById(R.id.menu_bbox), getString(R.string.h_wmt_search_bbox), nextText, exitText);
        sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this, findViewById(R.id.bs), getString(R.string.h_wmt3)));
        sequence.start();
    }

    /**
     * Starts the sheet collapsed, hides the keyboard each time it collapses again, and attaches
     * the results list with its adapter and touch handling.
     */
    private void setupBottomSheet(View sheet) {
        (sheetBehavior = BottomSheetBehavior.from(sheet)).setState(BottomSheetBehavior.STATE_COLLAPSED);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    KeyboardUtils.hideKeyboard(ActivityMapWayMarkedTrails.this, getWindow().getDecorView().getWindowToken());
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {}
        });
        resultsList = (RecyclerView) sheet.findViewById(R.id.rv);
        TrailAdapter adapter = new TrailAdapter();
        resultsList.setAdapter(adapter);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setNestedScrollingEnabled(true);
        // swipe left or right only refreshes the row, dragging is disabled
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, 12) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Rebinding the swiped position puts the row back in place, so a swipe never
                // removes a route from foundRoutes.
                int position = viewHolder.getBindingAdapterPosition();
                resultsList.getAdapter().notifyItemChanged(position);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    RecyclerView.ViewHolder target) {
                return false;
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(resultsList);
    }

    /**
     * MAP_REFRESH event handler; it only redraws while the activity is not finishing.
     */
    private void onMapEvent(EventType event) {
        if (!isFinishing()) {
            mapController.redraw();
        }
    }

    /**
     * Main-thread half of the reload after editing. currentTrack is null here only if it was
     * already null or the file parsed to no tracks; then an error toast is shown and the screen
     * closes. Otherwise the overlay is reset in the same clear, set, load order used after a
     * download.
     */
    public final void onTrackLoaded() {
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
            if (currentTrack == null) {
                safeToast(R.string.error);
                finish();
            } else {
                currentTrack.addExtremeWaypoints();
                currentTrack.status = 0;
                trackOverlay.clearTrackList();
                trackOverlay.setTracks(currentTrack, null);
                trackOverlay.loadItems(null, -1);
            }
        }
    }

    /**
     * Runs on a worker thread: it parses synchronously, then hands the result to the UI thread.
     */
    public final void loadTrackInBackground() {
        loadTrackFile();
        runOnUiThread(this::onTrackLoaded);
    }


    @Override
    public void refreshMapView() {
        // Posts resetMapView so the map angle returns to 0 on the main thread.
        aplicacion.postToMainThread(this::resetMapView);
    }

    /**
     * Positions follow the item order in showExportOptions: 0 is "as file" (background copy); any
     * other position saves the track to the user's tracks.
     */
    public final void onExportChoice(DialogInterface dialog, int which) {
        if (which == 0) {
            exportTrackAsync();
        } else {
            saveTrack();
        }
    }

    /**
     * Worker-thread copy of the track's source file into settings.exportDir. The name is built
     * from the selected route's order, so order 1234 gives WayMarkedTrails_1234.gpx. The toast is
     * requested after the copy call returns.
     */
    public final void exportTrackToGpx() {
        File outputFile = new File(aplicacion.settings.exportDir, "WayMarkedTrails_" + selectedTrail.getOrder() + ".gpx");
        SafFileHelper.copyFile(this, new File(currentTrack.getSourcePath()), outputFile, null, 0L);
        safeToast(R.string.track_saved_file, 4);
    }

    /**
     * Opens the track file in ActivityMap2 as a track, not as an overlay, by starting it from the
     * application instance with a file URI of the track's source path.
     */
    public final void openTrackInMap() {
        Intent intent = new Intent(Aplicacion.instance, ActivityMap2.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.fromFile(new File(currentTrack.getSourcePath())));
        intent.putExtra("overlay", false);
        intent.putExtra("istrack", true);
        intent.addFlags(268435456);
        Aplicacion.instance.startActivity(intent);
    }

    /**
     * Centers on the first point, then zooms to the bounds when both min/max pairs are strictly
     * increasing. A single-point track has equal minima and maxima, so only the centering happens.
     * A track with no first point leaves the map unchanged.
     */
    public final void centerOnTrack() {
        if (mapController.hasMap()) {
            GeoPoint centerPoint = currentTrack.getFirstPoint();
            if (centerPoint != null) {
                mapController.centerAt(centerPoint.latitude, centerPoint.longitude);
            }
            if (centerPoint != null) {
                double[] bounds = currentTrack.computeBounds(false);
                if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
                    mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], true);
                }
            }
        }
    }

    /**
     * Builds a scrollable dialog with one row per tapped waypoint. A tap on any row dismisses the
     * dialog and passes the clicked view's id to onSheetItemClick.
     */
    public final void showPointsDialog(List<Waypoint> points) {
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        scrollView.addView(layout);
        DialogFactory dialog = new DialogFactory.Builder(this)
                .setCustomView(scrollView)
                .setCancelable(true)
                .setConfirmButtonRes(R.string.ok, null)
                .create();
        Iterator<Waypoint> it = points.iterator();
        while (it.hasNext()) {
            layout.addView(WaypointInfoBinder.createWaypointView(this, it.next(), 44, "", Double.NaN, v -> onSheetItemClick(dialog, v)));
        }
        dialog.show();
    }

    /**
     * Returns false on every path, including the handled items, so onOptionsItemSelected never
     * reports an item as consumed.
     */
    public boolean handleMenuAction(int itemId) {
        if (itemId == android.R.id.home) {
            finish();
            return false;
        }
        if (itemId == R.id.menu_help) {
            showHelpTutorial();
            return false;
        }
        if (itemId == R.id.menu_search) {
            onSearchRequested();
            return false;
        }
        if (itemId == R.id.menu_bbox) {
            searchRoutesInBounds();
            return false;
        }
        return false;
    }

    /**
     * Popup for one result row. The download label has three cases: "download again" when this row
     * is the drawn route, "load" when a file named WMT_<order>__.gpx exists in the cache dir, and
     * "download" otherwise. Only the label changes; the tap still goes through handleTrailAction.
     * The other five buttons are shown only for the drawn route, and every button shares one
     * listener that dismisses the popup and dispatches by view id.
     */
    public final void showTrailOptions(View anchor, WaymarkSymbol trail) {
        View popupContent = View.inflate(this, R.layout.waymarktrail_options, null);
        ActionPopup popup = new ActionPopup(anchor, popupContent, 0);
        View delButton = popupContent.findViewById(R.id.bt_del);
        View saveButton = popupContent.findViewById(R.id.bt_save);
        TextView downButton = popupContent.findViewById(R.id.bt_down);
        View statsButton = popupContent.findViewById(R.id.bt_stats);
        View mapButton = popupContent.findViewById(R.id.bt_map);
        View editButton = popupContent.findViewById(R.id.bt_edit);
        ((TextView) popupContent.findViewById(R.id.tv)).setText(trail.getDescription());
        boolean isCurrentTrack = selectedTrail != null && selectedTrail.getOrder() == trail.getOrder();
        downButton.setText(isCurrentTrack ? R.string.down_again2 : (new File(Aplicacion.instance.getCacheDir().getAbsolutePath(), "WMT_" + trail.getOrder() + "__.gpx").exists() ? R.string.load : R.string.download));
        View.OnClickListener listener = v -> onTrailMenuAction(popup, trail, v);
        mapButton.setVisibility(isCurrentTrack ? View.VISIBLE : View.GONE);
        mapButton.setOnClickListener(listener);
        editButton.setVisibility(isCurrentTrack ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(listener);
        delButton.setVisibility(isCurrentTrack ? View.VISIBLE : View.GONE);
        delButton.setOnClickListener(listener);
        downButton.setOnClickListener(listener);
        saveButton.setVisibility(isCurrentTrack ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(listener);
        statsButton.setVisibility(isCurrentTrack ? View.VISIBLE : View.GONE);
        statsButton.setOnClickListener(listener);
        popup.show();
    }

    /**
     * Dispatches a popup or waypoint-dialog action by view id.
     */
    public final void handleTrailAction(int actionId, WaymarkSymbol trail) {
        // Delete clears both fields and empties the overlay. Actions that read currentTrack then
        // become unavailable, because their buttons are hidden when no route matches.
        if (actionId == R.id.bt_del) {
            currentTrack = null;
            selectedTrail = null;
            trackOverlay.setTracks(null, null);
            trackOverlay.clearTrackList();
            trackOverlay.loadItems(null, -1);
            return;
        }
        if (actionId == R.id.bt_save) {
            showExportOptions();
            return;
        }
        if (actionId == R.id.bt_down) {
            // Re-downloading the drawn route asks for confirmation first; any other route
            // downloads at once.
            if (selectedTrail != null && selectedTrail.getOrder() == trail.getOrder()) {
                confirmRedownload(trail);
                return;
            } else {
                downloadTrack(trail);
                return;
            }
        }
        if (actionId == R.id.bt_stats) {
            showTrackStats();
        } else if (actionId == R.id.bt_map) {
            openTrackInMap();
        } else if (actionId == R.id.bt_edit) {
            editTrack();
        }
    }

    /**
     * Reloads currentTrack from its own source path, used after the segment editor returns
     * RESULT_OK. Parsing runs on the worker pool behind a progress dialog that onTrackLoaded
     * dismisses.
     */
    public final void loadSelectedTrack() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(this::loadTrackInBackground);
    }

    /**
     * Re-reads the GPX at currentTrack's source path. If the file is missing or parsing throws,
     * currentTrack keeps the earlier object, so onTrackLoaded redraws the old track instead of
     * reporting an error.
     */
    public final void loadTrackFile() {
        if (currentTrack != null) {
            File trackFile = new File(currentTrack.getSourcePath());
            if (trackFile.exists()) {
                try {
                    ArrayList<Track> tracks;
                    try (FileInputStream fis = new FileInputStream(trackFile)) {
                        tracks = new GpxParser().parseGpx(trackFile.getAbsolutePath(), fis);
                    }
                    for (Track t : tracks) {
                        // Both the field and the setter receive the absolute path, so later
                        // getSourcePath calls point back at this file.
                        t.setSourcePath(t.sourcePath = trackFile.getAbsolutePath());
                        t.accumulateSegments();
                    }
                    // Only the first parsed track is kept; any further tracks in the file are
                    // dropped.
                    currentTrack = tracks.isEmpty() ? null : tracks.get(0);
                    if (currentTrack != null) {
                        centerOnTrack();
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Item order defines the indices handled by onExportChoice.
     */
    public final void showExportOptions() {
        new AlertDialogWrapper.Builder(this)
                .setTitleRes(R.string.options)
                .setItems(new String[]{getString(R.string.as_file), getString(R.string.to_your_tracks)}, this::onExportChoice)
                .create()
                .styleAndShow();
    }

    public final void exportTrackAsync() {
        aplicacion.getWorkerPool().execute(this::exportTrackToGpx);
    }

    /**
     * getBounds yields two min/max pairs, [0..1] and [2..3]. searchInBox receives the [2..3]
     * minimum, then the [0..1] minimum, then the two maxima, which is the same argument layout
     * onPinch builds. The outcome arrives through onRoutesFound.
     */
    public final void searchRoutesInBounds() {
        Aplicacion.instance.showToastResourceOnMain(R.string.searching_routes, 0, 4);
        double[] bounds = mapController.getBounds();
        WaymarkedTrailsApi.searchInBox(
                WaymarkSymbol.ActivityType.valueOf(mapType.toUpperCase(Locale.ROOT)),
                bounds[2], bounds[0], bounds[3], bounds[1],
                (byte) 99,
                this::onRoutesFound);
    }

    /**
     * Text search. An empty query only shows a toast. The task is submitted before the cancelable
     * progress dialog appears, and the search call blocks on the worker thread.
     */
    public final void searchRoutes(String query) {
        if (query.isEmpty()) {
            safeToast(R.string.err_text_not_empty, 3);
            return;
        }
        CancelableTask searchTask = new CancelableTask() {
            public void run() {
                RouteList routes = WaymarkedTrailsApi.searchByText(
                        WaymarkSymbol.ActivityType.valueOf(mapType.toUpperCase(Locale.ROOT)),
                        query,
                        (byte) 99);
                aplicacion.runOnMainThread(() -> this.onSearchResult(routes));
            }

            // Runs on the main thread. After a cancel it returns without changing anything.
            // Otherwise it replaces the list and re-adds the drawn route when the new results lack
            // it, so its row stays reachable. Unlike onRoutesFound, it neither expands the sheet
            // nor reports a count.
            public final void onSearchResult(RouteList routes) {
                if (cancelled) return;
                ActivityMapWayMarkedTrails.this.dismissProgressDialog();
                ActivityMapWayMarkedTrails.this.foundRoutes = routes;
                if (selectedTrail != null && findMatchingRoute() == null) {
                    routes.addRoute(selectedTrail);
                }
                resultsList.getAdapter().notifyDataSetChanged();
            }
        };
        aplicacion.getWorkerPool().submit(searchTask);
        displayProgressDialog(getString(R.string.proceso_largo), d -> cancelSearch(searchTask, d), false);
    }

    /**
     * Result handler for both area searches. The count message is built before the drawn route may
     * be appended: with 7 routes found and the drawn one missing, the message says 7 and the list
     * shows 8. The sheet is then expanded to show the list.
     */
    public final void onRoutesFound(RouteList routes) {
        if (!isFinishing()) {
            this.foundRoutes = routes;
            aplicacion.postErrorMessage(getString(R.string.found_rts, routes.size()), 0, 1);
            if (selectedTrail != null && findMatchingRoute() == null) {
                this.foundRoutes.addRoute(selectedTrail);
            }
            BottomSheetBehavior sheet = ActivityMapWayMarkedTrails.this.sheetBehavior;
            if (sheet != null) {
                sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            resultsList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Confirmation step before fetching a track that is already drawn; cancel does nothing.
     */
    public final void confirmRedownload(WaymarkSymbol trail) {
        new DialogWrapper.DialogBuilder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.down_again)
                .setPositiveButton(R.string.ok, (d, w) -> downloadTrack(trail))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Shows a progress dialog, prepares the stats layout, builds the chart data on a worker
     * thread, then fills the views and opens a dialog on the main thread.
     */
    public final void showTrackStats() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        View statsView = View.inflate(this, R.layout.stats_base, null);
        LineChart chart = statsView.findViewById(R.id.ll_graph);

        ViewGroup.LayoutParams params = chart.getLayoutParams();
        // Chart height is 160 density-independent units converted to pixels; a density of 2.0
        // gives 320 px.
        params.height = (int) (aplicacion.settings.density * 160.0f);
        chart.setLayoutParams(params);
        chart.setVisibility(View.VISIBLE);

        View col1 = statsView.findViewById(R.id.col1);
        ((TextView) col1.findViewById(R.id.tv_up)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_distance, 0, 0);
        // speedView sits under the distance icon and receives the track's total distance.
        TextView speedView = col1.findViewById(R.id.tv_down);

        View col2 = statsView.findViewById(R.id.col2);
        ((TextView) col2.findViewById(R.id.tv_up)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_altitude_up, 0, 0);
        TextView ascentView = col2.findViewById(R.id.tv_down);

        View col3 = statsView.findViewById(R.id.col3);
        ((TextView) col3.findViewById(R.id.tv_up)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_altitude_down, 0, 0);
        TextView descentView = col3.findViewById(R.id.tv_down);

        // Only three columns are used (distance, ascent, descent), so the fourth is hidden.
        statsView.findViewById(R.id.col4).setVisibility(View.GONE);

        LoadTask loadTask = new LoadTask() {
            public void run() {
                EntryDataSet dataSet = ChartUtils.buildLineData(currentTrack, null, -1, 512,
                        0, false, 0.0, 0.0f,
                        false, Aplicacion.instance.settings.chartMode, Color.BLUE,
                        false);
                // A cancelled task stops before posting, and showStats checks again in case the
                // cancel happens while the post is pending.
                if (cancelled) return;
                Aplicacion.instance.runOnMainThread(() -> this.showStats(dataSet, chart, speedView, ascentView, descentView, statsView));
            }

            public final void showStats(EntryDataSet dataSet, LineChart chart, TextView speedView, TextView ascentView, TextView descentView, View statsView) {
                if (!cancelled) {
                    ChartUtils.styleChart(dataSet, chart, Aplicacion.instance.settings.chartMode, true, null,
                            5.0f);
                    chart.getDescription().setText(" -- " + Aplicacion.instance.settings.chartUnitLabel + "-- ");
                    speedView.setText(String.format("%s", FormatUtils.formatDistancePrecise(currentTrack.totalDistance)));
                    ascentView.setText(TrackStatsPanel.altitude(currentTrack.totalAscent, Aplicacion.instance.settings));
                    descentView.setText(TrackStatsPanel.altitude(currentTrack.totalDescent, Aplicacion.instance.settings));
                    ZoomController viewPortHandler = chart.getViewPortHandler();
                    // Reapplies the chart's current viewport matrix after styling, before the view
                    // is placed in the dialog.
                    viewPortHandler.applyMatrix(viewPortHandler.getMatrix(), chart, true);
                    dismissProgressDialog();
                    new DialogFactory.Builder(ActivityMapWayMarkedTrails.this)
                            .setCustomView(statsView)
                            .setCancelable(true)
                            .setConfirmButtonRes(R.string.ok, null)
                            .create()
                            .show();
                }
            }
        };
        Aplicacion.instance.getWorkerPool().execute(loadTask);
    }

    /**
     * Builds a hidden online Mercator tile source with 256-pixel tiles and zoom 5 to 18, matching
     * the "5-18" ranges in getCurrentMap. Each request carries the User-Agent from settings, and
     * the URL template is expanded with the given subdomain list. The cast requires the factory to
     * return an OnlineMapSource for this configuration.
     */
    public final MapSource createTileSource(int id, String url, String subdomains) {
        MapSource source = MapSourceFactory.create("Mapnik", id, url, "", 5, 18, "MERCATORESFERICA", 256, true, false);
        source.setMapType(MapSource.MapType.ONLINE);
        source.hidden = true;
        ArrayList<HttpHeader> headers = new ArrayList<>(1);
        headers.add(new HttpHeader("User-Agent", Aplicacion.instance.settings.userAgent));
        OnlineMapSource onlineSource = (OnlineMapSource) source;
        onlineSource.setHeaders(headers);
        onlineSource.setUrlSource(TileUrls.buildSource(source.getPath(), null, subdomains, 18));
        return source;
    }
    /**
     * Fetches a route's track on the worker pool behind a cancelable progress dialog. The third
     * fetch argument is true when the route is already the drawn one, which is the re-download
     * case.
     */
    public final void downloadTrack(WaymarkSymbol trail) {
        CancelableTask downloadTask = new CancelableTask() {
            public void run() {
                Track track = WaymarkedTrailsApi.fetchTrack(trail.getActivity(), trail.getOrder(), selectedTrail != null && selectedTrail.getOrder() == trail.getOrder());
                aplicacion.runOnMainThread(() -> this.onTrackDownloaded(track, trail));
            }

            // Main-thread result handler. It always closes the progress dialog unless cancelled. A
            // null track or a closing activity leaves the current state as it was. On success it
            // sets both currentTrack and selectedTrail, redraws the overlay and refreshes the list
            // so the highlight moves. It scrolls to the row only if foundRoutes contains the
            // route, so foundRoutes must be non-null here.
            public final void onTrackDownloaded(Track track, WaymarkSymbol trail) {
                if (cancelled) return;
                ActivityMapWayMarkedTrails.this.dismissProgressDialog();
                if (track != null && !destroyed && !isFinishing()) {
                    currentTrack = track;
                    track.addExtremeWaypoints();
                    selectedTrail = trail;
                    track.status = 0;
                    trackOverlay.clearTrackList();
                    trackOverlay.setTracks(track, null);
                    trackOverlay.loadItems(null, -1);
                    int index = foundRoutes.indexOf(trail);
                    if (index >= 0) {
                        resultsList.getAdapter().notifyDataSetChanged();
                        resultsList.smoothScrollToPosition(index);
                    }
                    centerOnTrack();
                }
            }
        };
        aplicacion.getWorkerPool().submit(downloadTask);
        displayProgressDialog(getString(R.string.proceso_largo), d -> cancelDownload(downloadTask, d), false);
    }

    /**
     * Opens the segment editor on the track file. Request code 999 is matched in onActivityResult,
     * which reloads the same path when the result is OK.
     */
    public final void editTrack() {
        Intent intent = new Intent(this, ActivitySegmentsSorter.class);
        intent.putExtra("escalator_tk", currentTrack.getSourcePath());
        startActivityForResult(intent, 999);
    }

    @Override
    public boolean onPinch(float startDiagonal, float endDiagonal) {
        if (mapController.getOverlayManager() == null) return false;
        MapGeometry geo = mapController.getOverlayManager();
        int[] pixels = mapController.transformPoint((int) startDiagonal, (int) endDiagonal, new int[2]);
        List<Waypoint> waypoints = new ArrayList<>();
        mapController.collectOverlayItems(waypoints, pixels[0], pixels[1]);
        if (!waypoints.isEmpty()) {
            showPointsDialog(waypoints);
        } else {
            // no waypoint here: search routes in a box of 80 pixels around the point
            safeToast(R.string.searching_routes, 4);
            double[] topLeft = new double[2];
            geo.pixelToLatLon(pixels[0], pixels[1], topLeft);
            int[] bottomRightPixels = mapController.transformPoint((int) startDiagonal + 80, (int) endDiagonal + 80, new int[2]);
            double[] bottomRight = new double[2];
            geo.pixelToLatLon(bottomRightPixels[0], bottomRightPixels[1], bottomRight);
            // Converts the touched pixel and the pixel 80 px right and down of it. Delta is the
            // larger coordinate difference: differences of 0.002 and 0.0015 give delta 0.002. The
            // box is the touched point plus or minus delta on both axes, 0.004 wide.
            double delta = Math.max(Math.abs(bottomRight[0] - topLeft[0]), Math.abs(bottomRight[1] - topLeft[1]));
            WaymarkedTrailsApi.searchInBox(
                    WaymarkSymbol.ActivityType.valueOf(mapType.toUpperCase(Locale.ROOT)),
                    topLeft[1] - delta, topLeft[0] - delta,
                    topLeft[1] + delta, topLeft[0] + delta,
                    (byte) 99,
                    this::onRoutesFound);
            mapController.redraw();
        }
        return false;
    }

    /**
     * Linear scan of foundRoutes by order. It returns null when nothing is drawn or the drawn
     * route is not listed, and it reads foundRoutes whenever selectedTrail is set.
     */
    public final WaymarkSymbol findMatchingRoute() {
        if (selectedTrail != null) {
            for (WaymarkSymbol route : (Iterable<WaymarkSymbol>) foundRoutes) {
                if (selectedTrail.getOrder() == route.getOrder()) {
                    return route;
                }
            }
        }
        return null;
    }
    /**
     * Position of the type in trailTypes. Any other string gives 4, one past the last of the four
     * modes. The result is also the tile-source id offset: "hiking" gives 345558 and "slopes"
     * gives 345561 in getCurrentMap.
     */
    public final int getModeIndex(String type) {
        switch (type) {
            case "hiking":
                return 0;
            case "cycling":
                return 1;
            case "mtb":
                return 2;
            case "slopes":
                return 3;
            default:
                return 4;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 999 && resultCode == RESULT_OK) {
            loadSelectedTrack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getCurrentMap and getModeIndex read mapType, so it is loaded from the profile before the
        // base onCreate runs.
        mapType = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getString("wmt_map", trailTypes[0]);
        modeNames = new String[]{
                getString(R.string.hiking),
                getString(R.string.cycling),
                getString(R.string.mtb),
                getString(R.string.slopes2)
        };
        getIntent().putExtra("cuadrado", false);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // When the application was not started, everything below (action bar, GPS centering,
        // reading the hint flag) is skipped.
        if (finishIfAppNotStarted()) {
            return;
        }
        setActionBar(getString(R.string.waymarkedtrails));
        // Centers on the best last known GPS fix when there is one; without a fix the map keeps
        // its default position.
        if (mapController.hasMap()) {
            Location location = GpsTracker.getInstance().getBestLastLocation(true);
            if (location != null) {
                mapController.centerAt(location.getLatitude(), location.getLongitude());
            }
        }
        showHint = ProfileUtils.getDefaultPrefs().getBoolean("ssc_wmt", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wmt_s, menu);
        // The tutorial is posted rather than run directly; showHintOnce checks the activity state
        // again when the post fires.
        if (showHint) {
            aplicacion.postDelayed(this::showHintOnce, 500L);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, new Intent());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            new SearchRecentSuggestions(this, MySuggestionProvider.authority, 1).saveRecentQuery(query, null);
            if (query != null && !query.isEmpty()) {
                searchRoutes(query);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item.getItemId());
    }

    @Override
    public void onPause() {
        super.onPause();
        MapSource map = mapController.getProvider();
        if (map != null) {
            map.saveLastPosition(mapController.getLocation(), mapController.getZoomLevel());
        }
        Aplicacion.instance.eventBus.unsubscribe(EventType.MAP_REFRESH, this.resultCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        aplicacion.postToMainThread(this::centerOnCurrentLocation);
        Aplicacion.instance.eventBus.subscribe(EventType.MAP_REFRESH, this.resultCallback);
    }

    /**
     * Map-type picker. Tapping an item applies it immediately through onMapTypeSelected, and OK
     * only closes the dialog. The checked row comes from getModeIndex(mapType).
     */
    public void openNewMap(View v) {
        new AlertDialogWrapper.Builder(this)
                .setTitleRes(R.string.select_waymarkedmap)
                .setItems(modeNames, this::onMapTypeSelected)
                .setCheckedItem(getModeIndex(mapType))
                .setPositiveButton(R.string.ok, null)
                .create()
                .styleAndShow();
    }

    /**
     * Writes the drawn track to the track database through TrackDbOps, then shows a confirmation
     * toast.
     */
    public final void saveTrack() {
        TrackDbOps.saveOrInsertTrack(currentTrack);
        safeToast(R.string.track_saved, 4);
    }

    @Override
    public void setupController() {
        mapController.setViewListener(this);
        RouteOverlay overlay = new RouteOverlay();
        trackOverlay = overlay;
        mapController.showItem(overlay);
        trackOverlay.setDrawing(true);
        trackOverlay.setPathsEnabled(true);
        trackOverlay.setPathEffectEnabled(true);
        setupBottomSheet((ViewGroup) findViewById(R.id.bs));
        ConstraintLayout layout = findViewById(R.id.Id_const_layout);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // Caps the ll_c container at 45% of the screen height, e.g. 900 px on a 2000 px screen.
        constraintSet.constrainHeight(R.id.ll_c, (int) (screenHeight * 0.45));
        constraintSet.applyTo(layout);
        TextView creditsView = findViewById(R.id.credits);
        creditsView.setOnClickListener(this::openWaymarkedSite);
        creditsView.setText(Html.fromHtml("<a href=\"https://waymarkedtrails.org/\">© waymarkedtrails.org<a>"));
        creditsView.setMovementMethod(TelLinkMovementMethod.getInstance());
    }

    /**
     * Any failure to start the browser intent is swallowed, so the tap does nothing when no app
     * can handle it.
     */
    public final void openWaymarkedSite(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waymarkedtrails.org/"));
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public MapSource getCurrentMap() {
        MapSource osmSource = createTileSource(345555, "https://{$s}.tile.opentopomap.org/{$z}/{$x}/{$y}.png", "a,b,c");
        MapSource waymarkSource = createTileSource(345558 + getModeIndex(mapType), "https://tile.waymarkedtrails.org/{top}/{$z}/{$x}/{$y}.png".replace("{top}", mapType), null);
        List<MapSource> layers = ListUtils3.listOf(osmSource, waymarkSource);
        return new MultiTrack(layers, Collections.emptyList(), "waymarktrails",
                new long[]{osmSource.getTimestamp(), waymarkSource.getTimestamp()},
                new String[]{null, null},
                new float[]{1.0f, 1.0f},
                new boolean[]{false, false},
                new String[]{"5-18", "5-18"});
    }

    /**
     * Dismisses the waypoint dialog, then applies the clicked button's id to the drawn route's
     * entry in foundRoutes, not to the tapped waypoint. Nothing happens when no listed route
     * matches.
     */
    public final void onSheetItemClick(DialogFactory dialog, View view) {
        dialog.dismiss();
        WaymarkSymbol matchingRoute = findMatchingRoute();
        if (matchingRoute != null) {
            handleTrailAction(view.getId(), matchingRoute);
        }

    }

    /**
     * Runs the tutorial once. If the activity is paused or finishing when the post fires, the
     * preference stays true and the hint is tried again on the next menu creation.
     */
    public final void showHintOnce() {
        if (!isFinishing() && !paused) {
            showHint = false;
            ProfileUtils.getDefaultPrefs().edit().putBoolean("ssc_wmt", false).apply();
            showHelpTutorial();
        }
    }

    /**
     * Turns the map back to north-up with an angle of 0.
     */
    public final void resetMapView() {
        mapController.setMapAngle(0.0f);
    }

    /**
     * Centers on the controller's current location; the location must be non-null.
     */
    public final void centerOnCurrentLocation() {
        Location location = mapController.getLocation();
        mapController.centerAt(location.getLatitude(), location.getLongitude());
    }

    /**
     * Shared popup click path: it closes the popup before dispatching, so an action that opens a
     * dialog does not stack it over the popup.
     */
    public final void onTrailMenuAction(ActionPopup popup, WaymarkSymbol trail, View v) {
        popup.dismiss();
        handleTrailAction(v.getId(), trail);
    }

    /**
     * which comes from the modeNames dialog and indexes trailTypes directly. The choice is stored
     * in the profile preference "wmt_map" so onCreate restores it next time.
     */
    public final void onMapTypeSelected(DialogInterface dialog, int which) {
        mapType = trailTypes[which];
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putString("wmt_map", mapType).apply();
        centerOnMap();
    }

    /**
     * Rows read foundRoutes and selectedTrail live from the activity; callers must call
     * notifyDataSetChanged after replacing foundRoutes or changing the selection.
     */
    public class TrailAdapter extends RecyclerView.Adapter {
        /**
         * Resolved once when the adapter is built and used as the background of the selected row.
         */
        public final int highlightColor = ActivityMapWayMarkedTrails.this.getResources().getColor(R.color.gray_rl);

        public TrailAdapter() {
        }

        @Override
        public TrailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = ActivityMapWayMarkedTrails.this.getLayoutInflater().inflate(R.layout.generic_tv_list44, parent, false);
            return new TrailViewHolder(itemView);
        }

        /**
         * The row's route comes from the tag set in bindTrailItem, so binding must run before this
         * click can happen.
         */
        public final void onMoreClicked(View view) {
            // Handle more options click
            WaymarkSymbol trailSymbol = (WaymarkSymbol) view.getTag();
            showTrailOptions(view, trailSymbol);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTrailItem((TrailViewHolder) holder, position);
        }

        /**
         * Highlights the row whose order equals the drawn route's order. The second text line
         * appears only when both name and ref are non-null, showing the "from" text with the name
         * over the "to" text with the ref; with either missing it is hidden. An icon URL loads
         * through Glide as an SVG picture with a placeholder.
         */
        public void bindTrailItem(TrailViewHolder viewHolder, int position) {
            TextView descriptionView = viewHolder.itemView.findViewById(R.id.Tv_tipo);
            WaymarkSymbol trailSymbol = ActivityMapWayMarkedTrails.this.foundRoutes.get(position);
            boolean isSelected = ActivityMapWayMarkedTrails.this.selectedTrail != null && ActivityMapWayMarkedTrails.this.selectedTrail.getOrder() == trailSymbol.getOrder();


            viewHolder.itemView.findViewById(R.id.bg).setBackgroundColor(isSelected ? highlightColor : 15);


            viewHolder.itemView.setTag(trailSymbol);
            ImageView moreButton = viewHolder.itemView.findViewById(R.id.iv_more);
            moreButton.setTag(trailSymbol);
            moreButton.setOnClickListener(
                    this::onMoreClicked);


            descriptionView.setText(trailSymbol.getDescription());
            TextView infoView = viewHolder.itemView.findViewById(R.id.Tv_info);
            if (trailSymbol.getName() != null && trailSymbol.getRef() != null) {
                infoView.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                if (trailSymbol.getName() != null) {
                    builder.append(ActivityMapWayMarkedTrails.this.getString(R.string.from, trailSymbol.getName()));
                }
                if (trailSymbol.getRef() != null) {
                    String separator = trailSymbol.getName() != null ? "\n" : "";
                    builder.append(separator);
                    builder.append(ActivityMapWayMarkedTrails.this.getString(R.string.to, trailSymbol.getRef()));
                }
                infoView.setText(builder.toString());
            } else {
                infoView.setVisibility(View.GONE);
            }

            String iconUrl = trailSymbol.getIconUrl();
            if (iconUrl != null) {
                ImageView iconView = viewHolder.itemView.findViewById(R.id.iv);
                Glide.with(ActivityMapWayMarkedTrails.this)
                        .as(PictureDrawable.class)
                        .listener(new SvgRequestOptions())
                        .load(Uri.parse(iconUrl))
                        .placeholder(R.drawable.placeholder)
                        .into(iconView);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until a search has set foundRoutes.
            return ActivityMapWayMarkedTrails.this.foundRoutes != null ? ActivityMapWayMarkedTrails.this.foundRoutes.size() : 0;
        }

        /**
         * Plain holder; bindTrailItem looks up child views through itemView on each bind.
         */
        public class TrailViewHolder extends RecyclerView.ViewHolder {
            public TrailViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
