/*
 * Shows a track's slope segments as a list of rows, each with a small slope chart, beside a map
 * that draws the track through a slope overlay. The user can highlight, split, join, rename, skip
 * and restore segments, join small ones, edit the building thresholds or rebuild the list, and
 * these edits set the modified flag. Segment building, chart data and saving run on the
 * application's worker pool, and results are committed back on the main thread. Shared state lives
 * in a ViewModel so it survives recreation, and its rows and slopeSegments lists are kept
 * parallel. Accepting hands the list to the track and saves it by database id or writes it back to
 * its GPX file.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.SplitView;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.EntryDataSet;
import unnamed.EventType;
import unnamed.GpxWriter;
import unnamed.IconUtil;
import unnamed.LastMapState;
import unnamed.MapSource;
import unnamed.ProfileUtils;
import unnamed.ResultListener;
import unnamed.TrackDbOps;
import unnamed.RouteTracker;
import unnamed.SlopeChartHelper;
import unnamed.SlopeOverlay;
import unnamed.SlopeSegments;
import unnamed.SlopeUtil;
import unnamed.SplitPickerDialog;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackPath;
import unnamed.TrackPoint2;
import unnamed.UnitConverter;
import unnamed.ZoomController;

public class ActivityEscalatorSegments extends ActivityGenericList implements TouchMapController.ViewListener {

    /**
     * One list row, wrapping a segment that is also held at the same index in the view model's
     * slopeSegments list.
     */
    public static class SegmentItem {
        public final SlopeSegment segment;
        /**
         * Set by the row's checkbox. joinAdjacentSegments merges runs of checked rows.
         */
        public boolean checked;
        /**
         * Cached chart data for the row. It is set to null whenever the segment changes so that
         * bindChart builds it again.
         */
        public EntryDataSet chartData;
        /**
         * True while a worker is building chartData. It stops a second build from being queued
         * when the row is bound again before the first one finishes.
         */
        public boolean chartLoading;

        public SegmentItem(SlopeSegment s) {
            this.segment = s;
        }
    }

    /**
     * Looks up every view of a row once, so that bindItem can reuse the references when the row
     * view is recycled for another item.
     */
    public static class SegmentViewHolder extends GenericViewHolder {
        public TextView name, createdDate, startDistance, ascent, distance, slope;
        public CheckBox checkBox;
        public ImageView typeIcon;
        public LineChart chart;
        public View rowTop, rowBottom;
        public ImageView splitButton, renameButton;
        public View restoreButton;

        public SegmentViewHolder(View row) {
            super(row);
            name = row.findViewById(R.id.tv_name);
            createdDate = row.findViewById(R.id.tv_creada);
            startDistance = row.findViewById(R.id.tv_dist_start);
            ascent = row.findViewById(R.id.tv_desnivel_up);
            distance = row.findViewById(R.id.tv_dist);
            slope = row.findViewById(R.id.tv_slope);
            checkBox = row.findViewById(R.id.cb);
            typeIcon = row.findViewById(R.id.iv_type2);
            chart = row.findViewById(R.id.lc);
            rowTop = row.findViewById(R.id.ll_m);
            rowBottom = row.findViewById(R.id.ll_s);
            splitButton = row.findViewById(R.id.iv_edit);
            renameButton = row.findViewById(R.id.iv_edit2);
            restoreButton = row.findViewById(R.id.iv_trash);
        }
    }

    /**
     * Holds the editing state across activity recreation. The activity only fills it, in
     * setupContent and the edit methods.
     */
    public static class EscalatorViewModel extends ViewModel {
        public Track track;
        /**
         * Parallel to slopeSegments: rows.get(i).segment is slopeSegments.get(i). Every method
         * that rebuilds one list rebuilds the other, and needsConfirmation and removeItem index
         * both lists with the same row index.
         */
        public List<SegmentItem> rows;
        /**
         * The working copy being edited. copySegments clones the track's segments into it, and the
         * track only receives it in saveAndFinish.
         */
        public List<SlopeSegment> slopeSegments;
        public boolean drawMarkers = true;
        /**
         * False for the track being recorded. It hides the split and rename buttons and the
         * editing menu items, and it blocks restore and skip.
         */
        public boolean editable = true;
    }

    /**
     * Map overlay that draws the track coloured by segment. It is redrawn with setTrack after
     * every change to slopeSegments.
     */
    public final SlopeOverlay trackOverlay = new SlopeOverlay();
    /**
     * Kept as a single field so that onPause unregisters the same object that onResume registered.
     * A fresh method reference would be a different object.
     */
    public final ResultListener mapListener = this::onMapRefresh;
    public EscalatorViewModel viewModel;
    public TouchMapController mapController;
    public Menu mainMenu;
    /**
     * Set by every edit. When it is set, back, home and accept ask before leaving.
     */
    public boolean modified;
    /**
     * True while the split confirmation is on screen, so that further picks in the split picker
     * don't stack more confirmations.
     */
    public boolean dialogOpen;
    public int backgroundColor;
    /**
     * Minimum segment distance in internal units. The dialog shows it multiplied by
     * distanceFactor.
     */
    public double minDistance;
    /**
     * Minimum slope stored as a fraction: the default 0.03 is shown as 3.00 before slope-unit
     * conversion.
     */
    public float minSlope;
    /**
     * Index of the highlighted row, or -1 for none. It is reset to -1 whenever the list is
     * rebuilt, because the indexes shift.
     */
    public int selectedIndex = -1;

    //Loads the track to analyse, or redraws it when the view model already holds one.
    @Override
    public void setupContent(Bundle state) {
        if (viewModel.track == null) {
            // removeExtra takes the hand-over object out of the application. A later launch
            // without a new extra falls back to the route tracker's current route.
            Track t = (Track) aplicacion.removeExtra("escalator_tk");
            if (t == null) t = RouteTracker.getInstance().getCurrentRoute();
            if (t == null || finishIfAppNotStarted()) {
                finish();
                return;
            }
            viewModel.track = t;
            // The track being recorded right now cannot be edited. The menu may not exist yet; in
            // that case onCreateOptionsMenu reads editable and leaves these items out. The ids 7,
            // 4, 5 and 6 must match the ones added there.
            if (t.dbId >= 0
                    && TrackLogger.getInstance().getCurrentTrack().dbId == t.dbId) {
                viewModel.editable = false;
                if (mainMenu != null) {
                    mainMenu.findItem(7).setVisible(false);
                    mainMenu.findItem(4).setVisible(false);
                    mainMenu.findItem(5).setVisible(false);
                    mainMenu.findItem(6).setVisible(false);
                }
            }
            // Loads the segments without rebuilding, so a track that already carries segments
            // keeps them.
            reloadSegments(false);
        } else if (viewModel.slopeSegments == null) {
            // The previous instance went away before its load was committed, so it runs again.
            reloadSegments(false);
        } else {
            // The view model already holds both the track and its segments after recreation, so
            // only the overlay needs them again and no worker load runs.
            trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments,
                    false, viewModel.drawMarkers, false);
        }
    }

    /**
     * Runs on each MAP_REFRESH event while the activity is resumed. mapController can be null if
     * onCreate returned early.
     */
    private void onMapRefresh(EventType type) {
        if (mapController != null) {
            mapController.invalidateView();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // The map view's resources are released only when the whole UI is hidden, not at lower
        // trim levels.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mapController.releaseView();
        }
        super.onTrimMemory(level);
    }

    private void recenterOnLocation() {
        Location loc = mapController.getLocation();
        centerMapAt(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Map gestures are left to the controller itself: pan does nothing here, and fling and pinch
     * report false.
     */
    @Override
    public void onPan(float distance, float angle) {
    }

    @Override
    public boolean onFling(float x, float y) {
        return false;
    }

    @Override
    public boolean onPinch(float x, float y) {
        return false;
    }

    /**
     * Compares by identity, so it finds the row that wraps this very segment object. It returns -1
     * after a rebuild has replaced the objects.
     */
    public final int indexOfSegment(SlopeSegment segment) {
        for (int i = 0; i < viewModel.rows.size(); i++) {
            if (viewModel.rows.get(i).segment == segment) return i;
        }
        return -1;
    }

    //Highlights the given segment on the map and zooms to its bounding box.
//Also marks it as selected so its row stays tinted.
    public final void highlightSegment(SlopeSegment segment) {
        //Refresh old selection after this click.
        int previousIndex = selectedIndex;
        // The previous index is kept, so that both the old row and the new row are rebound to move
        // the tint.
        selectedIndex = indexOfSegment(segment);

        trackOverlay.setHighlight(selectedIndex);

        // Starts inverted, so the first point read replaces every bound.
        double[] bounds = {
                90.0, -90.0, 180.0, -180.0
        }; //min lat, max lat, min lon, max lon

        List<TrackPath> segments = viewModel.track.getSegments();
        // A segment can span several track paths. The first path starts at iStart, the last ends
        // at iEnd, and the paths between are taken whole.
        for (int i = segment.iSegStart; i <= segment.iSegEnd; i++) {
            TrackPath track = segments.get(i);
            int fromPoint = (i == segment.iSegStart) ? segment.iStart : 0;
            int toPoint = (i == segment.iSegEnd) ? segment.iEnd : track.size() - 1;

            // A path that gives one point or none is skipped. For example, with iStart 40 on the
            // last path of a 41-point path, fromPoint equals toPoint.
            if (toPoint <= fromPoint) continue;
            try {
                List<TrackPoint2> coords = track.readPoints();
                for (int j = fromPoint; j <= toPoint; j++) {
                    TrackPoint2 coord = coords.get(j);
                    bounds[1] = Math.max(coord.latitude, bounds[1]);
                    bounds[0] = Math.min(coord.latitude, bounds[0]);
                    bounds[3] = Math.max(coord.longitude, bounds[3]);
                    bounds[2] = Math.min(coord.longitude, bounds[2]);
                }
            } finally {
                // In finally, so that the read lock taken for readPoints is released even when
                // indexing into the points throws.
                track.releaseReadLock();
            }
        }

        // The map zooms only when the box has extent in both directions. A segment whose points
        // all share one latitude moves the highlight but leaves the view as it is.
        if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
            mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], false);
            mapController.invalidateView();
        }

        if (previousIndex >= 0) {
            refreshItem(previousIndex);
        }
        refreshItem(selectedIndex);
    }

    private void openMapSelector() {
        if (mapController.hasMap()) {
            Intent selector = new Intent(this, ActivityMapSelector3.class);
            startActivityForResult(selector, 3);
        }
    }

    /**
     * Asks for a distance in the user's unit. Confirming runs joinSmallSegments with the inflated
     * view.
     */
    public final void showJoinSmallDialog() {
        View v = View.inflate(this, R.layout.et_distance, null);
        TextView tv = v.findViewById(R.id.tv);
        tv.setText(getString(R.string.intro_dist_small, aplicacion.settings.distanceUnit));

        new DialogFactory.Builder(this)
                .setTitleRes(R.string.join_small)
                .setCustomView(v)
                .setConfirmButtonRes(R.string.ok, (d, w) -> joinSmallSegments(v, d, w))
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    public final void joinSmallSegments(View v, DialogInterface dialog, int which) {
        EditText et = v.findViewById(R.id.et);
        double d = 0;
        try {
            // The input is converted to internal units by dividing by distanceFactor. Text that
            // can't be parsed, zero or a negative value leaves d at or below 0, and nothing
            // changes.
            d = Double.parseDouble(et.getText().toString()) / aplicacion.settings.distanceFactor;
        } catch (Exception ex) {
            //invalid input leaves the distance at 0
        }
        if (d > 0) {
            modified = true;
            // Only the distance threshold is used here. -Float.MAX_VALUE as the slope threshold
            // lets every slope pass.
            SlopeSegments.filterSegments(viewModel.slopeSegments, d, -Float.MAX_VALUE, false);
            // Rows are rebuilt from what the filter left in the list, so check marks and cached
            // charts are dropped and the selection is cleared.
            viewModel.rows = new ArrayList<>(viewModel.slopeSegments.size());
            for (SlopeSegment s : viewModel.slopeSegments) {
                viewModel.rows.add(new SegmentItem(s));
            }
            selectedIndex = -1;
            refresh();
            trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments,
                    false, viewModel.drawMarkers, false);
        }
    }

    private void centerMapAt(double lat, double lon) {
        // The pan is posted to run 50 ms later on the application's handler instead of running at
        // once.
        aplicacion.postDelayed(() -> panMapTo(lat, lon), 50);
    }

    public final void panMapTo(double lat, double lon) {
        // Does nothing if the activity has paused by the time the posted pan runs.
        if (!paused) {
            mapController.centerAt(lat, lon);
            mapController.invalidateView();
        }
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_escalator;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.segments_map;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.scalator_segments);
    }

    @Override
    public int getDataCount() {
        // rows stays null until the first load commits, so the list shows no rows before that.
        return viewModel.rows == null ? 0 : viewModel.rows.size();
    }

    @Override
    public GenericViewHolder createViewHolder(ViewGroup parent) {
        return new SegmentViewHolder(getLayoutInflater().inflate(getItemLayoutId(), parent, false));
    }

    @Override
    public void bindItem(int index, View row, GenericViewHolder vh) {
        SegmentItem item = viewModel.rows.get(index);
        // Skipped segments stay in the list but are drawn disabled, with the restore button shown.
        row.setEnabled(!item.segment.skip);
        SegmentViewHolder holder = (SegmentViewHolder) vh;

        //Checkbox: detach the listener before setting the checked state.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.checked);
        // The listener captures this item. Detaching it before setChecked keeps a recycled row's
        // old listener from writing the new state into the previous item.
        holder.checkBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> item.checked = isChecked);

        // Shown only for skipped segments. Tapping it asks before clearing the skip flag.
        holder.restoreButton.setVisibility(item.segment.skip ? View.VISIBLE : View.GONE);
        holder.restoreButton.setTag(item);
        holder.restoreButton.setOnClickListener(v -> restoreSegmentDialog(item));

        // Each clickable part carries the current item as its tag. The shared click listener reads
        // the tag, so it always acts on the item the row shows now.
        holder.rowTop.setTag(item);
        holder.rowBottom.setTag(item);
        holder.chart.setTag(item);
        holder.typeIcon.setTag(item);

        //Click: highlight the segment on the map.
        View.OnClickListener touchListener = v -> highlightSegment(((SegmentItem) v.getTag()).segment);
        holder.rowTop.setOnClickListener(touchListener);
        holder.rowBottom.setOnClickListener(touchListener);
        holder.typeIcon.setOnClickListener(touchListener);
        holder.chart.setOnClickListener(touchListener);

        //Split button: opens the split-point picker.
        holder.splitButton.setVisibility(
                viewModel.editable && item.segment.soons != null && item.segment.soons.size() >= 2
                        ? View.VISIBLE : View.GONE);
        // The button shows only when the segment is editable and has at least two sub-segments.
        // splitSegmentAt also refuses a split that leaves either half empty.
        holder.splitButton.setTag(item);
        holder.splitButton.setOnClickListener(v -> startSplitAsync((SegmentItem) v.getTag()));

        holder.renameButton.setVisibility(viewModel.editable ? View.VISIBLE : View.GONE);
        holder.renameButton.setTag(item);
        // The index is captured at bind time and later used to rebind the renamed row.
        holder.renameButton.setOnClickListener(v -> showRenameDialog((SegmentItem) v.getTag(), index));

        // Only the selected row gets the tint. Others are reset to transparent, because recycled
        // rows keep their last background.
        holder.rowTop.setBackgroundColor(index == selectedIndex ? backgroundColor : Color.TRANSPARENT);
        String name = item.segment.name;
        // Unnamed segments show a one-based number. The row at index 0 is labelled with 1.
        if (name == null)
            holder.name.setText(getString(R.string.segment, index + 1));
        else
            holder.name.setText(item.segment.name);


        // Values above 1 after unit conversion show one decimal and smaller ones show three. For
        // example, 12.34 shows as "12.3" and 0.456 shows as "0.456".
        double val = item.segment.dFromStartPoint * aplicacion.settings.distanceFactor;
        holder.startDistance.setText(String.format(Locale.getDefault(), val > 1 ? "%.1f %s" : "%.3f %s",
                val, aplicacion.settings.distanceUnit));
        val = item.segment.distance * aplicacion.settings.distanceFactor;
        holder.distance.setText(String.format(Locale.getDefault(), val > 1 ? "%.1f %s" : "%.3f %s",
                val, aplicacion.settings.distanceUnit));
        // Net height change from start to end, so a descending segment shows a negative value.
        holder.ascent.setText(String.format(Locale.getDefault(), "%.1f %s",
                (item.segment.altEnd - item.segment.altStart) * aplicacion.settings.altitudeFactor,
                aplicacion.settings.altitudeUnit));
        // avgSlope is a fraction. It is turned into a percentage, then converted to the user's
        // slope mode.
        holder.slope.setText(String.format(Locale.getDefault(), "%.1f %s",
                UnitConverter.convert(1, aplicacion.settings.slopeMode, item.segment.avgSlope * 100.0),
                aplicacion.settings.slopeUnit));

        // The type icon is tinted with the colour for the slope percentage, the same input used
        // for the slope text.
        holder.typeIcon.setImageTintList(ColorStateList.valueOf(SlopeUtil.colorFor(item.segment.avgSlope * 100.0)));

        bindChart(item, holder.chart);
        // Every touch event on the chart, not only a tap, highlights the segment. Returning true
        // consumes the event, so the small chart never pans or zooms.
        holder.chart.setOnTouchListener((v, event) -> {
            touchListener.onClick(v);
            return true;
        });

        row.setTag(item);
    }

    /**
     * Uses cached data at once. Otherwise the chart is hidden and its data is built on a worker,
     * and applyChartData shows it later.
     */
    public final void bindChart(SegmentItem item, LineChart chart) {
        if (item.chartData != null) {
            chart.setVisibility(View.VISIBLE);
            chart.clear();
            styleChart(item.chartData, chart, 2f);
            ZoomController vph = chart.getViewPortHandler();
            vph.applyMatrix(vph.copyNormalizedMatrix(), chart, true);
            return;
        }
        chart.setVisibility(View.INVISIBLE);
        // A build is already running for this item, so the row simply waits for applyChartData.
        if (item.chartLoading) return;
        item.chartLoading = true;

        //Build the chart data on a worker and apply it on the main thread.
        Aplicacion.instance.getWorkerPool().execute(() -> {
            // A segment with no sub-segments is charted as a single piece.
            List<SlopeSegment> soon = item.segment.soons;
            if (soon == null) {
                soon = Collections.singletonList(item.segment);
            }
            EntryDataSet data = SlopeChartHelper.buildChartFromSegments(soon, Color.BLUE);
            // Chart views may only be touched on the main thread, so the result is handed back
            // there.
            Aplicacion.instance.runOnMainThread(() -> applyChartData(item, data, chart));
        });
    }

    public final void applyChartData(SegmentItem item, EntryDataSet data, LineChart chart) {
        // The result is dropped if the activity is going away. chartLoading then stays true, but
        // that does not matter once the activity is finishing.
        if (isFinishing() || destroyed) return;
        item.chartData = data;
        item.chartLoading = false;
        // The chart view may have been recycled for another item; the item's row is redrawn instead.
        if (chart.getTag() != item) {
            // Rebinding the item's current row, if it still has one, draws the chart from the
            // cache just filled.
            int idx = indexOfSegment(item.segment);
            if (idx >= 0) refreshItem(idx);
            return;
        }
        chart.setVisibility(View.VISIBLE);
        chart.clear();
        styleChart(item.chartData, chart, 2f);
        ZoomController vph = chart.getViewPortHandler();
        vph.applyMatrix(vph.copyNormalizedMatrix(), chart, true);
    }

//Styles a row's slope chart: no description, legend, axes or marker.
    public final void styleChart(EntryDataSet data, LineChart lc, float lineWidth) {
        // With Integer.MAX_VALUE there is no entry-count limit above which value labels would be
        // hidden.
        lc.setMaxVisibleValueCount(Integer.MAX_VALUE);
        lc.setNoDataText(getString(R.string.chart_nodata));
        lc.getDescription().setText("");
        lc.getLegend().setEnabled(false);
        lc.getXAxis().setEnabled(false);
        lc.getAxisRight().setEnabled(false);
        lc.getAxisLeft().setEnabled(false);
        // The lineWidth argument is used as the left axis's top and bottom space. Both callers
        // pass 2f.
        lc.getAxisLeft().setSpaceTop(lineWidth);
        lc.getAxisLeft().setSpaceBottom(lineWidth);
        lc.setData((LineData) data);
        lc.setMarker(null);
    }

    /**
     * Shown when leaving with unsaved changes. Exiting cancels the result, and continuing just
     * closes the dialog.
     */
    public final void confirmExit() {
        new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(R.string.changes_confirm2)
                .setNegativeButton(R.string.exit2, (d, w) -> exitWithoutSaving(d, w))
                .setPositiveButton(R.string.continuar, null)
                .create().show();
    }

    public final void exitWithoutSaving(DialogInterface d, int w) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the map source to open, not a track. It reads the last map state and looks up the
     * online or offline map name that was used last, falling back to the default map when the name
     * is not found.
     */
    public final MapSource getTrack() {
        LastMapState lmp = new LastMapState();
        lmp.load("");
        MapSource mapSource;
        if (lmp.lastWasOnline) {
            mapSource = aplicacion.logger.findMap(lmp.onlineMapName);
            if (mapSource == null) {
                mapSource = aplicacion.logger.getDefaultMap();
            }
        } else {
            mapSource = aplicacion.logger.findMap(lmp.offlineMapName);
            if (mapSource == null) {
                mapSource = aplicacion.logger.getDefaultMap();
            }
        }
        return mapSource;
    }

    //Dialog to edit the minimum distance and slope used to build the segments.
    private void showDefaultsDialog() {
        // Fills both fields with the current thresholds in the user's units. Confirming passes the
        // fields to savePreferences.
        View v = View.inflate(this, R.layout.et_two_fields, null);
        ((TextView) v.findViewById(R.id.tv)).setText(getString(R.string.set_scalator_def_sum));
        ((TextInputLayout) v.findViewById(R.id.ti1)).setHint(getString(R.string.min_dist_slope,
                Aplicacion.instance.settings.distanceUnit));
        ((TextInputLayout) v.findViewById(R.id.ti2)).setHint(getString(R.string.min_slope_segment,
                Aplicacion.instance.settings.slopeUnit));
        EditText et1 = v.findViewById(R.id.et1);
        EditText et2 = v.findViewById(R.id.et2);
        // Formatted with Locale.US, so the decimal separator is always a point, which
        // Double.parseDouble in savePreferences accepts.
        et1.setText(String.format(Locale.US, "%.2f", minDistance * Aplicacion.instance.settings.distanceFactor));
        et2.setText(String.format(Locale.US, "%.2f",
                UnitConverter.convert(1, Aplicacion.instance.settings.slopeMode, minSlope * 100)));
        new DialogFactory.Builder(this)
                .setTitleRes(R.string.set_scalator_def)
                .setCustomView(v)
                .setConfirmButtonRes(R.string.ok, (d, w) -> savePreferences(et1, et2, d, w))
                .setCancelButtonRes(R.string.cancel, null)
                .create().show();
    }

    public final void savePreferences(EditText et1, EditText et2, DialogInterface dialog, int which) {
        // Each value is parsed, converted back to internal units and written to the profile's
        // preferences under the key that onCreate reads.
        SharedPreferences.Editor sPref = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        try {
            minDistance = Double.parseDouble(et1.getText().toString()) / aplicacion.settings.distanceFactor;
            sPref.putFloat("min_dist_slp", (float) minDistance);
            sPref.apply();
        } catch (Exception ex) {
            // A bad distance stops here before the slope is read. The dialog is posted to reopen
            // so the user can try again.
            safeToast(R.string.err_val_dist, 3);
            aplicacion.postToMainThread(this::retryMinDistance);
            return;
        }
        try {
            float userSlope = minSlope = Float.parseFloat(et2.getText().toString());
            // Converts from the user's slope mode back to a percentage, then divides by 100 to
            // store a fraction. For example, 5 in percent mode is stored as 0.05.
            minSlope = (float) UnitConverter.convert(aplicacion.settings.slopeMode, 1, userSlope) / 100;
            sPref.putFloat("min_slp_seg", minSlope);
            sPref.apply();
        } catch (Exception ex) {
            safeToast(R.string.err_val_slope, 3);
            aplicacion.postToMainThread(this::retryMinSlope);
            return;
        }
        // Only reached when both values parsed. The segments are then rebuilt from scratch and
        // marked as modified.
        reloadSegments(true);
    }

    public final void retryMinDistance() {
        showDefaultsDialog();
    }

    public final void retryMinSlope() {
        showDefaultsDialog();
    }

    //Heavy rebuild runs on a worker; the new list is committed on the
//main looper.
    public final void reloadSegments(boolean rebuild) {
        // The progress dialog is dismissed in onSegmentsReloaded on the main thread.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> reloadSegmentsInBackground(rebuild));
    }

    //Runs on a worker: prepares the new list and bounces the commit back to
//the main looper.
    public final void reloadSegmentsInBackground(boolean rebuild) {
        List<SlopeSegment> newSlopes;
        // A forced rebuild, or a track with no stored segments, builds the segments. Otherwise the
        // track's own list is reused and cloned later on the main thread.
        if (rebuild || viewModel.track.getSlopeSegments() == null) {
            newSlopes = SlopeSegments.buildSlopeSegments(viewModel.track);
        } else {
            newSlopes = viewModel.track.getSlopeSegments();
        }
        // The commit runs on the UI thread, because it replaces lists the adapter reads.
        runOnUiThread(() -> onSegmentsReloaded(rebuild, newSlopes));
    }

    //Main-looper continuation once rebuilt segments are ready.
    public final void onSegmentsReloaded(boolean rebuild, List<SlopeSegment> newSlopes) {
        // Skips the commit if the activity is going away, since views and dialogs must not be
        // touched then.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (rebuild) {
            modified = true;
        }
        // Replaces both parallel lists, so every row object is new. That is why the selection is
        // cleared.
        copySegments(newSlopes);
        selectedIndex = -1;
        refresh();
        trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments,
                false, viewModel.drawMarkers, false);
    }

    /**
     * Edits work on clones. A discarded session leaves the segment objects the track holds
     * unchanged until saveAndFinish hands it the new list.
     */
    public final void copySegments(List<SlopeSegment> slopes) {
        viewModel.rows = new ArrayList<>(slopes.size());
        viewModel.slopeSegments = new ArrayList<>(slopes.size());
        for (SlopeSegment s : slopes) {
            SlopeSegment c = s.clone();
            viewModel.slopeSegments.add(c);
            viewModel.rows.add(new SegmentItem(c));
        }
    }

    //The chart data for the split picker is built on a worker; the dialog is
//shown on main.
    public final void startSplitAsync(SegmentItem item) {
        // The split flow is: worker chart build, picker on main, point chosen, confirmation, then
        // splitSegmentAt.
        Aplicacion.instance.getWorkerPool().execute(() -> buildSplitPicker(item));
    }

    //Runs on a worker: chart build, then hop back to main for the dialog.
    public final void buildSplitPicker(SegmentItem item) {
        List<SlopeSegment> soon = item.segment.soons;
        if (soon == null) {
            soon = Collections.singletonList(item.segment);
        }
        EntryDataSet data = SlopeChartHelper.buildChartFromSegments(soon, Color.BLUE);
        Aplicacion.instance.runOnMainThread(() -> showSplitPicker(data, item));
    }

    /**
     * Pick a split position on the small slope chart and split in two
     * segments.
     */
    public final void showSplitPicker(EntryDataSet data, SegmentItem item) {
        if (isFinishing() || destroyed) return;
        // The picker gets its own LineChart, not the row's chart, so the row keeps its own view
        // and data.
        SplitPickerDialog.show(this, new LineChart(this), data, 0,
                (entry, dialog) -> onSplitPointChosen(item, entry, dialog));
    }

    public final void onSplitPointChosen(SegmentItem item, Entry p, DialogFactory dialog) {
        // A pick made while a confirmation is showing is ignored.
        if (dialogOpen) return;
        showSplitConfirm(item, p, dialog);
    }

    public final void showSplitConfirm(SegmentItem item, Entry p, DialogFactory dialog) {
        dialogOpen = true;
        DialogWrapper d = new DialogWrapper.DialogBuilder(this)
                .setMessage(R.string.split_seg)
                .setPositiveButton(R.string.ok, (dd, w) -> confirmSplit(item, p, dialog, dd, w))
                .setTheme(3)
                .setOnDismissListener(dd -> onSplitDismissed(dd))
                .setNegativeButton(R.string.cancel, null).create();
        // The dialog is placed at the bottom, so the picker chart above stays visible while the
        // user confirms.
        d.showAtBottom();
        d.show();
    }

    public final void confirmSplit(SegmentItem item, Entry p, DialogFactory dialog,
                                   DialogInterface dd, int w) {
        // After the split, the picker is dismissed as well as the confirmation.
        splitSegmentAt(item, p);
        dialog.dismiss();
    }

    public final void onSplitDismissed(DialogInterface dd) {
        dialogOpen = false;
    }

    public final void splitSegmentAt(SegmentItem item, Entry p) {
        // The chart's x axis is in display units, so it is divided by distanceFactor. A point at 0
        // or at or past the segment's end, or a segment with no sub-segments, is refused.
        double dist = p.getX() / aplicacion.settings.distanceFactor;
        if (item.segment.soons == null || dist == 0
                || dist >= item.segment.distance) {
            safeToast(R.string.error, 3);
            return;
        }
        List<SlopeSegment> halfStart = new ArrayList<>();
        double cumulDist = 0;
        List<SlopeSegment> lss = item.segment.soons;
        int i = 0, size = lss.size() - 1;
        // Sub-segments are added to the first half while the running distance stays below the
        // split point. The one that crosses it goes to whichever side holds most of it. For
        // example, with sub-distances 100, 200 and 300 and a split at 250, the crossing one ends
        // 50 past the point, which is at most half of 200, so the first half gets two
        // sub-segments.
        for (; i <= size; i++) {
            SlopeSegment ss = lss.get(i);
            cumulDist += ss.distance;
            if (cumulDist < dist) {
                halfStart.add(ss);
            } else {
                double diff = cumulDist - dist;
                // With the split at 150 instead, the crossing sub-segment ends 150 past the point,
                // more than half of 200. It is left to the second half, and the running distance
                // drops back to 100.
                if (diff > ss.distance / 2) {
                    i--;
                    cumulDist -= ss.distance;
                } else {
                    halfStart.add(ss);
                }
                break;
            }
        }
        // Refuses a split that leaves the first half empty or leaves no sub-segment after i. For
        // example, a point at 10 in the example above pushes i to -1, and a point at 550 stops
        // with i at the last index.
        if (i >= size || halfStart.isEmpty()) {
            safeToast(R.string.error, 3);
            return;
        }
        // Copied into a new list, because subList is only a view over the original sub-segment
        // list.
        List<SlopeSegment> halfEnd = new ArrayList<>(lss.subList(i + 1, lss.size()));
        SlopeSegment ssLast = halfEnd.get(0);
        SlopeSegment ssEnd = halfEnd.get(halfEnd.size() - 1);
        SlopeSegment slopeSegment2 = new SlopeSegment();
        // The second half's length is what lies past the running distance. With the split at 250
        // in the example, 600 - 300 gives 300.
        slopeSegment2.distance = item.segment.distance - cumulDist;
        slopeSegment2.soons = halfEnd;
        slopeSegment2.altStart = ssLast.altStart;
        slopeSegment2.dFromStartPoint = ssLast.dFromStartPoint;
        slopeSegment2.iSegStart = ssLast.iSegStart;
        slopeSegment2.iStart = ssLast.iStart;
        slopeSegment2.altEnd = ssEnd.altEnd;
        slopeSegment2.iSegEnd = ssEnd.iSegEnd;
        slopeSegment2.iEnd = ssEnd.iEnd;
        // Average slope is rise over run as a fraction, as elsewhere.
        slopeSegment2.avgSlope = (float) ((slopeSegment2.altEnd - slopeSegment2.altStart) / slopeSegment2.distance);
        // The extreme altitudes and their indexes are taken from the endpoints, picked by whether
        // the half climbs or descends.
        if (slopeSegment2.altEnd >= slopeSegment2.altStart) {
            slopeSegment2.altMax = slopeSegment2.altEnd;
            slopeSegment2.dToMaxAltPoint = slopeSegment2.distance;
            slopeSegment2.altMin = slopeSegment2.altStart;
            slopeSegment2.iMaxAlt = slopeSegment2.iEnd;
            slopeSegment2.iSegMaxAlt = slopeSegment2.iSegEnd;
            slopeSegment2.iMinAlt = slopeSegment2.iStart;
            slopeSegment2.iSegMinAlt = slopeSegment2.iSegStart;
        } else {
            slopeSegment2.dToMinAltPoint = slopeSegment2.distance;
            slopeSegment2.altMax = slopeSegment2.altStart;
            slopeSegment2.altMin = slopeSegment2.altEnd;
            slopeSegment2.iMaxAlt = slopeSegment2.iStart;
            slopeSegment2.iSegMaxAlt = slopeSegment2.iSegStart;
            slopeSegment2.iMinAlt = slopeSegment2.iEnd;
            slopeSegment2.iSegMinAlt = slopeSegment2.iSegEnd;
        }
        // The first half keeps its own start and takes its new end from the last sub-segment it
        // kept.
        ssEnd = halfStart.get(halfStart.size() - 1);
        item.segment.soons = halfStart;
        // Its length is what remains. In the example, 600 - 300 leaves 300.
        item.segment.distance -= slopeSegment2.distance;
        item.segment.altEnd = ssEnd.altEnd;
        item.segment.iSegEnd = ssEnd.iSegEnd;
        item.segment.iEnd = ssEnd.iEnd;
        item.segment.avgSlope = (float) ((item.segment.altEnd - item.segment.altStart) / item.segment.distance);
        if (item.segment.altEnd >= item.segment.altStart) {
            item.segment.altMax = item.segment.altEnd;
            item.segment.dToMaxAltPoint = item.segment.distance;
            item.segment.altMin = item.segment.altStart;
            item.segment.iMaxAlt = item.segment.iEnd;
            item.segment.iSegMaxAlt = item.segment.iSegEnd;
            item.segment.iMinAlt = item.segment.iStart;
            item.segment.iSegMinAlt = item.segment.iSegStart;
        } else {
            item.segment.dToMinAltPoint = item.segment.distance;
            item.segment.altMax = item.segment.altStart;
            item.segment.altMin = item.segment.altEnd;
            item.segment.iMaxAlt = item.segment.iStart;
            item.segment.iSegMaxAlt = item.segment.iSegStart;
            item.segment.iMinAlt = item.segment.iEnd;
            item.segment.iSegMinAlt = item.segment.iSegEnd;
        }
        // The changed row's chart cache is dropped, so it is built again for the shorter
        // sub-segment list.
        item.chartData = null;
        item.chartLoading = false;
        // The new half goes directly after the original in both parallel lists, so they stay
        // aligned.
        int idx2 = viewModel.rows.indexOf(item);
        viewModel.slopeSegments.add(idx2 + 1, slopeSegment2);
        viewModel.rows.add(idx2 + 1, new SegmentItem(slopeSegment2));
        selectedIndex = -1;
        refresh();
        trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments, false,
                viewModel.drawMarkers, false);
        modified = true;
    }

    //The segment list is serialized to JSON and stored in the track's extras
//under the "slp_sgmts" key while the track is saved.
    public final void saveSegmentsJson() {
        // Only fields marked with Gson's @Expose annotation are written to the JSON.
        GsonBuilder b = new GsonBuilder();
        b.excludeFieldsWithoutExposeAnnotation();
        Gson g = b.create();
        try {
            String js = g.toJson(viewModel.slopeSegments);
            // The JSON sits in the track's extras only for the duration of saveOrInsertTrack and
            // is removed afterwards. Any exception is swallowed on the worker.
            viewModel.track.getExtras().putString("slp_sgmts", js);
            TrackDbOps.saveOrInsertTrack(viewModel.track);
            viewModel.track.getExtras().remove("slp_sgmts");
        } catch (Exception e) {
        }
    }

    //Persists segments and closes the activity on user tap.
    public final void saveAndFinish() {
        Intent data = new Intent();
        // The track and the route tracker's overlay receive the edited list before any saving, so
        // the rest of the app sees the change at once.
        viewModel.track.setSlopeSegments(viewModel.slopeSegments);
        RouteTracker tracker = RouteTracker.getInstance();
        tracker.notifyRouteChanged(viewModel.track);
        tracker.getOverlay().loadItems(null, -1);
        // Tracks with an id are saved through TrackDbOps unless the track is the one being
        // recorded. Other tracks are rewritten only when they come from an existing .gpx file.
        // Saving and export both run on workers after finish.
        if (viewModel.track.dbId >= 0) {
            if (viewModel.editable) {
                data.putExtra("updated", true);
                saveSegmentsInBackground();
            } else {
                aplicacion.postToast(R.string.curr_not_editable, 0, 3);
                aplicacion.postToast(R.string.restored_slopes, 0, 2);
            }
        } else if (viewModel.track.sourcePath != null) {
            // Only an existing file whose name ends in .gpx, in any letter case, is rewritten,
            // with the updated track written over it.
            File f = new File(viewModel.track.sourcePath);
            if (f.exists() && f.getName().toLowerCase().endsWith(".gpx")) {
                exportGpxInBackground(f, viewModel.track);
            }
        }
        // RESULT_OK is returned even when nothing could be persisted. "updated" is set only when a
        // database save was queued.
        setResult(RESULT_OK, data);
        finish();
    }

    //Saving runs on worker threads.
    public final void saveSegmentsInBackground() {
        // Submitted to the pool and left to run. The activity finishes right after queuing it.
        aplicacion.getWorkerPool().submit(this::saveSegmentsJson);
    }

    public final void exportGpxInBackground(File f, Track track) {
        aplicacion.getWorkerPool().execute(() -> exportGpx(f, track));
    }

    public static void exportGpx(File f, Track track) {
        // Static, so that the export keeps a reference only to the file and the track, not to the
        // activity.
        GpxWriter.saveGpxFile(f.getAbsolutePath(), track, true, true);
    }

    /**
     * Asked on accept when there are changes. Yes saves and finishes, and No cancels the result
     * and finishes.
     */
    public final void confirmSaveChanges() {
        new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(R.string.confirm_changes)
                .setPositiveButton(R.string.yes, (d, w) -> onSaveConfirmed(d, w))
                .setNegativeButton(R.string.no, (d, w) -> onDiscardConfirmed(d, w))
                .create().show();
    }

    public final void onSaveConfirmed(DialogInterface d, int w) {
        saveAndFinish();
    }

    public final void onDiscardConfirmed(DialogInterface d, int w) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle hook checks mapController, because onCreate can return before creating it
        // when finishIfAppNotStarted is true.
        if (mapController != null) mapController.startView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Map refresh events are handled only while resumed. onPause unregisters the same
        // listener.
        Aplicacion.instance.eventBus.register(EventType.MAP_REFRESH, mapListener);
        if (mapController != null) mapController.resumeView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.eventBus.unregister(EventType.MAP_REFRESH, mapListener);
        if (mapController != null) mapController.pauseView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapController != null) mapController.stopView();
    }

    @Override
    public void onDestroy() {
        if (mapController != null)
            mapController.destroy();
        super.onDestroy();
    }

//Restores a skipped segment: skip flag cleared and chart cache dropped.
    public final void restoreSegmentDialog(SegmentItem item) {
        // Does nothing on a track that is not editable, even though the restore button is shown
        // for its skipped rows.
        if (!viewModel.editable) return;
        new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setTitle(R.string.restore_segment)
                .setPositiveButton(R.string.ok, (d, w) -> restoreSegment(item, d, w))
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    public final void restoreSegment(SegmentItem item, DialogInterface d, int w) {
        // The skip flag is cleared on the shared segment object, so the overlay redraw picks it up
        // from slopeSegments.
        item.segment.skip = false;
        item.chartData = null;
        modified = true;
        refreshItem(indexOfSegment(item.segment));
        trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments,
                false, viewModel.drawMarkers, false);
    }

    public final void showRenameDialog(SegmentItem item, int index) {
        View v = View.inflate(this, R.layout.et_name, null);
        ((TextInputLayout) v.findViewById(R.id.ti)).setHint(R.string.nombre);
        new DialogFactory.Builder(this)
                .setCustomView(v)
                .setTitleRes(R.string.name_seg)
                .setConfirmButtonRes(R.string.ok, (d, w) -> renameSegment(item, v, index, d, w))
                .setCancelButtonRes(R.string.cancel, null)
                .create().show();
    }

    public final void renameSegment(SegmentItem item, View v, int index, DialogInterface d, int w) {
        // The name is taken as typed. An empty string is kept as a name and shown instead of the
        // numbered label.
        item.segment.name = ((EditText) v.findViewById(R.id.et_value)).getText().toString();
        refreshItem(index);
        modified = true;
    }

    //Only segments that are not already skipped can be removed.
    @Override
    public boolean needsConfirmation(int index) {
        // Only an in-range row whose segment is not already skipped asks for confirmation. It
        // reads slopeSegments with the row index, relying on the two lists being parallel.
        return index >= 0 && index < viewModel.rows.size() && !viewModel.slopeSegments.get(index).skip;
    }

    //Removing a row marks its segment as skipped when the track is editable.
    @Override
    public void removeItem(int index) {
        // Removal never deletes the row: it sets skip, so the segment can be restored later. A
        // track that is not editable is left unchanged.
        if (viewModel.editable && index >= 0
                && index < viewModel.rows.size()) {
            viewModel.slopeSegments.get(index).skip = true;
            viewModel.rows.get(index).chartData = null;
            selectedIndex = -1;
            trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments, false,
                    viewModel.drawMarkers, false);
            modified = true;
        }
        // The row is rebound in every case, so it shows the skipped state, or its unchanged state
        // when nothing happened.
        refreshItem(index);
    }

    @Override
    public String getDeleteMessage() {
        return getString(R.string.confirm_skip_segment);
    }

    //Merges every run of adjacent checked segments into a single segment.
    public final void joinAdjacentSegments() {
        // Fewer than two rows can't form a run, so nothing changes and modified stays false.
        if (viewModel.rows.size() < 2) return;
        List<SegmentItem> newRows = new ArrayList<>();
        int lastIndex = viewModel.rows.size() - 1;
        SegmentItem last = viewModel.rows.get(0);
        for (int i = 1; i <= lastIndex; i++) {
            SegmentItem curr = viewModel.rows.get(i);
            // Each neighbour that is checked is folded into the first segment of the run. For
            // example, rows A, B, C and D with B and C checked become A, B+C and D.
            if (last.checked && curr.checked) {
                SlopeSegments.mergeSegment(last.segment, curr.segment);
                // The merged row wraps the earlier segment object in a new item with no cached
                // chart, and stays checked so that the next checked neighbour joins the same run.
                curr = new SegmentItem(last.segment);
                curr.checked = true;
            } else {
                // The loop adds the previous row when a run ends. It adds the current row only on
                // the last pass, because otherwise the next pass adds it as the previous row.
                if (!newRows.contains(last)) newRows.add(last);
                if (i == lastIndex) newRows.add(curr);
            }
            last = curr;
        }
        // Adds the final run, or the final single row, if the loop did not already add it.
        if (!newRows.contains(last)) newRows.add(last);
        viewModel.rows = newRows;
        // slopeSegments is rebuilt from the rows, which keeps the two lists aligned.
        viewModel.slopeSegments = newRows.stream()
                .map(row -> row.segment)
                .collect(Collectors.toList());
        selectedIndex = -1;
        refresh();
        trackOverlay.setTrack(viewModel.track, viewModel.slopeSegments, false,
                viewModel.drawMarkers, false);
        modified = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model is fetched before super.onCreate, so it is already set if the base class
        // calls into this activity during creation.
        viewModel = new ViewModelProvider(this).get(EscalatorViewModel.class);
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Tint used by bindItem for the selected row.
        backgroundColor = getResources().getColor(R.color.gray_rl);
        View mapView = findViewById(R.id.mapaview);
        View mapViewOld = findViewById(R.id.mapaview_old);
        mapController = new TouchMapController((MapViewContract) mapView, (MapViewContract) mapViewOld,
                (ViewGroup) findViewById(R.id.mapViewHolder));
        final SplitView splitView = findViewById(R.id.split_view);
        // When the split between the map and the list is resized, the map is recentred on its own
        // current location.
        splitView.setOnResizeFinalizeListener(() -> recenterOnLocation());
        mapController.showItem(trackOverlay);
        trackOverlay.setDrawing(true);
        initMapFromTrack();
        //Thresholds used to build the slope segments.
        SharedPreferences sPref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // Read from the same profile preference keys that savePreferences writes. 500 and 0.03 are
        // the defaults.
        minDistance = sPref.getFloat("min_dist_slp", 500);
        minSlope = sPref.getFloat("min_slp_seg", 0.03f);
        // Posted to run after onCreate, so that the overlay loads and the map zooms to the track
        // once the views exist.
        aplicacion.postToMainThread(this::loadTrackBounds);
    }

    private void initMapFromTrack() {
        MapSource mapSource = getTrack();
        MapSource start = mapController.getProvider();
        Location loc = new Location("");
        // The chosen map's last stored position and zoom are used, unless the controller already
        // has a provider. In that case its own location and zoom are kept.
        int zoom = mapSource.loadLastPosition(loc);
        loc = start != null ? mapController.getLocation() : loc;
        zoom = start != null ? mapController.getZoomLevel() : zoom;

        mapController.switchMap(mapSource, zoom, 1, false, false, loc, false);
    }

    private void loadTrackBounds() {
        // Skipped if the activity paused before the posted call ran.
        if (paused) return;
        trackOverlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
        if (viewModel.track != null && viewModel.track.getPoints() != null) {
            double[] bounds = viewModel.track.computeBounds(false);
            // Zooms only when the track's bounds have extent in both latitude and longitude.
            if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
                mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], true);
            }
        }
        mapController.invalidateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        //Main menu
        item = menu.add(0, 3, 0, "");
        // Help is always shown. The editing items are added only while the track is editable.
        item.setIcon(IconUtil.getIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Before the view model exists, the editing items are shown. setupContent later hides
        // items 7, 4, 5 and 6 by these ids for a track being recorded.
        if (viewModel == null || viewModel.editable) {
            item = menu.add(0, 4, 0, "");
            item.setTitle(R.string.join_segs);
            item.setIcon(IconUtil.getIcon(R.drawable.botones_bar_unir_xhdpi, aplicacion.settings.iconColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item = menu.add(0, 7, 0, "");
            item.setTitle(R.string.filter_segments2);
            item.setIcon(IconUtil.getIcon(R.drawable.botones_filtrar, aplicacion.settings.iconColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item = menu.add(0, 5, 0, "");
            item.setTitle(R.string.reset_list);
            item.setIcon(IconUtil.getIcon(R.drawable.botones_refresh, aplicacion.settings.iconColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item = menu.add(0, 6, 0, R.string.join_small);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Accept is always shown. mainMenu is kept so that setupContent can hide the editing items
        // later.
        item = menu.add(0, 2, 0, R.string.aceptar);
        item.setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mainMenu = menu;
        return true;
    }

    //Handle click on menu item.
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home and back share this rule: leaving with unsaved changes asks first,
                // otherwise the activity finishes with RESULT_CANCELED.
                if (modified) confirmExit();
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case 1:
                //Cancel without saving.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 2:
                // Accept saves only when something changed. Otherwise it finishes with
                // RESULT_CANCELED, like a plain exit.
                if (modified) confirmSaveChanges();
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case 3:
                new DialogWrapper.DialogBuilder(this)
                        .setTitle(R.string.qa_orux_help)
                        .setMessage(R.string.info_escalator_segs)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
                break;
            case 4:
                joinAdjacentSegments();
                break;
            case 5:
                reloadSegments(true);
                break;
            case 6:
                showJoinSmallDialog();
                break;
            case 7:
                showDefaultsDialog();
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, whether or not it asks before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (modified) confirmExit();
            else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map controller adds its own state to the bundle, and the segment state lives in the
        // view model.
        if (mapController != null) mapController.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 3 is the one openMapSelector uses. Only result code 99 with a map name
        // switches the map, keeping the current location.
        if (requestCode == 3 && intent != null) {
            if (resultCode == 99) {
                String mapaSelected = intent.getStringExtra("mapaName");
                if (mapaSelected != null) {
                    Location loc = mapController.getLocation();
                    MapSource mapSource = aplicacion.logger.findMap(mapaSelected);
                    if (mapSource != null) {
                        // Starts at the middle entry of the map's tiles array. For example, an
                        // array of 18 entries gives zoom 9.
                        int zoom = mapSource.tiles.length / 2;
                        mapController.switchMap(mapSource, zoom, 1, false, false, loc, false);
                    }
                }
            }
        }
    }

    /**
     * Takes a View so that a layout can bind it as a click handler. It opens the map selector only
     * when a map is loaded.
     */
    public void changeMap(View v) {
        openMapSelector();
    }
}
