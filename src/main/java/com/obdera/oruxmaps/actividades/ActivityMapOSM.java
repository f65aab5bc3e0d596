/*
 * Lets the user build a query for OSM data from up to two tapped map points forming a bounding
 * box, optional ids, users, an area name and a list of tag filters, then downloads matching nodes
 * on a background task and draws them on the map. Taps feed selectionOverlay, and the bottom-sheet
 * checkboxes and fields feed buildQuery. runTagSearch saves the tags and calls startSearch, whose
 * result passes through showResultsDialog to addFoundNodes and resultsOverlay. tagList is shared
 * by the adapter, search, saving and loading, while historyList is read from preferences in
 * onCreate and written back, capped at 30, in onDestroy.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.ArrayUtils;
import unnamed.AlertDialogWrapper;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DrawingOverlay;
import unnamed.EventLogger;
import unnamed.EventType;
import unnamed.FileUtils;
import unnamed.GeoPoint;
import unnamed.IconUtil;
import unnamed.CancelableTask;
import unnamed.MapGeometry;
import unnamed.MapSource;
import unnamed.MessageDialogFragment;
import unnamed.OsmSync;
import unnamed.PixelPoint;
import unnamed.ProfileUtils;
import unnamed.ResultListener;
import unnamed.TagFilterDialogs;
import unnamed.Track;
import unnamed.SingleTrackOverlay;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.WaypointInfoBinder;

public class ActivityMapOSM extends ActivityAbstractMap {
    /**
     * Filter lines in the order TagAdapter shows them; every change to this list is followed by
     * the matching notify call on the adapter so positions stay in step.
     */
    public final List tagList;
    public RecyclerView tagsRecyclerView;
    public EditText idsEditText, usersEditText, areaEditText;
    public CheckBox bboxCheckBox, exportCheckBox, exclCheckBox, areaCheckBox, tagsCheckBox, idsCheckBox, usersCheckBox;
    public SingleTrackOverlay resultsOverlay;
    public DrawingOverlay selectionOverlay;
    /**
     * Set once a found node is stored; makes both home and back finish with RESULT_OK.
     */
    public boolean wptInserted = false;
    /**
     * Recently used tags, newest at index 0; stored in preferences joined with "|" and split on it
     * again in onCreate.
     */
    public List historyList = new ArrayList<>();
    /**
     * Comes from the "search" intent extra; presets the exclude checkbox and picks OSM_NODE_SEARCH
     * instead of OSM_NODE for downloaded nodes.
     */
    public boolean searchMode;
    /**
     * Kept in a field so the same instance registered in onResume is the one unregistered in
     * onPause.
     */
    public final ResultListener pointListener = (evt) -> {
        onMapEvent(evt);
    };

    public ActivityMapOSM() {
        super();
        tagList = new ArrayList<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data1) {
        super.onActivityResult(requestCode, resultCode, data1);
        // Matches the request code used by launchFileChooser; only the first chosen file is
        // loaded, and a cancel or an empty result leaves the tags unchanged.
        if (requestCode == 99) {
            String f = null;
            if (resultCode == Activity.RESULT_OK) {
                final List files = (List) data1.getSerializableExtra("results");
                if ((files != null) && (files.size() > 0)) {
                    f = ((LocalFile) files.get(0)).getAbsolutePath();
                }
            }
            if (f != null) loadTagsFromFile(f);
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        // Read before super.onCreate so it is already set for any setup run from there;
        // setupBottomSheet reads it for the exclude checkbox.
        searchMode = getIntent().getBooleanExtra("search", false);
        super.onCreate(paramBundle);
        // Stops here when finishIfAppNotStarted reports the activity is closing, so nothing below
        // runs.
        if (finishIfAppNotStarted()) return;
        setActionBar(getString(R.string.osm_act));
        final String tagsStr = ProfileUtils.getDefaultPrefs().getString("tags_osm_s", "").trim();
        final List tags;
        if (!tagsStr.isEmpty()) {
            // Tags are stored as one string joined with "====" by runTagSearch, e.g. "a=b====c=d"
            // gives two tags; the empty check avoids splitting "" into one empty tag.
            tags = ArrayUtils.toList(tagsStr.split("===="));
        } else tags = Collections.emptyList();
        this.tagList.addAll(tags);
        final String histo = ProfileUtils.getDefaultPrefs().getString("osm_histo", "");
        // An empty preference splits into a single empty item, which the filter drops so history
        // starts empty.
        final String[] items = histo.split("\\|");
        this.historyList.addAll(Stream.of(items).filter(ActivityMapOSM::isNonEmpty).collect(Collectors.toList()));
    }

    public static boolean isNonEmpty(String s) {
        return !s.isEmpty();
    }

    @Override
    public void setupController() {
        mapController.setViewListener(this);
        // The selection overlay holds the tapped points later used as bounding-box corners; the
        // results overlay shows downloaded nodes with labels.
        selectionOverlay = new DrawingOverlay();
        mapController.showItem(selectionOverlay);
        selectionOverlay.setDrawing(true);
        resultsOverlay = new SingleTrackOverlay();
        mapController.showItem(resultsOverlay);
        resultsOverlay.setDrawing(true);
        resultsOverlay.setShowLabels(true);
        // The bottom sheet must be wired here because onPinch, undo and the search all use its
        // checkboxes.
        final ViewGroup bs = findViewById(R.id.bs);
        setupBottomSheet(bs);
    }

    @Override
    public void refreshMapView() {
    }

    @Override
    public boolean onPinch(float p1, float p2) {
        // Without a map source there is no projection to convert the touch, so the touch is
        // ignored.
        if (this.mapController.getMapSource() == null) return false;
        final MapGeometry current = this.mapController.getMapSource().getProjection();
        // Screen coordinates are converted to map pixels; overlay items under that pixel take
        // priority over adding a selection point.
        int[] xy = mapController.transformPoint((int) p1, (int) p2, new int[2]);
        List items = new ArrayList();
        mapController.collectOverlayItems(items, xy[0], xy[1]);
        if (!items.isEmpty()) {
            showPoiChooser(items);
        } else {
            double[] latLon = new double[2];
            current.pixelToLatLon(xy[0], xy[1], latLon);
            // add point to selection
            if (selectionOverlay.getPoints().size() > 1) selectionOverlay.removePoint();
            PixelPoint pp = new PixelPoint(xy[0], xy[1], latLon[1], latLon[0], 0.0F);
            selectionOverlay.addPoint(pp);
            // The bbox checkbox follows the point count: checked only when two points exist.
            bboxCheckBox.setChecked(selectionOverlay.getPoints().size() > 1);
            mapController.refresh();
        }
        return false;
    }

    public final void showPoiChooser(List wps) {
        final Location location1 = new Location(mapController.getLocation());
        // Item clicks go to onPoiItemClick; the size flag differs only when more than one item was
        // hit.
        final Dialog dialog = WaypointInfoBinder.showWaypointList(this, wps, location1, this::onPoiItemClick, false, wps.size() > 1, false, false, false);
        if (dialog != null) dialog.show();
    }

    /**
     * Returns false for every id, including ones it handles.
     */
    public boolean handleMenuItem(int id) {
        // handle item selection
        switch (id) {
            case android.R.id.home:
                if (wptInserted) setResult(Activity.RESULT_OK, new Intent()); // if wpt added
                finish();
                break;
            case R.id.menu_help:
                showHelp();
                break;
            case R.id.menu_search:
                runTagSearch();
                break;
        }
        return false;
    }

    /**
     * Refuses an empty tag list; the confirm button hands the typed name to saveTagsToFile.
     */
    public final void showSaveTagsDialog() {
        final List tags = getTags();
        if (tags.isEmpty()) {
            safeToast(R.string.empty, 3);
            return;
        }
        final View view = View.inflate(this, R.layout.et_name, null);
        final TextInputLayout lay = view.findViewById(R.id.ti);
        lay.setHint(R.string.nombre);
        final EditText editText = view.findViewById(R.id.et_value);
        final TextView tv = view.findViewById(R.id.intro);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.file_name);
        new DialogFactory.Builder(this)
                .setCustomView(view)
                .setTitleRes(R.string.save_tags)
                .setConfirmButtonRes(R.string.ok, (di, i) -> saveTagsToFile(editText, this, di, i))
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Cancel handler of the progress dialog; interrupts the running download task.
     */
    public static void cancelTask(CancelableTask task, DialogInterface dialogInterface) {
        task.interrupt();
    }

    public final void runTagSearch() {
        final List<PixelPoint> wps = this.selectionOverlay.getPoints();
        final String query = buildQuery(wps);
        final boolean export = isExportChecked();
        // The tags are saved before the empty-query check, so they persist even when the search is
        // refused.
        final String tagsStr = (String) getTags().stream().collect(Collectors.joining("====", "", ""));
        ProfileUtils.getDefaultEditor().putString("tags_osm_s", tagsStr).apply();
        if (query == null || query.isEmpty()) {
            safeToast(R.string.err_osm_empty, 3);
            return;
        }
        // Without a bbox or area the user must confirm first; accepting goes through
        // runSearchFromDialog to the same startSearch.
        if (!isBboxOrAreaChecked()) {
            final MessageDialogFragment msgdf = MessageDialogFragment.newInstanceWithType(null, getString(R.string.warn_no_bbox), true, 1);
            msgdf.setAcceptListener(() -> runSearchFromDialog(query, export));
            msgdf.showDialog(getSupportFragmentManager(), "dialog_sss", true);
            return;
        }
        startSearch(query, export);
    }

    public final void runSearchFromDialog(String query, boolean export) {
        startSearch(query, export);
    }

    public final void onPoiItemClick(View v) {
        // now decide whether show or add
        final Waypoint pwp = (Waypoint) v.getTag();
        if (pwp != null) {
            if (v.getId() == R.id.ButtonShowMap) {
                aplicacion.putExtra("poi_data", pwp);
                final Intent data = new Intent();
                data.putExtra("wpt_show", true);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                TrackRepository.persistAsync(pwp);
                safeToast(R.string.wpt_inserted, 4);
                wptInserted = true;
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List getTags() {
        return tagList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate a menu to be displayed in the toolbar
        getMenuInflater().inflate(R.menu.selection_osm_up, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // History keeps newest entries at the front, so the first 30 are the most recent; e.g. 35
        // entries save only indexes 0 to 29.
        if (historyList.size() > 30) {
            historyList = historyList.subList(0, 30);
        }
        final String histo = String.join("|", historyList);
        ProfileUtils.getDefaultEditor().putString("osm_histo", histo).apply();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Sets the result before super handles back so a stored waypoint is reported to the
        // caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && wptInserted) {
            setResult(Activity.RESULT_OK, new Intent()); // if wpt added
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        return handleMenuItem(item.getItemId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume so refresh events stop while paused.
        Aplicacion.instance.eventBus.unregister(EventType.MAP_REFRESH, pointListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Centering is posted to the main thread so it runs after the current resume work.
        aplicacion.postToMainThread(this::centerOnLastLocation);
        Aplicacion.instance.eventBus.register(EventType.MAP_REFRESH, pointListener);
    }

    @Override
    public MapSource getCurrentMap() {
        // When no map is found the activity is finished, but null is still returned to the caller.
        MapSource mapSource = findMapOrDefault("");
        if (mapSource == null) finish();
        return mapSource;
    }

    /* region -----------------map drawing---------------------------------*/


    @Override
    public void centerOnMap() {
        super.centerOnMap();
        if (mapController.hasMap()) {
            final boolean online = this.mapSelection.lastWasOnline;
            // Stored coordinates are scaled integers; dividing by 1e7 gives the value passed to
            // centerAt, e.g. 423456789 becomes 42.3456789.
            final double latD = (online ? this.mapSelection.onlineLat : this.mapSelection.offlineLat) / 1e7;
            final double lonD = (online ? this.mapSelection.onlineLon : this.mapSelection.offlineLon) / 1e7;
            mapController.centerAt(latD, lonD); // center map
        }
    }

    public final void centerOnLastLocation() {
        final Location location = mapController.getLocation();
        mapController.centerAt(location.getLatitude(), location.getLongitude());
    }


    /* region ----------------bottom sheet------------------------------------*/
    public final void setupBottomSheet(View rootView) {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(rootView);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
        });
        exportCheckBox = rootView.findViewById(R.id.cb_export);
        bboxCheckBox = rootView.findViewById(R.id.cb_bbox);
        exclCheckBox = rootView.findViewById(R.id.cb_excl);
        // Exclude is pre-ticked when opened in search mode.
        exclCheckBox.setChecked(searchMode);
        areaCheckBox = rootView.findViewById(R.id.cb_area);
        bboxCheckBox.setOnCheckedChangeListener(this::onBboxChecked);
        areaCheckBox.setOnCheckedChangeListener(ActivityMapOSM::onAreaCheckedChanged);
        areaEditText = rootView.findViewById(R.id.et_area);
        tagsCheckBox = rootView.findViewById(R.id.cb_tags);
        idsCheckBox = rootView.findViewById(R.id.cb_ids);
        idsEditText = rootView.findViewById(R.id.et_ids);
        // Restricts the ids field to digits and commas.
        final InputFilter filter = ActivityMapOSM::filterDigitsAndCommas;
        idsEditText.setFilters(new InputFilter[]{filter});
        usersCheckBox = rootView.findViewById(R.id.cb_users);
        usersEditText = rootView.findViewById(R.id.et_users);
        // tags
        tagsRecyclerView = rootView.findViewById(R.id.rv);
        final TagAdapter tagAdapter = new TagAdapter();
        tagsRecyclerView.setAdapter(tagAdapter);
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No drag directions; a swipe left or right deletes the tag at that row.
        final ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The same position is used for removal and the notify call so list and adapter
                // stay aligned.
                final int arrayPos = viewHolder.getBindingAdapterPosition();
                ActivityMapOSM.getTagList(ActivityMapOSM.this).remove(arrayPos);
                ActivityMapOSM.getTagsRecyclerView((ActivityMapOSM.this)).getAdapter().notifyItemRemoved(arrayPos);
            }
        };
        final ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(tagsRecyclerView);
        final ImageButton btAdd = rootView.findViewById(R.id.bt_add_tag);
        btAdd.setImageDrawable(IconUtil.tint(R.drawable.botones_mas, Aplicacion.instance.settings.iconColor));
        btAdd.setOnClickListener(ActivityMapOSM.this::onAddTagClick);
        final ImageButton btSave = rootView.findViewById(R.id.bt_save_tag);
        btSave.setImageDrawable(IconUtil.tint(R.drawable.botones_bar_guardar_xhdpi, Aplicacion.instance.settings.iconColor));
        btSave.setOnClickListener(ActivityMapOSM.this::onSaveTagClick);
        final ImageButton btImport = rootView.findViewById(R.id.bt_import);
        btImport.setImageDrawable(IconUtil.tint(R.drawable.botones_mapas, Aplicacion.instance.settings.iconColor));
        btImport.setOnClickListener(ActivityMapOSM.this::onImportClick);
        final ImageButton btHistory = rootView.findViewById(R.id.bt_history);
        btHistory.setImageDrawable(IconUtil.tint(R.drawable.botones_lista, Aplicacion.instance.settings.iconColor));
        btHistory.setOnClickListener(ActivityMapOSM.this::onHistoryClick);

    }

    /**
     * Used by loadTagsFromFile to drop lines that are empty after trimming.
     */
    public static boolean isNotBlankTag(String line) {
        return !line.isEmpty();
    }

    /**
     * InputFilter contract: returning null accepts the input, returning "" rejects the whole
     * inserted chunk; e.g. pasting "12,34" is kept but "12,3a" is dropped entirely.
     */
    public static CharSequence filterDigitsAndCommas(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        char char0;
        for (int i = start; i < end; i++) {
            char0 = source.charAt(i);
            if (!Character.isDigit(char0) && char0 != ',') {
                return "";
            }
        }
        return null;
    }

    public final boolean isBboxOrAreaChecked() {
        return bboxCheckBox.isChecked() || areaCheckBox.isChecked();
    }

    public static void onAreaCheckedChanged(CompoundButton cb, boolean b) {
    }

    /**
     * Checking is reverted when fewer than two points exist; unchecking is always allowed, and
     * setChecked(false) re-enters here with b false and returns at once.
     */
    public final void onBboxChecked(CompoundButton cb, boolean b) {
        // check if at least 2 points
        if (!b || selectionOverlay.getPoints().size() >= 2) return;
        bboxCheckBox.setChecked(false);
        Aplicacion.instance.showToastResourceOnMain(R.string.err_bbox, 0, 3);
    }

    public final void onMapEvent(final EventType evt) {
        // Skips the refresh once the activity is finishing.
        if (!this.isFinishing()) mapController.refresh();
    }

    /**
     * Removes a selection point and resyncs the bbox checkbox with the remaining count.
     */
    public void undo(View view) {
        selectionOverlay.removePoint();
        bboxCheckBox.setChecked(selectionOverlay.getPoints().size() > 1);
        mapController.refresh();
    }

    public final void onAddTagClick(View view) {
        showTagInput();
    }

    public final void onSaveTagClick(View view) {
        showSaveTagsDialog();
    }

    public final void onImportClick(View view) {
        importTagsAndSearch();
    }

    public static DrawingOverlay getSelectionOverlay(ActivityMapOSM activityMapOSM) {
        return activityMapOSM.selectionOverlay;
    }

    public static boolean isSearchMode(ActivityMapOSM activityMapOSM) {
        return activityMapOSM.searchMode;
    }

    public final void onHistoryClick(View view) {
        showHistoryDialog();
    }

    /**
     * Array factory used as the toArray generator for user names in buildQuery.
     */
    public static String[] newStringArray(int size) {
        return new String[size];
    }

    public static List getTagList(ActivityMapOSM activityMapOSM) {
        return activityMapOSM.tagList;
    }

    public static RecyclerView getTagsRecyclerView(ActivityMapOSM activityMapOSM) {
        return activityMapOSM.tagsRecyclerView;
    }

    /**
     * Array factory used as the toArray generator for ids in buildQuery.
     */
    public static Long[] newLongArray(int size) {
        return new Long[size];
    }

    /**
     * Trims before parsing; any piece that is not a number becomes -1, e.g. "12, x" gives 12 and
     * -1, and an empty piece from "1,,2" also gives -1.
     */
    public static Number parseIdOrMinusOne(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }


    /* endregion ---------bottom sheet tag list ------------------------*/

    public final void saveTagsToFile(EditText editText, MiSherlockFragmentActivity activity, DialogInterface di, int i) {
        final String nombre = FileUtils.trimString(editText.getText().toString().trim());
        if (nombre.isEmpty()) {
            activity.safeToast(R.string.empty_name, 3);
            return;
        }
        final File out = new File(Aplicacion.instance.settings.rootPath, nombre + ".txt");
        FileUtils.writeLines(out, this.tagList);
        activity.safeToast(getString(R.string.saved_to) + " " + out.getAbsolutePath(), 1);
    }

    /**
     * Reads tagList directly, so it reflects changes only after the notify calls made by the
     * mutating methods.
     */
    public class TagAdapter extends RecyclerView.Adapter {
        @Override
        public TagAdapter.TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagAdapter.TagViewHolder(ActivityMapOSM.this.getLayoutInflater().inflate(R.layout.generic_tv_list, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTag((TagAdapter.TagViewHolder) holder, position);
        }

        /**
         * Shows the tag string at the given position in the row's text view.
         */
        public void bindTag(TagAdapter.TagViewHolder viewHolder, int position) {
            TextView tv;
            tv = viewHolder.itemView.findViewById(R.id.Tv_tipo);
            tv.setText((CharSequence) ActivityMapOSM.getTagList(ActivityMapOSM.this).get(position));
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {

            public TagViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return ActivityMapOSM.getTagList(ActivityMapOSM.this).size();
        }
    }

    /**
     * The task downloads on its own thread, dismisses the progress dialog, then posts onLoaded to
     * the UI thread.
     */
    public final void startSearch(String query, final boolean export) {
        CancelableTask task = new CancelableTask() {
            @Override
            public void run() {
                final OsmSync osm = new OsmSync();
                // Overlay type depends on searchMode, so downloaded nodes are marked differently
                // when opened for search.
                final List nodes = osm.downloadNodes(query, 180000L, export, isSearchMode(ActivityMapOSM.this) ? Waypoint.OVERLAY.OSM_NODE_SEARCH : Waypoint.OVERLAY.OSM_NODE);
                ActivityMapOSM.this.dismissProgressDialog();
                ActivityMapOSM.this.runOnUiThread(() -> this.onLoaded(nodes));
            }

            public final void onLoaded(List found) {
                // Ignores results after cancellation or once the activity is destroyed or
                // finishing; useScreen is true when fewer than two selection points exist, i.e. no
                // bbox.
                if (isCancelled() || destroyed || isFinishing()) return;
                showFoundResults(ActivityMapOSM.this, found, getSelectionOverlay(ActivityMapOSM.this).getPoints().size() < 2);
            }
        };
        // The progress dialog is shown before start, and its cancel action interrupts this task.
        displayProgressDialog(getString(R.string.proceso_largo), di -> cancelTask(task, di), false);
        task.start();
    }

    public final boolean isExportChecked() {
        // Guards against calls before the bottom sheet is set up.
        return this.exportCheckBox != null && this.exportCheckBox.isChecked();
    }

    public static void showFoundResults(ActivityMapOSM activity, List found, boolean useScreen) {
        activity.showResultsDialog(found, useScreen);
    }

    public final void showResultsDialog(List found, boolean useScreen) {
        int size = found.size();
        // Message chosen by count: empty gives the not-found text, more than 1000 the too-many
        // text, otherwise the count, e.g. 250 nodes show found_xx with 250.
        String message = found.isEmpty() ? getString(R.string.err_osm_found) :
                size > 1000 ? getString(R.string.too_much) :
                        getString(R.string.found_xx, size);
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(this)
                .setMessage(message)
                .setTheme(3)
                .setPositiveButton(R.string.ok, (di, i) -> addFoundNodes(found, useScreen, di, i));
        // A cancel button exists only when there are between 1 and 1000 nodes to add.
        if (!found.isEmpty() && found.size() <= 1000) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.create()
                .show();
    }

    public final void addFoundNodes(List found, boolean useScreen, DialogInterface dialogInterface, int i) {
        // OK on an empty or oversized result does nothing, matching the messages above.
        if (found.isEmpty() || found.size() > 1000) return;
        final Track track = new Track();
        // Found nodes become the waypoints of a new track that the results overlay draws.
        track.setWaypoints(found);
        resultsOverlay.setTrackLayer(track, true, false, false);
        resultsOverlay.loadItems(null, -1);
        // Without a bbox the nodes may lie off screen, so the map centers on the first one.
        if (useScreen) mapController.centerAt(((Waypoint) found.get(0)).latitude, ((Waypoint) found.get(0)).longitude);
    }

    public final void showHistoryDialog() {
        if (historyList.isEmpty()) {
            safeToast(R.string.empty, 3);
            return;
        }
        // Picking from history adds a tag filter, so the tags filter is switched on first.
        this.tagsCheckBox.setChecked(true);
        new AlertDialogWrapper.Builder(this)
                .setItems((CharSequence[]) historyList.toArray(new String[0]), ActivityMapOSM.this::onHistorySelected)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.clear, this::clearHistory)
                .setTitleRes(R.string.add_history)
                .create()
                .styleAndShow();
    }

    public final void clearHistory(DialogInterface dialogInterface, int i) {
        // Only the in-memory list is cleared; onDestroy then saves it empty.
        this.historyList.clear();
    }

    public final void onHistorySelected(DialogInterface dialogInterface, int i) {
        // Moves the chosen entry to the front; e.g. history [a,b,c] with c picked becomes [c,a,b]
        // and c is appended to tagList.
        final String tag = (String) historyList.get(i);
        historyList.remove(tag);
        tagList.add(tag);
        historyList.add(0, tag);
        tagsRecyclerView.getAdapter().notifyItemInserted(tagList.size() - 1);
    }

    public final void showTagInput() {
        this.tagsCheckBox.setChecked(true);
        // The dialog starts with empty fields and passes the built tag to addTagText.
        TagFilterDialogs.showTagCreatorDialog(this, "", "", this::addTagText);
    }

    public final void importTagsAndSearch() {
        // Switches the tags filter on and imports; no search is started from here.
        this.tagsCheckBox.setChecked(true);
        importTags();
    }

    public final void importTags() {
        // launchFileChooser is passed as the action tied to the one-time notice keyed
        // "inp_osm_fl".
        EventLogger.showOnce(getString(R.string.imp_osm), "inp_osm_fl", this, this::launchFileChooser);
    }

    public final void launchFileChooser() {
        Intent intent = new Intent(this, MiFileChooserActivity.class);
        // Files only, starting at rootPath and limited by the regex to names ending in .txt in any
        // case; the result arrives in onActivityResult with code 99.
        intent.putExtra(FileChooserActivity._FilterMode, group.pals.android.lib.ui.filechooser.services.IFileProvider.FilterMode.FilesOnly);
        intent.putExtra("rootpath", (Parcelable) new LocalFile(aplicacion.settings.rootPath));
        intent.putExtra("regex_filename_filter", "(?si).*\\.(txt)$");
        startActivityForResult(intent, 99);
    }

    public final void loadTagsFromFile(String fileName) {
        final String content = FileUtils.readFileText(new File(fileName));
        // An empty file adds nothing.
        if (content.isEmpty()) return;
        final List newOnes = Stream.of(content.split("\n")).map(String::trim).filter(ActivityMapOSM::isNotBlankTag).collect(Collectors.toList());
        this.tagList.addAll(newOnes);
        this.historyList.addAll(0, newOnes);
        // New tags were appended at the end, so the inserted range starts at the old size, e.g. 3
        // existing plus 2 new notifies from 3 with count 2.
        this.tagsRecyclerView.getAdapter().notifyItemRangeInserted(tagList.size() - newOnes.size(), newOnes.size());
    }


    public final void addTagText(String tag) {
        // Null or empty input from the dialog is ignored.
        if (tag == null || tag.isEmpty()) return;
        this.tagList.add(tag);
        this.historyList.add(0, tag);
        this.tagsRecyclerView.getAdapter().notifyItemInserted(tagList.size() - 1);
    }

    private void showHelp() {
        final MessageDialogFragment dialog = MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.help_osm, false);
        dialog.showDialog(getSupportFragmentManager(), "dialog_wqe", true);
    }

    /**
     * Each filter is added only when its checkbox is on and its field is not empty after trimming.
     */
    public final String buildQuery(List<PixelPoint> wps) {
        String ids = "", users = "", area = "";
        if (idsCheckBox.isChecked()) ids = idsEditText.getText().toString().trim();
        if (usersCheckBox.isChecked()) users = usersEditText.getText().toString().trim();
        if (areaCheckBox.isChecked()) area = areaEditText.getText().toString().trim();
        final OsmSync.OverpassQuery oq = new OsmSync.OverpassQuery();
        if (bboxCheckBox.isChecked() && wps.size() > 1) {
            GeoPoint wp1 = wps.get(0);
            GeoPoint wp2 = wps.get(1);
            // Min and max make corner order irrelevant, e.g. points (10,5) and (8,7) give the box
            // 8,5 to 10,7.
            oq.inBbox(Math.min(wp1.latitude, wp2.latitude), Math.min(wp1.longitude, wp2.longitude),
                    Math.max(wp1.latitude, wp2.latitude), Math.max(wp1.longitude, wp2.longitude));
        }
        if (!ids.isEmpty()) {
            // Ids are split on commas and parsed one by one; bad pieces become -1 through
            // parseIdOrMinusOne.
            oq.byIds(Stream.of(ids.split(",")).map(ActivityMapOSM::parseIdOrMinusOne).toArray(ActivityMapOSM::newLongArray));
        }
        if (!users.isEmpty()) {
            oq.byUsers(Stream.of(users.split(",")).map(String::trim).toArray(ActivityMapOSM::newStringArray));
        }
        if (!area.isEmpty()) {
            oq.inArea(area.trim());
        }
        // Tags need both the tags checkbox and at least one entry.
        if (tagsCheckBox.isChecked() && !tagList.isEmpty()) {
            oq.withTags(tagList);
        }
        // The exclude checkbox controls the recurse setting of the query.
        oq.recurse(exclCheckBox.isChecked());
        return oq.toQueryString();
    }


    /**
     * Runs the same path as the search menu item.
     */
    public void doSearch(View view) {
        runTagSearch();
    }


    public void openNewMap(View view) {
        openMapSelector();
    }

    @Override
    public int getLayoutId() {
        return R.layout.osm_map;
    }
}
