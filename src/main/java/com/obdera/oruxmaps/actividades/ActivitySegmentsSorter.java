/*
 * Lets the user reorder, reverse, rename, delete and merge the segments of one track, shown both
 * as a list and as a route overlay on a map, and then write the result back. setupContent reads
 * the intent extras, and reloadTrack loads the track on a worker thread from a GPX file or from
 * the database. onTrackLoaded, on the UI thread, builds the SegmentItem list and the overlay and
 * zooms to the track. Each edit updates state.segments and state.track together, redraws, and sets
 * changed so that leaving asks whether to save. Saving runs in the background and then finishes
 * with a result. The data lives in a ViewModel, so it survives activity recreation.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.SplitView;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DistanceCalc;
import unnamed.EventType;
import unnamed.GpxParser;
import unnamed.GpxWriter;
import unnamed.IconUtil;
import unnamed.LastMapState;
import unnamed.MapSource;
import unnamed.ProfileUtils;
import unnamed.ResultListener;
import unnamed.RouteOverlay;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPath;
import unnamed.Waypoint;

public class ActivitySegmentsSorter extends ActivityGenericList implements TouchMapController.ViewListener {

    /**
     * Drives the map views built in onCreate and reports map gestures back through the
     * ViewListener callbacks.
     */
    public TouchMapController mapController;
    /**
     * Holds the segments and the track. It comes from a ViewModelProvider, so on recreation it
     * still holds the loaded track and setupContent skips the reload.
     */
    public SorterState state;
    /**
     * Position in state.segments of the highlighted segment, or -1 when none is highlighted;
     * bindItem paints that row with grayColor.
     */
    public int selectedIndex = -1;
    /**
     * changed makes back, home and accept ask whether to save; moving is true from a drag move
     * until the finger lifts; moveToSelected decides whether selecting a segment zooms to it.
     */
    public boolean changed, moving, moveToSelected = true;
    public final RouteOverlay routeOverlay = new RouteOverlay();
    public int grayColor;
    /**
     * Registered for MAP_UPDATED only between onResume and onPause.
     */
    public final ResultListener eventListener = this::onBusEvent;

    @Override
    public String getDeleteMessage() {
        return getString(R.string.confirm_skip_segment);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.segments_map;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.segments_editor);
    }

    /**
     * Redraws the map on each MAP_UPDATED event, as long as the controller has been built.
     */
    private void onBusEvent(EventType event) {
        if (mapController != null) {
            mapController.refresh();
        }
    }

    @Override
    public ActivityGenericList.GenericViewHolder createViewHolder(ViewGroup parent) {
        return new SegmentViewHolder(getLayoutInflater().inflate(getItemLayoutId(), parent, false));
    }

    /**
     * Compares by reference, not by equals, so it finds the exact TrackPath object; returns -1
     * when the segment is not in the list.
     */
    public final int indexOfSegment(TrackPath segment) {
        for (int i = 0; i < state.segments.size(); i++) {
            if (state.segments.get(i).segment == segment) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highlights a segment in both list and overlay. Both the old and the new row are refreshed so
     * the gray background moves from one to the other.
     */
    public final void selectSegment(TrackPath segment) {
        int previousIndex = selectedIndex;
        selectedIndex = indexOfSegment(segment);
        routeOverlay.setSelectedItem(segment);
        // A one-point segment has equal minimum and maximum, so the check below skips the zoom and
        // refresh for it.
        double[] bounds = segment.computeBounds(false);
        // only move the map when the segment has a valid extent
        if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
            if (moveToSelected) {
                mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], moveToSelected);
            }
            mapController.refresh();
        }
        if (previousIndex >= 0) {
            refreshItem(previousIndex);
        }
        refreshItem(selectedIndex);
    }

    /**
     * Rebuilds the overlay from state.track after any structural change. Passing false keeps the
     * current highlight, which reverseSegments relies on.
     */
    public final void resetOverlay(boolean clearSegment) {
        if (clearSegment) {
            selectedIndex = -1;
            routeOverlay.setSelectedItem(null);
        }
        routeOverlay.clearTracks();
        routeOverlay.removeTracks(state.track);
        routeOverlay.setTracks(state.track, null);
        routeOverlay.loadItems(null, -1);
    }

    /**
     * Completes a drag: onItemMoved only reorders state.segments, and on finger-up this pushes the
     * new order into the track and recomputes every start distance.
     */
    @Override
    public void onItemTouch(View itemView, MotionEvent event) {
        if (!moving) {
            return;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_UP) {
            return;
        }
        moving = false;
        List<TrackPath> segments = new ArrayList<>();
        // Running sum of lengths; with lengths 100, 250 and 50 the start distances become 0, 100
        // and 350.
        double offset = 0.0D;
        for (SegmentItem item : state.segments) {
            item.startDistance = offset;
            offset += item.segment.length;
            segments.add(item.segment);
        }
        state.track.setSegments(segments);
        // Clears the highlight because selectedIndex may point at a different segment after the
        // reorder.
        resetOverlay(true);
        refresh();
    }

    /**
     * Replaces the list with one SegmentItem per path, in path order, with each start distance
     * equal to the summed length of all earlier paths. It resets every selected flag to false.
     */
    public final void rebuildSegmentList(List<TrackPath> paths) {
        state.segments = new ArrayList<>(paths.size());
        double offset = 0.0D;
        for (TrackPath path : paths) {
            state.segments.add(new SegmentItem(path, offset));
            offset += path.length;
        }
    }

    /**
     * The request code 3 is matched again in onActivityResult.
     */
    private void openMapSelector() {
        if (mapController.hasMap()) {
            startActivityForResult(new Intent(this, ActivityMapSelector3.class), 3);
        }
    }

    /**
     * Skipped while paused, so a delayed centering posted before a pause does not touch the paused
     * map.
     */
    public final void moveMapTo(double lat, double lon) {
        if (paused) {
            return;
        }
        mapController.centerAt(lat, lon);
        mapController.refresh();
    }

    public void changeMap(View view) {
        openMapSelector();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapController != null) {
            mapController.saveState(outState);
        }
    }

    /**
     * Parses the GPX file and keeps only its first track; an empty parse leaves state.track null,
     * which onTrackLoaded treats as a failure and finishes. Parse and I/O errors are swallowed
     * with the same outcome as an empty file.
     */
    private void loadSegmentsFromFile() {
        if (state.filePath == null) {
            return;
        }
        File file = new File(state.filePath);
        if (!file.exists()) {
            return;
        }
        try (FileInputStream inputStream = new FileInputStream(file)) {
            GpxParser importer = new GpxParser();
            ArrayList tracks = importer.parseGpx(file.getAbsolutePath(), inputStream);
            for (Track track : (ArrayList<Track>) tracks) {
                track.sourcePath = state.filePath;
                // Each parsed track gets its source path so saveTrack can later write back to the
                // same file.
                track.accumulateSegments();
            }
            state.track = tracks.isEmpty() ? null : (Track) tracks.get(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a blocking progress dialog; saveTrackFile dismisses it and finishes the activity once
     * the write completes.
     */
    private void saveTrackInBackground(File outputFile, Track track) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> saveTrackFile(outputFile, track));
    }

    private void saveTrackDbInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(this::saveTrackToDb);
    }

    /**
     * A track with a non-negative dbId came from the database and is saved there. Any other track
     * is written as GPX over its sourcePath.
     */
    private void saveTrack() {
        if (state.track.dbId >= 0L) {
            saveTrackDbInBackground();
        } else {
            saveTrackInBackground(new File(state.track.sourcePath), state.track);
        }
    }

    /**
     * Picks the last used online or offline map, depending on which was used last, and falls back
     * to the default map when that name is no longer known.
     */
    private MapSource resolveMap() {
        LastMapState lastMap = new LastMapState();
        lastMap.load("");
        MapSource mapSource;
        if (lastMap.lastWasOnline) {
            mapSource = aplicacion.logger.findMap(lastMap.onlineMapName);
            if (mapSource == null) {
                mapSource = aplicacion.logger.getDefaultMap();
            }
        } else {
            mapSource = aplicacion.logger.findMap(lastMap.offlineMapName);
            if (mapSource == null) {
                mapSource = aplicacion.logger.getDefaultMap();
            }
        }
        return mapSource;
    }

    /**
     * Merges each run of consecutive checked segments into the first segment of the run. For
     * example, flags checked, checked, unchecked, checked, checked turn five segments into three:
     * 0+1, 2, 3+4.
     */
    private void joinSegments() {
        if (state.segments.size() < 2) {
            return;
        }
        int lastIndex = state.segments.size() - 1;
        SegmentItem merged = state.segments.get(0);
        // A copy of the track's list, so segments can be removed while the list order is still
        // being walked.
        List<TrackPath> newSegments = new ArrayList<>(state.track.getSegments());
        for (int i = 1; i <= lastIndex; i++) {
            SegmentItem next = state.segments.get(i);
            if (merged.selected && next.selected) {
                // Points are appended in list order, and then distances are recomputed over the
                // combined point list.
                merged.segment.getPoints().addAll(next.segment.getPoints());
                merged.segment.setPointsWithDistances(merged.segment.getPoints());
                newSegments.remove(next.segment);
            } else {
                // An unchecked segment, or a checked one after an unchecked one, starts a new
                // merge target, so only adjacent checked segments merge.
                merged = next;
            }
        }
        state.track.setSegments(newSegments);
        // Rebuilding clears every checkbox and recomputes start distances for the merged list.
        rebuildSegmentList(state.track.getSegments());
        resetOverlay(true);
        refresh();
        changed = true;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_segments;
    }

    @Override
    public int getDragFlags() {
        return 3;
    }

    @Override
    public int getDataCount() {
        // Reports zero rows until a track is loaded and the list built.
        return state.segments == null ? 0 : state.segments.size();
    }

    public static void setSegmentChecked(SegmentItem item, CompoundButton buttonView, boolean isChecked) {
        item.selected = isChecked;
    }

    /**
     * Fills one recycled row. Every listener and tag is reset here, because a holder can
     * previously have shown another segment.
     */
    @Override
    public void bindItem(int position, View convertView, ActivityGenericList.GenericViewHolder holder) {
        SegmentItem item = state.segments.get(position);
        convertView.setEnabled(true);
        SegmentViewHolder viewHolder = (SegmentViewHolder) holder;
        // The old listener is removed before setChecked; otherwise it would fire and write this
        // state into the segment the row showed before.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(item.selected);
        viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> setSegmentChecked(item, buttonView, isChecked));
        viewHolder.mainRow.setTag(item);
        viewHolder.secondRow.setTag(item);
        View.OnClickListener rowClickListener = this::onSegmentItemClick;
        viewHolder.mainRow.setOnClickListener(rowClickListener);
        viewHolder.secondRow.setOnClickListener(rowClickListener);
        viewHolder.editButton.setVisibility(View.VISIBLE);
        viewHolder.editButton.setTag(item);
        viewHolder.editButton.setOnClickListener(this::onRevertClick);
        viewHolder.editButton2.setTag(item);
        // Captures the bind-time position, which renameSegment uses to refresh that row.
        viewHolder.editButton2.setOnClickListener(v -> onRenameClick(position, v));
        viewHolder.mainRow.setBackgroundColor(position == selectedIndex ? grayColor : Color.TRANSPARENT);
        viewHolder.nameView.setText(item.segment.getName());
        double startDistance = item.startDistance * aplicacion.settings.distanceFactor;
        // Values above 1 use one decimal and smaller ones three, so 12.345 shows as 12.3 and 0.25
        // as 0.250, in the configured distance unit.
        viewHolder.distStartView.setText(String.format(Locale.getDefault(), startDistance > 1.0D ? "%.1f %s" : "%.3f %s", startDistance, aplicacion.settings.distanceUnit));
        double distance = item.segment.length * aplicacion.settings.distanceFactor;
        viewHolder.distView.setText(String.format(Locale.getDefault(), distance > 1.0D ? "%.1f %s" : "%.3f %s", distance, aplicacion.settings.distanceUnit));
        double ascent = item.segment.ascent * aplicacion.settings.altitudeFactor;
        viewHolder.ascentView.setText(String.format(Locale.getDefault(), "%.1f %s", ascent, aplicacion.settings.altitudeUnit));
        convertView.setTag(item);
    }

    public final void onSegmentItemClick(View v) {
        SegmentItem item = (SegmentItem) v.getTag();
        selectSegment(item.segment);
    }

    public final void onRevertClick(View view) {
        confirmRevertSegment((SegmentItem) view.getTag());
    }

    public final void confirmRevertSegment(SegmentItem item) {
        new DialogWrapper.DialogBuilder(this).setTitle(R.string.warning).setMessage(R.string.revert_segment)
                .setPositiveButton(R.string.yes, (dialog, which) -> reverseSegments(item, dialog, which))
                .setNegativeButton(R.string.no, null).create().show();
    }

    /**
     * Reverses the segment's point order in a copy and stores it. The highlight is kept, and the
     * list order and start distances are left as they are.
     */
    public final void reverseSegments(SegmentItem item, DialogInterface dialog, int which) {
        ArrayList reversed = new ArrayList<>(item.segment.getPoints());
        Collections.reverse(reversed);
        item.segment.setPoints(reversed);
        resetOverlay(false);
        changed = true;
    }

    public final void onRenameClick(int position, View view) {
        showRenameDialog((SegmentItem) view.getTag(), position);
    }

    public final void showRenameDialog(SegmentItem item, int position) {
        View dialogView = View.inflate(this, R.layout.et_name, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.ti);
        inputLayout.setHint(R.string.nombre);
        new DialogFactory.Builder(this).setCustomView(dialogView).setTitleRes(R.string.name_seg)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> renameSegment(item, dialogView, position, dialog, which))
                .setCancelButtonRes(R.string.cancel, null).create().show();
    }

    /**
     * Reads the typed name from the inflated dialog layout and refreshes only that row.
     */
    public final void renameSegment(SegmentItem item, View dialogView, int position, DialogInterface dialog, int which) {
        EditText editText = dialogView.findViewById(R.id.et_value);
        item.segment.setName(editText.getText().toString());
        refreshItem(position);
        changed = true;
    }

    /**
     * Moves the item by adjacent swaps, so the others shift by one. Moving 0 to 2 in [A, B, C]
     * gives [B, C, A]. The track is not updated until onItemTouch sees the finger lift.
     */
    @Override
    public void onItemMoved(int fromPos, int toPos) {
        moving = true;
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(state.segments, i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(state.segments, i, i - 1);
            }
        }
        moveItem(fromPos, toPos);
        changed = true;
    }

    /**
     * Removes by the same index from both lists, which assumes the list and the track's segment
     * list share one order; onItemTouch keeps them aligned after drags.
     */
    @Override
    public void removeItem(int position) {
        if (position >= 0 && position < state.segments.size()) {
            state.segments.remove(position);
            List<TrackPath> current = new ArrayList<>(state.track.getSegments());
            current.remove(position);
            state.track.setSegments(current);
            rebuildSegmentList(state.track.getSegments());
            // The highlight is cleared only when the removed segment was the highlighted one;
            // otherwise a later highlighted segment moves up one index.
            resetOverlay(position == selectedIndex);
            if (position < selectedIndex) {
                selectedIndex--;
            }
            changed = true;
        }
        refreshItem(position);
    }

    /**
     * Scrolls the list to the row and highlights it, which may also zoom the map.
     */
    public final void selectSegmentAt(int position) {
        recyclerView.smoothScrollToPosition(position);
        selectSegment(state.segments.get(position).segment);
    }

    /**
     * Yes saves and finishes after the background write; No discards the edits and finishes with
     * RESULT_CANCELED.
     */
    public final void confirmExit() {
        new DialogWrapper.DialogBuilder(this).setTitle(R.string.warning).setMessage(R.string.confirm_changes)
                .setPositiveButton(R.string.yes, (dialog, which) -> onConfirmSaveYes(dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> onExitWithoutSaving(dialog, which))
                .create().show();
    }

    public final void onConfirmSaveYes(DialogInterface dialog, int which) {
        saveTrack();
    }

    public final void onExitWithoutSaving(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Handles the map picker opened by openMapSelector. The chosen map is opened at its middle
     * tile level, for example level 5 when it has 10, centered on the current location.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && data != null && resultCode == 99 && data.getStringExtra("mapaName") != null) {
            String mapName = data.getStringExtra("mapaName");
            Location currentLocation = mapController.getLocation();
            MapSource mapSource = aplicacion.logger.findMap(mapName);
            if (mapSource != null) {
                mapController.switchMap(mapSource, mapSource.tiles.length / 2, 1.0F, false, false, currentLocation, false);
            }
        }
    }

    /**
     * Loads the track whose id came from the intent; -1 means no id was given and leaves
     * state.track unchanged.
     */
    public final void loadTrackFromDb() {
        if (state.trackId != -1L) {
            state.track = TrackDbOps.loadTrack(state.trackId, true, true, false);
        }
    }

    /**
     * Runs on the UI thread after the worker load, and does nothing if the activity was torn down
     * in the meantime. A null track means the load failed and the activity closes.
     */
    public final void onTrackLoaded(boolean reloadRequested) {
        if (destroyed || isFinishing()) {
            return;
        }
        dismissProgressDialog();
        if (state.track == null) {
            finish();
            return;
        }
        // A reset from the menu discards the edits in memory, so it is counted as a change and
        // leaving will ask whether to save.
        if (reloadRequested) {
            changed = true;
        }
        rebuildSegmentList(state.track.getSegments());
        refresh();
        resetOverlay(true);
        if (mapController.hasMap() && state.track.getFirstPoint() != null) {
            double[] bounds = state.track.computeBounds(false);
            if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
                mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], true);
            }
        }
    }

    /**
     * Runs on a worker thread. A file path takes precedence over a database id, and the result is
     * always handed back through runOnUiThread.
     */
    public final void loadTrackData(boolean reloadRequested) {
        if (state.filePath != null) {
            loadSegmentsFromFile();
        } else {
            loadTrackFromDb();
        }
        runOnUiThread(() -> onTrackLoaded(reloadRequested));
    }

    public final void reloadTrack(boolean reloadRequested) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> loadTrackData(reloadRequested));
    }

    /**
     * On a fresh start it reads the file path or track id from the intent and closes if neither is
     * given. When the ViewModel already holds a track, after recreation, it only rebuilds the
     * overlay.
     */
    @Override
    public void setupContent(Bundle savedInstanceState) {
        if (state.track == null) {
            state.filePath = getIntent().getStringExtra("escalator_tk");
            state.trackId = getIntent().getLongExtra("escalator_id", -1L);
            if (state.filePath == null && state.trackId == -1L || finishIfAppNotStarted()) {
                finish();
                return;
            }
            reloadTrack(false);
        } else {
            resetOverlay(false);
        }
    }

    /**
     * Waits 50 ms so the map view has its new size after a split resize before it is centered.
     */
    public final void centerMapDelayed(double lat, double lon) {
        aplicacion.postDelayed(() -> moveMapTo(lat, lon), 50L);
    }

    /**
     * Keeps the map centered on the same spot after the split between list and map is resized.
     */
    private void onSplitResized() {
        Location center = mapController.getLocation();
        centerMapDelayed(center.getLatitude(), center.getLongitude());
    }

    /**
     * Opens the resolved map. When the controller already shows a map, its center and zoom are
     * kept; otherwise the map's own saved position is used.
     */
    private void showTrackOnMap() {
        MapSource fallbackMap = resolveMap();
        MapSource currentMap = mapController.getProvider();
        Location center = new Location("");
        int zoom = fallbackMap.loadLastPosition(center);
        if (currentMap != null) {
            center = mapController.getLocation();
            zoom = mapController.getZoomLevel();
        }
        mapController.switchMap(fallbackMap, zoom, 1.0F, false, false, center, false);
        // Posted so the overlay is loaded and zoomed only after switchMap has set the provider.
        aplicacion.postToMainThread(this::updateMapBounds);
    }

    /**
     * Loads the overlay for the current map and zoom, then zooms to the whole track once it has
     * points and a non-degenerate extent.
     */
    private void updateMapBounds() {
        if (paused) {
            return;
        }
        routeOverlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
        if (state.track != null && state.track.getFirstPoint() != null) {
            double[] bounds = state.track.computeBounds(false);
            if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
                mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], true);
            }
        }
        mapController.refresh();
    }

    /**
     * The state is assigned before super.onCreate, so it is already set if the base class calls
     * setupContent or getDataCount during creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        state = new ViewModelProvider(this).get(SorterState.class);
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) {
            return;
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        grayColor = getResources().getColor(R.color.gray_rl);

        MapViewContract mapView = (MapViewContract) findViewById(R.id.mapaview);
        MapViewContract oldMapView = (MapViewContract) findViewById(R.id.mapaview_old);
        mapController = new TouchMapController(mapView, oldMapView, findViewById(R.id.mapViewHolder));
        SplitView splitView = findViewById(R.id.split_view);
        splitView.setOnResizeFinalizeListener(this::onSplitResized);
        mapController.setViewListener(this);
        mapController.showItem(routeOverlay);
        routeOverlay.setDrawing(true);
        routeOverlay.setPathsEnabled(true);

        // Restores the auto-move setting that menu item 6 stores under the same key.
        moveToSelected = ProfileUtils.getDefaultPrefs().getBoolean("mv_to_sg_sel", true);
        showTrackOnMap();
    }

    /**
     * Item ids are matched in onOptionsItemSelected: 2 accept, 3 help, 4 join, 5 reset, 6
     * auto-move toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem helpItem = menu.add(0, 3, 0, "");
        helpItem.setIcon(IconUtil.tintIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor));
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem joinItem = menu.add(0, 4, 0, "");
        joinItem.setTitle(R.string.join_segs);
        joinItem.setIcon(IconUtil.tintIcon(R.drawable.botones_bar_unir_xhdpi, aplicacion.settings.iconColor));
        joinItem.setShowAsAction(0);
        MenuItem reloadItem = menu.add(0, 5, 0, "");
        reloadItem.setTitle(R.string.reset_list);
        reloadItem.setIcon(IconUtil.tintIcon(R.drawable.botones_refresh, aplicacion.settings.iconColor));
        reloadItem.setShowAsAction(0);
        MenuItem moveItem = menu.add(0, 6, 0, "");
        moveItem.setChecked(moveToSelected);
        moveItem.setTitle(R.string.move_auto);
        moveItem.setCheckable(true);
        moveItem.setShowAsAction(0);
        MenuItem saveItem = menu.add(0, 2, 0, R.string.aceptar);
        saveItem.setIcon(IconUtil.tintIcon(R.drawable.botones_ok, aplicacion.settings.iconColor));
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        if (mapController != null) {
            mapController.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (changed) {
                confirmExit();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            // Accept and the home button act like back: save if confirmed, else cancel.
            case 2:
                if (changed) {
                    confirmExit();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case 3:
                new DialogWrapper.DialogBuilder(this).setTitle(R.string.qa_orux_help).setMessage(R.string.info_tweak_segs)
                        .setPositiveButton(R.string.ok, null).create().show();
                break;
            case 4:
                joinSegments();
                break;
            case 5:
                reloadTrack(true);
                break;
            case 6:
                // Flips the setting, updates the checkmark and persists it for the next session.
                moveToSelected = !moveToSelected;
                item.setChecked(moveToSelected);
                ProfileUtils.getDefaultPrefs().edit().putBoolean("mv_to_sg_sel", moveToSelected).apply();
                break;
            case 1:
                setResult(RESULT_CANCELED);
                finish();
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.eventBus.unregister(EventType.MAP_UPDATED, eventListener);
        if (mapController != null) {
            mapController.pauseView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.eventBus.register(EventType.MAP_UPDATED, eventListener);
        if (mapController != null) {
            mapController.resumeView();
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

    @Override
    public void onTrimMemory(int level) {
        // Frees the map view's resources once the UI is no longer visible.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mapController.releaseView();
        }
        super.onTrimMemory(level);
    }

    public final void finishWithResultOk() {
        dismissProgressDialog();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns the track's database id under tk_id so the caller can find the saved track.
     */
    public final void finishWithTrackId() {
        dismissProgressDialog();
        Intent result = new Intent();
        result.putExtra("tk_id", state.track.dbId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Runs on a worker thread. Segment totals are accumulated and extras cleared before writing,
     * and the activity then finishes on the UI thread.
     */
    public final void saveTrackToDb() {
        state.track.accumulateSegments();
        state.track.extras = null;
        TrackDbOps.saveOrInsertTrack(state.track);
        runOnUiThread(this::finishWithTrackId);
    }

    /**
     * Writes the given track to GPX on a worker thread, then finishes with RESULT_OK on the UI
     * thread.
     */
    public final void saveTrackFile(File outputFile, Track track) {
        state.track.accumulateSegments();
        state.track.extras = null;
        GpxWriter.saveGpxFile(outputFile.getAbsolutePath(), track, true, true);
        runOnUiThread(this::finishWithResultOk);
    }

    @Override
    public void onPan(float x, float y) {

    }

    @Override
    public boolean onFling(float x, float y) {
        return false;
    }

    /**
     * Treats the gesture point as a hit test: it maps screen coordinates into the overlay,
     * collects the items under that point, and highlights the first listed segment that owns one
     * of them. Always returns false.
     */
    @Override
    public boolean onPinch(float x, float y) {
        if (mapController.getProvider() == null) {
            return false;
        }

        int[] value = mapController.transformPoint((int) x, (int) y, new int[]{0, 0});
        List<Waypoint> points = new ArrayList<>();
        mapController.collectOverlayItems(points, value[0], value[1]);
        if (!points.isEmpty()) {
            for (Waypoint w : points) {
                int pos = 0;
                for (SegmentItem item : state.segments) {
                    if (item.segment == w.trackPath) {
                        selectSegmentAt(pos);
                        return false;
                    }
                    pos++;
                }
            }
        }
        return false;
    }

    /**
     * Survives configuration changes, so a rotation keeps the loaded track and all edits. filePath
     * and trackId record where the track came from.
     */
    public static class SorterState extends ViewModel {
        public List<SegmentItem> segments;
        public Track track;
        public String filePath;
        public long trackId = -1L;
        public boolean moveAutoEnabled = true;
    }

    /**
     * Caches the row's views once per inflated row so bindItem does not look them up again on each
     * bind.
     */
    public static class SegmentViewHolder extends ActivityGenericList.GenericViewHolder {
        public TextView nameView;
        public TextView createdView;
        public TextView distStartView;
        public TextView ascentView;
        public TextView distView;
        public CheckBox checkBox;
        public View mainRow;
        public View secondRow;
        public ImageView editButton;
        public ImageView editButton2;

        public SegmentViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.tv_name);
            this.createdView = itemView.findViewById(R.id.tv_creada);
            this.distStartView = itemView.findViewById(R.id.tv_dist_start);
            this.ascentView = itemView.findViewById(R.id.tv_desnivel_up);
            this.distView = itemView.findViewById(R.id.tv_dist);
            this.checkBox = itemView.findViewById(R.id.cb);
            this.mainRow = itemView.findViewById(R.id.ll_m);
            this.secondRow = itemView.findViewById(R.id.ll_s);
            this.editButton = itemView.findViewById(R.id.iv_edit);
            this.editButton2 = itemView.findViewById(R.id.iv_edit2);
        }
    }

    /**
     * One list row. startDistance is the summed length of the segments before it in list order,
     * and selected mirrors the row checkbox that joinSegments reads.
     */
    public static class SegmentItem {
        public final TrackPath segment;
        public double startDistance;
        public boolean selected;

        public SegmentItem(TrackPath path, double startDistance) {
            this.segment = path;
            this.startDistance = startDistance;
        }
    }
}
