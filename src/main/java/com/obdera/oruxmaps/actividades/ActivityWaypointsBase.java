/*
 * Runs a waypoint list screen whose list loading, selection and menu dispatch are left to
 * subclasses through abstract methods. The launching intent supplies the reference coordinates,
 * track or POI ids, distance limit and single-selection flag. Taps on the options sheet, the
 * custom-types button and row popup menus end up as integer codes passed to onMenuAction, or start
 * background jobs on the app worker pool: export, file import, OSM batch operations and elevation
 * filling. Those jobs check destroyed and isFinishing before posting back to the UI thread. Chosen
 * ids go back to the caller through setResult codes 636, 575 or 686, with long arrays in the
 * "wpts" or "ruta" extras.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.SearchRecentSuggestions;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import unnamed.ActionMenu;
import unnamed.Dismissable;
import unnamed.DialogFactory;
import unnamed.DeferredTask;
import unnamed.EventType;
import unnamed.IconUtil;
import unnamed.ElevationTools;
import unnamed.AppConstants;
import unnamed.GeoJsonExporter;
import unnamed.GeoMath;
import unnamed.GpxExporter;
import unnamed.GpxWriter;
import unnamed.ItemData;
import unnamed.KmlWriter;
import androidx.collection.LongSparseArray;
import unnamed.ListDialogBuilder;
import unnamed.MessageDialogFragment;
import unnamed.OsmSync;
import unnamed.ProfileUtils;
import unnamed.ResultEmitter;
import unnamed.ResultListener;
import unnamed.TrackDbOps;
import unnamed.ShowcaseViews;
import unnamed.StorageUris;
import android.view.ContextThemeWrapper;
import unnamed.FormatUtils;
import unnamed.Track;
import unnamed.TrackRepository;
import unnamed.TrackImport;
import unnamed.TrackPoint2;
import unnamed.Waypoint;
import unnamed.WaypointInfoBinder;
import unnamed.WptFolders;
import unnamed.CsvParser;
import unnamed.CancellableTask;

abstract public class ActivityWaypointsBase extends MiSherlockFragmentActivity {
    /**
     * Key of the folder currently chosen, starting from WptFolders.getDefaultFolder("_w"); the
     * folder button shows its display name, not this key.
     */
    public String folderName;
    public Button folderButton;
    /**
     * Refreshed from the grid_column_count resource on configuration changes, but only applied
     * when a subclass has created layoutManager.
     */
    public int columnCount;
    public GridLayoutManager layoutManager;

    public View progressContainer;

    /**
     * Reference point for distances in buildItem; a zero in either coordinate, which is also the
     * default when the extra is missing, turns distances off.
     */
    public double latitude;
    public double longitude;
    /**
     * Read from the "dist" extra; Double.MAX_VALUE stands when the extra is absent.
     */
    public double maxDistance = Double.MAX_VALUE;

    /**
     * Set from a primitive getLongExtra with default -1, so it is never null after onCreate; a
     * value above -1, or a non-null poiIds, hides the import button in the options sheet.
     */
    public Long trackId;
    public long[] poiIds;

    public RecyclerView recyclerView;

    /**
     * Item whose popup menu was opened last; onItemActionClick and loadSelectedWaypoint read it
     * after the popup closes.
     */
    public WaypointItem selectedItem;
    /**
     * From the "single" extra; picks the single-selection sheet layout and reduces the row menu to
     * the one "add to route" action.
     */
    public boolean singleSelection;
    /**
     * Gates openFoldersManager; it is false unless a subclass sets it.
     */
    public boolean allowFolders;
    /**
     * Popup currently shown for a row, or null; cancelCurrentTask clears it.
     */
    public ActionMenu contextMenu;
    /**
     * Maps a waypoint groupId to its label; buildItem casts each value to String for the row name.
     */
    public LongSparseArray<Object> labelCache = new LongSparseArray<>();

    // ----- SETUP -----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme from settings is handed to the superclass so it is applied before any layout
        // is inflated.
        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        // When this returns true, onCreate stops before any view is looked up, so none of the
        // fields below are set.
        if (finishIfAppNotStarted())
            return;
        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("lat", 0);
        longitude = intent.getDoubleExtra("lon", 0);
        trackId = intent.getLongExtra("track", -1);
        poiIds = intent.getLongArrayExtra("poiss");
        maxDistance = intent.getDoubleExtra("dist", Double.MAX_VALUE);
        singleSelection = intent.getBooleanExtra("single", false);

        // The subclass layout must contain the toolbar, Tv_nombre, progressContainer,
        // android.R.id.list, folder, bt_midata and new_folder views, because each is dereferenced
        // below without a null check.
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(IconUtil.getTintedDrawable(R.drawable.botones_navigation_menu,
                aplicacion.settings.navIconColor));
        setSupportActionBar(toolbar);
        setActionBar();
        toolbar.setNavigationOnClickListener(v -> showOptionsDialog(v));
        TextView tv = findViewById(R.id.Tv_nombre);
        tv.setText(R.string.waypoints);

        progressContainer = findViewById(R.id.progressContainer);
        recyclerView = findViewById(android.R.id.list);
        new FastScrollerBuilder(recyclerView).useMd2Style().build();

        folderButton = findViewById(R.id.folder);

        Button btCustomTypes = findViewById(R.id.bt_midata);
        // Tag 10 is the action code: clickListener routes it through onCustomClick into
        // onMenuAction(10).
        btCustomTypes.setTag(10);
        btCustomTypes.setVisibility(View.VISIBLE);
        btCustomTypes.setOnClickListener(clickListener);

        Drawable shareDrawable = IconUtil.getTintedDrawable(com.obdera.oruxmapsIGN.R.drawable.carpeta_abierta, aplicacion.settings.folderIconColor);
        // setCompoundDrawablesRelative draws a drawable at its existing bounds, so these half-size
        // bounds are what shrink the icon: a 48x48 icon is shown at 24x24.
        shareDrawable.setBounds(0, 0, (int) (shareDrawable.getIntrinsicWidth() * 0.5), (int) (shareDrawable.getIntrinsicHeight() * 0.5));
        ScaleDrawable sd = new ScaleDrawable(shareDrawable, 0, .5f, .5f);
        // getDrawable hands back the wrapped drawable itself, so the bounds set above are the ones
        // that show.
        folderButton.setCompoundDrawablesRelative(sd.getDrawable(), null, null, null);
        folderButton.setOnClickListener(v -> onFolderButtonClick(v));
        folderName = WptFolders.getDefaultFolder("_w");
        // abbreviate keeps the result at 16 characters, marker included: a 20-character folder
        // name shows its first 15 characters followed by "…".
        folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(folderName), "…", 16));
        ((Button) findViewById(R.id.new_folder)).setOnClickListener(v -> openFoldersManager(v));
        // Called last so that subclasses can use every view and field set up above.
        loadWaypoints(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only search intents are handled; any other new intent is passed to the superclass and
        // otherwise ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String q = intent.getStringExtra(SearchManager.QUERY);
            // The mode value 1 given here has to match the mode the suggestion provider was
            // declared with, or saved queries will not be offered back.
            SearchRecentSuggestions su = new SearchRecentSuggestions(this, MySuggestionProvider.authority, 1);
            su.saveRecentQuery(q, null);
            searchWaypoints(query);
        }
    }

    // ----- LIFECYCLE -----

    @Override
    public void onPause() {
        // The popup is closed first so it does not outlive the visible window; the unregister
        // pairs with the register in onResume, so data-change reloads happen only while the screen
        // is in front.
        cancelCurrentTask();
        Aplicacion.instance.eventBus.unregister(EventType.DATA_CHANGED, eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.eventBus.register(EventType.DATA_CHANGED, eventListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a subclass that uses a GridLayoutManager gets its column count updated; otherwise
        // the change is ignored.
        if (layoutManager != null) {
            this.columnCount = getResources().getInteger(R.integer.grid_column_count);
            layoutManager.setSpanCount(columnCount);
        }
    }

    // ----- MENU -----

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuAction(item.getItemId());
    }

    private void showOptionsDialog(View anchor) {
        final OptionsSheet fragment = new OptionsSheet();
        Bundle args = new Bundle();
        args.putBoolean("single", singleSelection);
        // Importing is hidden when the list was opened for a track or for a given set of POIs;
        // with the -1 default and no poiIds the key is left out and the sheet shows import.
        if (trackId > -1 || poiIds != null)
            args.putBoolean("showImport", false);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "tag");
    }

    public void showItemMenu(View anchor) {
        // The row view's tag carries its WaypointItem; a view without a tag opens no menu.
        selectedItem = (WaypointItem) anchor.getTag();
        if (selectedItem == null)
            return;
        contextMenu = new ActionMenu(anchor);
        final android.view.View.OnClickListener clickListener = v -> onItemActionClick(v);
        // In single mode the one entry gets tag 2, which returns that waypoint. Otherwise tags are
        // array positions, which onItemActionClick maps as 0 details, 1 edit, 2 return waypoint
        // and 3 return as route; any further entry only closes the menu.
        String[] actions = singleSelection
                ? new String[]{getString(R.string.add_to_route)}
                : getResources().getStringArray(R.array.entries_list_wpt_select2);
        for (int i = 0; i < actions.length; i++) {
            ItemData data = new ItemData();
            data.setTitle(actions[i]);
            data.setOnClickListener(clickListener);
            data.setTag(singleSelection ? 2 : i);
            contextMenu.addItem(data);
            contextMenu.setColumns(3);
        }
        contextMenu.show();
    }

    // ----- CLICK HANDLERS -----

    private void onFolderButtonClick(View v) {
        // Code 117 is handled by the subclass's startTask, which receives no parameter.
        startTask(117, null);
    }

    private void openFoldersManager(View v) {
        if (!allowFolders)
            return;
        // Request 777 makes onActivityResult call onFoldersChanged, whatever the result code.
        startActivityForResult(new Intent(this, ActivityFoldersManager.class), 777);
    }

    private void onItemActionClick(View v) {
        if (selectedItem == null)
            return;
        ItemData itemData = (ItemData) v.getTag();
        // Every branch closes the popup through cancelCurrentTask before it acts, so no stale menu
        // remains when another screen opens or this one finishes.
        switch ((Integer) itemData.getTag()) {
            case 0:
                cancelCurrentTask();
                loadSelectedWaypoint();
                break;
            case 1:
                cancelCurrentTask();
                Intent intent = new Intent(this, ActivityWptCreation.class);
                intent.putExtra("poi_id", selectedItem.waypoint.id);
                // Request 9 sends the editor's reply to handleWaypointResult.
                startActivityForResult(intent, 9);
                break;
            case 2:
                cancelCurrentTask();
                long[] array = {selectedItem.waypoint.id};
                getIntent().putExtra("wpts", array);
                // Result 636 with a one-element "wpts" array is the same reply returnWaypoints
                // gives for a multi-selection, but without the "asoverlay" extra.
                setResult(636, getIntent());
                finish();
                break;
            case 3:
                cancelCurrentTask();
                long[] routeArray = {selectedItem.waypoint.id};
                getIntent().putExtra("ruta", routeArray);
                // A single waypoint sent as a route uses result 575, while returnRoute uses 686
                // for the same "ruta" extra.
                setResult(575, getIntent());
                finish();
                break;
            default:
                cancelCurrentTask();
                break;
        }
    }

    // ----- SELECTION & EXPORT -----

    public void exportWaypointsAsync(ArrayList<WaypointItem> waypointsItem, int type) {
        aplicacion.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        // The list is copied so the background job iterates a snapshot even if the UI list
        // changes; the WaypointItem objects themselves are still shared.
        ArrayList<WaypointItem> copy = new ArrayList<>(waypointsItem);
        aplicacion.getWorkerPool().submit(() -> exportWaypoints(copy, type));
    }

    // type: 0 GPX, 1 and 2 KML variants, 3 stored route, 4 CSV, 5 GeoJSON
    public final void exportWaypoints(ArrayList<WaypointItem> waypointsItem, int type) {
        // Only items marked as selected are exported; their ids are reloaded from TrackRepository,
        // so the written data comes from storage rather than from the row models.
        Track track = new Track();
        ArrayList<Long> ids = new ArrayList<>();
        for (WaypointItem wi : waypointsItem) {
            if (wi.selected)
                ids.add(wi.waypoint.id);
        }
        ArrayList<Waypoint> waypoints = TrackRepository.findByIds(ids, false);
        // A stored route (type 3) needs geometry, so each selected waypoint also becomes one track
        // point, in the same order TrackRepository returned them.
        if (type == 3 && !waypoints.isEmpty()) {
            List<TrackPoint2> trackPoints = new ArrayList<>();
            for (Waypoint wpt : waypoints) {
                trackPoints.add(new TrackPoint2(wpt.longitude, wpt.latitude, wpt.altitude, 0));
            }
            track.getCurrent().setPoints(trackPoints);
        }
        track.setWaypoints(waypoints);
        // The name is the waypoint's own name only when exactly one waypoint with a non-empty name
        // is exported; otherwise it is "Waypoints". The suffix "__" plus yyyyMMdd, "_" and HHmm is
        // left off when appendDate is set (the file name then gets the date) and the type is not
        // a route. Routes always get it.
        track.setName(((waypoints.size() == 1 && !waypoints.get(0).getName().isEmpty()) ? waypoints.get(0).getName()
                : "Waypoints") + (Aplicacion.instance.settings.appendDate && type != 3 ? "" : DateFormat.format("__yyyyMMdd'_'HHmm", new Date()).toString()));
        // Type id 1 marks the saved track as a route.
        if (type == 3)
            track.typeId = 1;

        boolean exportResult;
        if (type == 0)
            exportResult = GpxWriter.saveGpxFile(aplicacion.settings.exportDir, track, true, false);
        else if (type == 1)
            exportResult = KmlWriter.exportTrackKml(aplicacion.settings.exportDir, track, false, null, false, false, false);
        else if (type == 2)
            exportResult = KmlWriter.exportTrackKml(aplicacion.settings.exportDir, track, true, null, true, false, true);
        else if (type == 3) {
            // The waypoints are taken off the track before it is stored so the track row holds
            // only geometry; they are then saved linked to the new track id. A dbId of -1 or lower
            // means the save failed, and nothing further is stored.
            List<Waypoint> wpLocations = track.getWaypoints();
            track.setWaypoints(new ArrayList<>(0));
            track.dbId = TrackDbOps.saveTrackAndGetId(track);
            if (track.dbId > -1) {
                ArrayList<Long> auxID = new ArrayList<>(1);
                auxID.add(track.dbId);
                TrackRepository.saveBoth(wpLocations, auxID);
                exportResult = true;
            } else
                exportResult = false;
        } else if (type == 4)
            exportResult = CsvParser.writeCsv(track, aplicacion.settings.exportDir);
        else if (type == 5)
            exportResult = GeoJsonExporter.writeGeoJson(aplicacion.settings.exportDir, track);
        else
            exportResult = false;

        // A type outside 0 to 5 leaves the result false and takes the error path. The success
        // toast is posted to the main thread, so this method can run on a worker.
        if (exportResult) {
            Aplicacion.instance.showToastResourceOnMain(R.string.file_create, 0, 1);
            // The callback is posted only while the activity is alive; onFileCreated checks again
            // because the activity may finish before the post runs.
            if (!destroyed && !isFinishing())
                runOnUiThread(() -> onFileCreated(type, track));
        } else {
            Aplicacion.instance.postErrorMessage(getString(R.string.error_file_create4, getString(R.string.track), getString(R.string.tracks)), 1, 3);
        }
    }

    public final void onFileCreated(int type, Track track) {
        // Stored routes produce no file, so only file exports go on to action 120, with the
        // written track as its parameter.
        if (!destroyed && !isFinishing() && type != 3)
            startTask(120, track);
    }

    public void loadSelectedWaypoint() {
        if (selectedItem != null) {
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            // The item is copied to a local so that a later change to selectedItem cannot alter
            // which waypoint the background load shows.
            final WaypointItem item = selectedItem;
            aplicacion.getWorkerPool().execute(() -> loadAndShowWaypoint(item));
        }
    }

    public final void loadAndShowWaypoint(WaypointItem item) {
        // Runs on a worker thread and reloads the full waypoint by id; the dialog step is posted
        // back to the UI thread.
        final Waypoint wpt1 = TrackRepository.findById(item.waypoint.id, false);
        runOnUiThread(() -> showWaypointDialog(wpt1, item));
    }

    public final void showWaypointDialog(Waypoint wpt, WaypointItem item) {
        // If the activity has gone away, the method returns before touching the progress dialog or
        // building views.
        if (destroyed || isFinishing())
            return;
        dismissProgressDialog();
        // When the lookup found nothing, only the progress dialog is dismissed and no details are
        // shown.
        if (wpt != null) {
            // The details view goes inside a ScrollView so long descriptions stay reachable in the
            // dialog.
            ScrollView scrollView = new ScrollView(this);
            LinearLayout layoutDetail = new LinearLayout(this);
            layoutDetail.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(layoutDetail);
            View wptView = WaypointInfoBinder.createWaypointView(this, wpt, 0, item.distanceText, Double.NaN, null);
            layoutDetail.addView(wptView);
            new DialogFactory.Builder(this)
                    .setCustomView(scrollView)
                    .setFixedWidth(true)
                    .setConfirmButtonRes(R.string.ok, null)
                    .create().show();
        }
    }

    // ----- FILE LOADING -----

    public void loadFilesAsync(String[] filePaths, Uri[] uris, String[] mimeTypes) {
        aplicacion.getWorkerPool().submit(() -> loadFilesInBackground(filePaths, uris, mimeTypes));
    }

    /**
     * Paths are read first, then URIs, and all their waypoints are gathered into one list.
     * mimeTypes is indexed in step with uris, so it must be at least as long as uris.
     */
    public final void loadFilesInBackground(String[] filePaths, Uri[] uris, String[] mimeTypes) {
        ArrayList<WaypointItem> waypoints = new ArrayList<>();
        Track track = new Track();
        if (filePaths != null) {
            for (String path : filePaths) {
                // One Track is reused for every file, so its waypoints are cleared before each
                // load. Without this, earlier files' waypoints would be mixed into later results.
                track.getWaypoints().clear();
                addWaypointsFrom(TrackImport.loadTrackFile(path, track), waypoints);
            }
        }
        if (uris != null && mimeTypes != null) {
            int index = 0;
            for (Uri uri : uris) {
                // The same clearing as in the path loop, for the same reason.
                track.getWaypoints().clear();
                addWaypointsFrom(TrackImport.importTrackFromUri(uri, mimeTypes[index], true, track, false), waypoints);
                index++;
            }
        }
        if (!destroyed && !isFinishing())
            runOnUiThread(() -> onFilesLoaded(waypoints));
    }

    /**
     * Runs on the UI thread and hands the combined import to the subclass.
     */
    public final void onFilesLoaded(ArrayList<WaypointItem> waypoints) {
        onWaypointsLoaded(waypoints);
    }

    public void openFileChooser() {
        // When storage migration is needed, the system document picker opens at the export folder
        // with multi-select and any file type, answering request 30. Otherwise the in-app chooser
        // is used, answering request 29.
        if (aplicacion.isStorageMigrationNeeded()) {
            Uri uri = (Uri.parse(StorageUris.getDocumentUri(aplicacion.settings.exportDir, AppConstants.DOCUMENT_ROOT)));
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("*/*");
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            startActivityForResult(intent, 30);
        } else {
            Intent intent = new Intent(this, MiFileChooserActivity.class);
            intent.putExtra("multi_selection", true);
            intent.putExtra("rootpath", (Parcelable) new LocalFile(aplicacion.settings.exportDir));
            // (?si) makes the match case-insensitive and the name must end in one of these
            // extensions: "trip.GPX" is offered, "trip.gpx.bak" is not.
            intent.putExtra("regex_filename_filter", "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$");
            startActivityForResult(intent, 29);
        }
    }

    // ----- ACTIVITY RESULT -----

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 767:
                // Request 767 comes from openMap; the list reloads only when the map returned
                // data.
                if (data != null)
                    loadWaypoints(null);
                return;
            case 19:
            case 777:
                onFoldersChanged();
                return;
            case 9:
                // The editor's reply is handed on even when the result code is not OK or data is
                // null.
                handleWaypointResult(data);
                return;
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalFile> listFiles = (List<LocalFile>) data.getSerializableExtra("results");
                    // A missing results list counts as zero files, and then nothing is loaded.
                    int count = listFiles == null ? 0 : listFiles.size();
                    final String[] filePaths = new String[count];
                    for (int i = 0; i < filePaths.length; i++) {
                        filePaths[i] = listFiles.get(i).getAbsolutePath();
                    }
                    if (filePaths.length > 0) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                        loadFilesAsync(filePaths, null, null);
                    }
                }
                return;
            case 30:
                if (resultCode != Activity.RESULT_OK)
                    return;
                // A multi-selection arrives as ClipData, a single pick only through getData; both
                // paths build mimes with one entry per URI, keeping the index pairing
                // loadFilesInBackground relies on.
                ClipData clipData = data.getClipData();
                final ArrayList<Uri> uris = new ArrayList<>();
                final Uri[] paths = {};
                String[] mimes = {};
                if (clipData != null) {
                    int items = clipData.getItemCount();
                    mimes = new String[items];
                    for (int i = 0; i < items; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        // An item without its own intent gets a null MIME type, and the importer
                        // receives that null.
                        mimes[i] = item.getIntent() != null ? item.getIntent().getType() : null;
                        uris.add(uri);
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                    mimes = new String[]{data.getType()};
                }
                if (!uris.isEmpty()) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                    // The empty array only serves as the type template: toArray allocates a new
                    // Uri array of the right size.
                    loadFilesAsync(null, uris.toArray(paths), mimes);
                }
                return;
            default:
                return;
        }
    }

    // ----- COMMENT & SEARCH DIALOGS -----

    public void showAddCommentDialog() {
        // The confirmed text becomes the comment for batch type 0, the OSM upload of the selected
        // waypoints.
        View view = View.inflate(this, R.layout.et_name, null);
        TextInputLayout ti = view.findViewById(R.id.ti);
        ti.setHint(R.string.om_comentar);
        EditText texto = view.findViewById(R.id.et_value);
        new DialogFactory.Builder(this)
                .setCustomView(view)
                .setTitleRes(R.string.add_comment)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> onCommentConfirmed(texto, dialog, which))
                .setCancelButtonRes(R.string.cancel, null)
                .create().show();
    }

    public final void onCommentConfirmed(EditText texto, DialogInterface dialog, int which) {
        String comment = texto.getText().toString().trim();
        // A blank entry is trimmed to "" and sent as "--", so the upload always carries some
        // comment.
        runBatchOperation(0, comment.isEmpty() ? "--" : comment);
    }

    public void showSearchDialog() {
        // Builds the same input dialog, hint and title as showAddCommentDialog; only the confirm
        // path differs.
        View view = View.inflate(this, R.layout.et_name, null);
        TextInputLayout ti = view.findViewById(R.id.ti);
        ti.setHint(R.string.om_comentar);
        EditText texto = view.findViewById(R.id.et_value);
        new DialogFactory.Builder(this)
                .setCustomView(view)
                .setTitleRes(R.string.add_comment)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> onSearchConfirmed(texto, dialog, which))
                .setCancelButtonRes(R.string.cancel, null)
                .create().show();
    }

    public final void onSearchConfirmed(EditText texto, DialogInterface dialog, int which) {
        String searchText = texto.getText().toString().trim();
        // The text is the comment of the deletion; an empty or blank one is sent as "--".
        runBatchOperation(1, searchText.isEmpty() ? "--" : searchText);
    }

    // ----- SORT MENU -----

    public void showSortMenu() {
        String[] entries = {
                getString(R.string.sort_wpts),
                getString(R.string.search_wpts),
                getString(R.string.filter_wpts)
        };
        // Positions 0, 1 and 2 map to action codes 13, 15 and 12, the same codes that the sort,
        // search and filter buttons carry in OptionsSheet.
        new ListDialogBuilder().show(this, (dialog, which) -> onSortMenuSelected(dialog, which), entries, getString(R.string.options));
    }

    public final void onSortMenuSelected(DialogInterface dialog, int which) {
        // Any other position is ignored.
        switch (which) {
            case 0:
                onMenuAction(13);
                break;
            case 1:
                onMenuAction(15);
                break;
            case 2:
                onMenuAction(12);
                break;
        }
    }

    // ----- BATCH OPERATIONS -----

    public void runBatchOperation(int type, String argument) {
        // An empty selection shows a toast and starts nothing, so the progress dialog never opens
        // for zero waypoints.
        final List<Waypoint> selectedValues = getSelectedItems();
        if (selectedValues.isEmpty()) {
            safeToast(R.string.no_osm_sel, 2);
            return;
        }
        final CancellableTask task = new CancellableTask() {
            @Override
            public int onRun(boolean canceled) {
                final OsmSync syncObj = new OsmSync();
                // Type 0 uploads and type 1 deletes, both with the given argument; type 2 syncs
                // and ignores the argument.
                switch (type) {
                    case 0:
                        syncObj.uploadToOsm(selectedValues, argument);
                        break;
                    case 1:
                        syncObj.deleteFromOsm(selectedValues, argument);
                        break;
                    case 2:
                        syncObj.syncWithOsm(selectedValues);
                        break;
                }
                // After the OSM call, the progress dialog is dismissed and the list reload is
                // posted to the UI thread, and the reload happens only if the activity is still
                // alive.
                dismissProgressDialog();
                runOnUiThread(() -> onDone());
                return 0;
            }

            private void onDone() {
                if (!destroyed && !isFinishing())
                    reloadList();
            }
        };
        displayProgressDialog(getString(R.string.proceso_largo),
                dialog -> cancelTask(task, dialog), false);
        aplicacion.getWorkerPool().execute(task);
    }

    public void deleteSelected() {
        // Unlike the dialog path, which sends at least "--", this sends a null comment.
        runBatchOperation(1, null);
    }

    public void syncWithOsm() {
        runBatchOperation(2, null);
    }

    public void showShareDialog(final Object obj) {
        MessageDialogFragment dialog2 = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.share_wpts, true);
        // On accept the object is handed to shareWaypoints, which casts it to Track.
        dialog2.setAcceptListener(() -> shareWaypoints(obj));
        dialog2.showDialog(getSupportFragmentManager(), "dialog_share", true);
    }

    // ----- VIEW BINDING -----

    public WaypointItem buildItem(Waypoint wpt, LongSparseArray<Object> labelCache) {
        WaypointItem item = new WaypointItem();
        item.waypoint = wpt;
        // Distance needs both coordinates non-zero: with latitude 0 and longitude 10, the text is
        // "" and distance stays 0.0.
        if (latitude != 0 && longitude != 0) {
            double distance = GeoMath.haversineDistance(latitude, longitude, wpt.latitude, wpt.longitude);
            item.distanceText = FormatUtils.formatDistance(distance);
            item.distance = distance;
        } else
            item.distanceText = "";

        // Without a date, timestamp stays 0 and the text is empty.
        if (wpt.date != null) {
            item.dateText = FormatUtils.formatDateTime(wpt.date);
            item.timestamp = wpt.date.getTime();
        } else
            item.dateText = "";

        // The registry must return a type for every type id, because its name is read without a
        // null check; a null name becomes "".
        item.folderName = Waypoint.getTypeRegistry().getTypeById(wpt.type).name;

        if (item.folderName == null)
            item.folderName = "";
        // Only waypoints with a groupId of 0 or more look up a label; a missing key yields null,
        // which turns into "".
        if (wpt.groupId > -1)
            item.name = (String) labelCache.get(wpt.groupId);
        if (item.name == null)
            item.name = "";

        item.selected = isSelected(wpt.id);

        return item;
    }

    // ----- UTILITY -----

    public DeferredTask createElevationTask(final Track track, final boolean useDem, final boolean hires) {
        // The handler passed in by DeferredTask becomes the result channel for loadElevation.
        return DeferredTask.create(handler -> loadElevation(track, useDem, handler));
    }

    public void returnWaypoints(ArrayList<Long> selectedIds, boolean showOverlay) {
        if (!selectedIds.isEmpty()) {
            // The boxed ids are copied in order into a primitive array. "asoverlay" tells the
            // caller whether to show the waypoints as an overlay, and the result code is 636.
            int size = selectedIds.size();
            long[] selected = new long[size];
            int index = 0;
            for (long id : selectedIds)
                selected[index++] = id;
            getIntent().putExtra("wpts", selected);
            getIntent().putExtra("asoverlay", showOverlay);
            setResult(636, getIntent());
            finish();
        } else {
            // With nothing chosen the screen stays open and only a toast is shown.
            aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
        }
    }

    public void returnRoute(ArrayList<Long> selectedIds) {
        if (!selectedIds.isEmpty()) {
            int size = selectedIds.size();
            long[] selected = new long[size];
            int index = 0;
            for (long id : selectedIds)
                selected[index++] = id;
            getIntent().putExtra("ruta", selected);
            // Route results use code 686, unlike the 575 that onItemActionClick uses for a single
            // waypoint.
            setResult(686, getIntent());
            finish();
        } else {
            aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
        }
    }

    // Closes the item action menu, if one is open
    public void cancelCurrentTask() {
        Dismissable menu = contextMenu;
        if (menu != null) {
            // A failure while dismissing is swallowed, and the finally block still clears the
            // field so a fresh menu can open.
            try {
                menu.dismiss();
            } catch (Exception ignored) {
            } finally {
                contextMenu = null;
            }
        }
    }

    public static void cancelTask(CancellableTask task, DialogInterface dialog) {
        task.cancel();
    }

    public static void loadElevation(Track track2, boolean useDem, ResultEmitter<Track> handler) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Waypoint l : track2.getWaypoints()) {
            ids.add(l.id);
        }
        // The waypoints are reloaded from TrackRepository by id, so elevations are filled on the stored
        // copies and not on the caller's objects.
        track2.setWaypoints(TrackRepository.findByIds(ids, false));
        boolean res;
        // useDem selects filling from DEM data; otherwise elevations are fetched.
        if (useDem)
            res = ElevationTools.fillElevationFromDem(track2, false, true);
        else
            res = ElevationTools.fetchElevations(track2, false, true);
        // After a cancel, nothing is saved, but a successful fill still reports onSuccess. Either
        // way of failing reports a RuntimeException with the message "no dem".
        if (res && !handler.isCancelled())
            TrackRepository.saveAll(track2.getWaypoints());
        if (res)
            handler.onSuccess(track2);
        else
            handler.onError(new RuntimeException("no dem"));
    }

    public static void shareWaypoints(Object o) {
        // A null object does nothing; anything else must be a Track.
        if (o != null) {
            GpxExporter.exportTrack((Track) o, -1L, 0, false);
        }
    }

    private void onBusEvent(EventType result) {
        // Any DATA_CHANGED event reloads the list, whatever it carries.
        reloadList();
    }

    /**
     * Kept in a field so that the same listener instance is given to register and unregister; a
     * new method reference each time would not match the registered one.
     */
    public final ResultListener eventListener = this::onBusEvent;

    /**
     * One listener shared by all views whose tag holds an Integer action code.
     */
    public final View.OnClickListener clickListener = this::onCustomClick;

    public final void onCustomClick(View v) {
        Object tag = v.getTag();
        // Untagged views are ignored; a tag that is not an Integer would fail the cast.
        if (tag != null)
            onMenuAction((Integer) tag);
    }

    // ----- MENU ACTION -----

    abstract public boolean onMenuAction(int itemId);

    public void openMap() {
        Intent intent = new Intent(this, ActivityMapOSM.class);
        // Request 767 brings the result back to onActivityResult, which reloads the list when data
        // is returned.
        intent.putExtra("cuadrado", false);
        startActivityForResult(intent, 767);
    }

    // ----- ABSTRACT -----

    abstract public void startTask(int type, Object param);

    /**
     * Called after each OSM batch operation and on every data-changed event while the screen is
     * resumed.
     */
    abstract public void reloadList();

    /**
     * Read once, at the start of onCreate, before any view lookup.
     */
    abstract public int getLayoutId();

    /**
     * Called at the end of onCreate with the saved state, and again with null after the map screen
     * returns data.
     */
    abstract public void loadWaypoints(Bundle savedInstanceState);

    /**
     * Receives the waypoints gathered from imported files, on the UI thread.
     */
    abstract public void onWaypointsLoaded(ArrayList<WaypointItem> waypoints);

    /**
     * An empty result makes runBatchOperation stop with a toast.
     */
    abstract public ArrayList<Waypoint> getSelectedItems();

    /**
     * Called before the three base steps are added, so the subclass's own steps come first in the
     * tutorial.
     */
    abstract public void configureShowcase(MaterialShowcaseSequence mShowcase);

    /**
     * Receives the query of each ACTION_SEARCH intent after it is stored as a recent suggestion.
     */
    abstract public void searchWaypoints(String query);

    /**
     * Called once per file or URI, while the shared Track holds only that source's waypoints.
     */
    abstract public void addWaypointsFrom(ArrayList<Track> tracks, ArrayList<WaypointItem> dest);

    /**
     * Consulted by buildItem for each row's selected flag.
     */
    abstract public boolean isSelected(long id);

    /**
     * Called after the folders manager returns, for request 19 or 777, whatever the result.
     */
    abstract public void onFoldersChanged();

    /**
     * Receives the editor's reply for request 9; data may be null.
     */
    abstract public void handleWaypointResult(Intent data);

    // ----- TUTORIAL -----

    public void showTutorial() {
        // Each step gets the same "next" and "exit" labels; the base steps cover the custom-types
        // button, the folder button and the new-folder button, in that order.
        MaterialShowcaseSequence mShowcase = new MaterialShowcaseSequence(this);
        mShowcase.setConfig(ShowcaseViews.createDefaultConfig(this));
        String exit = getString(R.string.exit2);
        String continue_ = getString(R.string.next);
        configureShowcase(mShowcase);
        mShowcase.addSequenceItem(findViewById(R.id.bt_midata),
                getString(R.string.h_custom_types), continue_, exit);
        mShowcase.addSequenceItem(folderButton,
                getString(R.string.h_select_folder), continue_, exit);
        mShowcase.addSequenceItem(findViewById(R.id.new_folder),
                getString(R.string.h_new_folder), continue_, exit);
        mShowcase.start();
    }

    // ----- INNER CLASSES -----

    public static class WaypointItem {
        /**
         * Row model filled by buildItem with display strings computed once. distance is 0.0 and
         * distanceText "" without a reference point; timestamp is 0 without a date.
         */
        public Waypoint waypoint;
        public String name;
        public String distanceText;
        public String dateText;
        public String folderName;
        public double distance;
        public long timestamp;
        public boolean selected;
    }

    public static class OptionsSheet extends BottomSheetDialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Arguments are read without a null check; showOptionsDialog always sets them.
            boolean single = getArguments().getBoolean("single");
            // The inflater is themed with the app's configured theme, so the sheet's buttons use
            // that theme.
            LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(Aplicacion.instance,
                    Aplicacion.instance.settings.theme));
            // Single selection wins over the lite setting; otherwise lite chooses the reduced
            // layout.
            int layout = single ? R.layout.botones_wptlist_single : (Aplicacion.instance.settings.liteUi ? R.layout.botones_wptlist_lite : R.layout.botones_wptlist);
            View v = layoutInflater.inflate(layout, container,
                    false);
            // Each button carries the code that onMenuAction receives; help and the OSM buttons
            // use view ids instead of small numbers.
            bindButton(v, R.id.bt_eliminar, 3);
            bindButton(v, R.id.bt_ver_mapa, 5);
            bindButton(v, R.id.bt_ver_mapa_ruta, 4);
            bindButton(v, R.id.bt_exportar, 2);
            bindButton(v, R.id.bt_ver_mapa_capa, 17);
            bindButton(v, R.id.bt_mass_mod, 1);
            bindButton(v, R.id.bt_search, 15);
            bindButton(v, R.id.bt_filter, 12);
            bindButton(v, R.id.bt_mod_alt, 16);
            bindButton(v, R.id.bt_help, R.id.menu_help);
            bindButton(v, R.id.bt_sort, 13);

            // OSM buttons appear only outside lite mode, on Android 8.0 or later, and when the
            // current profile has "show_osm" enabled.
            if (!Aplicacion.instance.settings.liteUi
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName)
                    .getBoolean("show_osm", false)) {
                bindButton(v, R.id.bt_up_osm, R.id.bt_up_osm);
                bindButton(v, R.id.bt_sync_osm, R.id.bt_sync_osm);
                bindButton(v, R.id.bt_del_osm, R.id.bt_del_osm);
                bindButton(v, R.id.bt_import_osm, R.id.bt_import_osm);
            }

            // The key defaults to true, so the import button, with code 14, is shown unless
            // showOptionsDialog explicitly disabled it.
            if (getArguments() != null && !getArguments().getBoolean("showImport", true))
                v.findViewById(R.id.bt_import).setVisibility(View.GONE);
            else
                bindButton(v, R.id.bt_import, 14);
            return v;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
            // In landscape the sheet is opened fully expanded when shown, so that a short screen
            // does not leave it half visible.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                dialog.setOnShowListener(dialog1 -> expandSheet(dialog1));
            return dialog;
        }

        private static void expandSheet(DialogInterface d) {
            BottomSheetDialog dialog = (BottomSheetDialog) d;
            // design_bottom_sheet is the container view of the Material bottom sheet dialog; its
            // behavior controls the expanded state.
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // With collapsing skipped, a downward drag from the expanded state dismisses the sheet
            // instead of collapsing it.
            behavior.setSkipCollapsed(true);
        }

        private void bindButton(View v, int id, int action) {
            View btn = v.findViewById(id);
            // Buttons missing from the chosen layout are skipped, so each layout can leave actions
            // out; the ones found are made visible because layouts may start them hidden.
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(clickListener);
                btn.setTag(action);
            }
        }

        private void onOptionClick(View v) {
            // Dismissing while allowing state loss avoids an exception when a tap lands after the
            // activity saved its state; a detached activity or an untagged view gets no action.
            dismissAllowingStateLoss();
            Object tag = v.getTag();
            ActivityWaypointsBase activity = (ActivityWaypointsBase) getActivity();
            if (activity != null && tag != null)
                activity.onMenuAction((Integer) tag);
        }

        /**
         * Kept as one instance shared by every bound button.
         */
        public final View.OnClickListener clickListener = this::onOptionClick;
    }
}
