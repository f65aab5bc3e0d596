/*
 * Shows every stored track as a selectable grid and runs the list's bulk actions: sort, folder
 * filter, text search, export, join, delete, statistics and thumbnail generation. onCreate builds
 * the views and calls reloadTracks, which loads tracks on the app's worker pool and posts
 * onTracksLoaded back to the UI thread; until that point listLoaded is false and most actions do
 * nothing. allTracks holds every loaded item and visibleTracks holds the subset that the adapter
 * draws; folder choice, search and sorting all rebuild or reorder visibleTracks. Other screens
 * report back through onActivityResult by request code, and background imports report through
 * handler messages 1 and 2.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.ActivityOruxMapsTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityTracksStrava;
import com.obdera.oruxmaps.workers.SicamiDeleteWorker;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import unnamed.ShowcaseViews;
import unnamed.RideSummary;
import unnamed.SorterDialogs;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ListDialogBuilder;
import unnamed.BitmapUtils;
import unnamed.TrackReportDialogs;
import unnamed.Track;
import unnamed.AppConstants;
import unnamed.FileExporter;
import unnamed.ModalityData;
import unnamed.GpxWriter;
import unnamed.ShareUtils;
import unnamed.ItemData;
import unnamed.ExportDialog;
import unnamed.GeoJsonExporter;
import unnamed.KmlWriter;
import unnamed.ErrorResponseParser;
import unnamed.AlertBuilder;
import unnamed.TcxWriter;
import unnamed.TileLayerProvider;
import android.view.ContextThemeWrapper;
import unnamed.FormatUtils;
import unnamed.TrackStatsPanel;
import java.util.Objects;
import unnamed.MockLocationProvider;
import unnamed.TrackLogger;
import unnamed.TrackTypes;
import unnamed.StorageUris;
import unnamed.GeoMath;
import unnamed.BuildFlags;
import unnamed.ProfileUtils;
import unnamed.MergeDialogs;
import unnamed.ActionMenu;
import unnamed.DialogFactory;
import unnamed.WptFolders;
import unnamed.TrackDbOps;
import unnamed.DashboardManager;
import unnamed.IconUtil;
import unnamed.TrackImport;
import unnamed.LoadTask;
import com.bumptech.glide.load.Key;
import unnamed.MessageDialogFragment;

@SuppressLint("NotifyDataSetChanged")
public class ActivityTracks extends MiSherlockFragmentActivity {
    /**
     * Messages 1 (toast text) and 2 (imported rows) are sent to this handler from worker threads.
     */
    public final Handler handler = new ActivityHandler(this);
    /**
     * allTracks starts null and is set by onTracksLoaded; visibleTracks is the list the adapter
     * reads, so any reassignment must be followed by a notify call.
     */
    public ArrayList<TrackItem> allTracks, visibleTracks = new ArrayList<>();
    /**
     * Database id passed in the "track" extra, or -1 if absent; a track with this id cannot be
     * deleted while recording is active.
     */
    public long selectedTrackId;
    /**
     * False while a reload runs; menu and action handlers return early until onTracksLoaded sets
     * it.
     */
    public boolean listLoaded;
    /**
     * sortMode is 0 name, 1 date, 2 type, 3 length, 4 distance to the origin point; selectedCount
     * records how many tracks the last statistics or finish request collected.
     */
    public int sortMode, selectedCount;
    public boolean sortReversed;
    /**
     * Reference point from the "lat"/"lon" extras (0 if missing); every distanceToPoint is
     * measured from it.
     */
    public double originLat, originLon;
    public View progressContainer;
    public RecyclerView recyclerView;
    /**
     * Folder id that filters the list; "---" keeps all folders, and imported tracks are filed into
     * this folder.
     */
    public String currentFolder;
    public RideSummary currentUser;
    public GridLayoutManager layoutManager;
    public TileLayerProvider thumbGenerator;
    public Button folderButton;
    public TrackAdapter adapter;
    /**
     * Row whose action menu was opened last; edit results, route results and the default
     * server-response message all apply to it.
     */
    public TrackItem selectedItem;
    /**
     * Popup shown by showRowMenu; dismissPopup closes it and clears the reference.
     */
    public ActionMenu actionPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme from the app settings is passed to the parent's onCreate so it applies before
        // any view is inflated.
        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        // Returns without building anything when the application has not finished starting.
        if (finishIfAppNotStarted()) return;

        thumbGenerator = TileLayerProvider.getInstance();
        selectedTrackId = getIntent().getLongExtra("track", -1);
        originLat = getIntent().getDoubleExtra("lat", 0d);
        originLon = getIntent().getDoubleExtra("lon", 0d);
        setContentView(R.layout.tracks_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable drawableNavMenu = IconUtil.loadTinted(R.drawable.botones_navigation_menu, aplicacion.settings.navIconColor);
        toolbar.setNavigationIcon(drawableNavMenu);
        setSupportActionBar(toolbar);
        setActionBar();
        currentUser = aplicacion.getSession();
        TextView tv_title = findViewById(R.id.Tv_nombre);
        tv_title.setText(R.string.tracks);

        folderButton = findViewById(R.id.folder);
        View userButton = findViewById(R.id.bt_midata33);
        // The user button runs option 23 (import from the server) only in these builds; in others
        // it only shows a message.
        boolean allowSportMeter = BuildFlags.isIgnBuild || BuildFlags.isTrial || BuildFlags.isPremium || BuildFlags.allowMocks;
        if (allowSportMeter) {
            userButton.setOnClickListener(tagClickListener);
            userButton.setTag(23);
        } else {
            userButton.setOnClickListener(this::onDonateClicked);
        }
        // Replaces the button icon with the user's picture cut to a circle; any failure while
        // loading it is ignored and the default icon stays.
        if (!BuildFlags.isIgnBuild && aplicacion.hasCredentials()) {
            try {
                Bitmap bitmap1 = BitmapUtils.loadBitmap(currentUser.device);
                Bitmap bitmap = BitmapUtils.circleCrop(bitmap1);
                ((ImageView) userButton).setImageBitmap(bitmap);
                ((ImageView) userButton).setColorFilter(Color.TRANSPARENT);
            } catch (Exception e) {
            }
        }
        toolbar.setNavigationOnClickListener(this::showOptionsSheet);
        Drawable dra = IconUtil.loadTinted(R.drawable.carpeta_abierta, Aplicacion.instance.settings.iconColor);
        // Bounds are set to half the intrinsic size so the folder icon sits smaller beside the
        // button text.
        dra.setBounds(0, 0, (int) (dra.getIntrinsicWidth() * 0.50), (int) (dra.getIntrinsicHeight() * 0.50));
        ScaleDrawable scaleDr = new ScaleDrawable(dra, 0, 0.5f, 0.5f);
        folderButton.setCompoundDrawablesRelative(scaleDr.getDrawable(), null, null, null);
        folderButton.setOnClickListener(this::onImportClicked);

        currentFolder = WptFolders.getDefaultFolder("");
        // The folder name is cut to 16 characters with an ellipsis so the button keeps its size.
        folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(currentFolder), "…", 16));
        Button newFolder = findViewById(R.id.new_folder);
        newFolder.setOnClickListener(this::openFoldersManager);

        sortMode = ProfileUtils.getDefaultPrefs().getInt("_tkssortmode", 1);
        sortReversed = ProfileUtils.getDefaultPrefs().getBoolean("_tkssm_i", false);
        // The sort dialog offers five orderings (0 to 4), so a stored mode of 5 is reset to date
        // order.
        if (sortMode == 5) sortMode = 1;

        SharedPreferences preferences = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        // The "tk_simp" profile preference selects the compact row layout without thumbnails.
        boolean simpleTracklist = preferences.getBoolean("tk_simp", false);
        progressContainer = findViewById(R.id.progressContainer);
        recyclerView = findViewById(android.R.id.list);
        new FastScrollerBuilder(recyclerView).useMd2Style().build();

        adapter = new TrackAdapter(getLayoutInflater(), simpleTracklist);
        recyclerView.setAdapter(adapter);
        layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_column_count));
        recyclerView.setLayoutManager(layoutManager);
        // Attaches swipeCallback so that swiping a row left or right asks whether to delete it.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Starts the asynchronous load; the list stays hidden behind the progress view until
        // onTracksLoaded runs.
        reloadTracks();
    }

    /**
     * Central dispatcher for option ids coming from the toolbar menu, the bottom sheet and the
     * user button; it returns true when the id is consumed.
     */
    private boolean onOptionSelected(int id) {
        int idx;
        // While tracks are still loading every option is swallowed, so no action can see a null
        // allTracks.
        if (!listLoaded) return true;
        if (id == android.R.id.home) {
            finish();
        } else if (id == 28) {
            showTutorial();
        } else if (id == 1) {
            // Ids 1 and 25 both return the checked tracks to the caller; the second flag selects
            // result code 33634 instead of 33633.
            finishWithSelection(true, false);
        } else if (id == 25) {
            finishWithSelection(true, true);
        } else if (id == 2) {
            // Id 2 opens the export-format dialog for the checked tracks, through runAction(15).
            if (hasSelection())
                runAction(15);
            else
                safeToast(R.string.nada_selec, 3);
        } else if (id == 3) {
            // Id 3 starts the two-step delete confirmation, through runAction(7).
            if (hasSelection())
                runAction(7);
            else
                safeToast(R.string.nada_selec, 3);
        } else if (id == 4) {
            // Id 4 opens the join dialog, through runAction(21).
            if (hasSelection())
                runAction(21);
            else
                safeToast(R.string.nada_selec, 3);
        } else if (id == R.id.menu_sel_all) {
            for (TrackItem item : visibleTracks) {
                item.selected = true;
            }
            adapter.notifyDataSetChanged();
        } else if (id == R.id.menu_unsel_all) {
            for (TrackItem item : visibleTracks) {
                item.selected = false;
            }
            adapter.notifyDataSetChanged();
        } else if (id == R.id.menu_invert) {
            for (TrackItem item : visibleTracks) {
                item.selected = !item.selected;
            }
            adapter.notifyDataSetChanged();
        } else if (id == R.id.menu_range) {
            // Fills the gap between the first and the last checked rows. For example, with rows 2
            // and 5 checked, min is 2 and max is 5, so rows 2 to 5 end up checked; with nothing
            // checked max stays -1 and the loop does not run.
            int min = 0;
            int max = -1;
            for (idx = 0; idx < visibleTracks.size(); idx++) {
                if (visibleTracks.get(idx).selected) {
                    min = idx;
                    break;
                }
            }
            for (idx = visibleTracks.size() - 1; idx >= 0; idx--) {
                if (visibleTracks.get(idx).selected) {
                    max = idx;
                    break;
                }
            }
            for (idx = min; idx <= max; idx++) {
                visibleTracks.get(idx).selected = true;
            }
            adapter.notifyDataSetChanged();
        } else if (id == 19) {
            onSearchRequested();
            return true;
        } else if (id == 20) {
            runAction(24);
            return true;
        } else if (id == 21) {
            runAction(118);
            return true;
        } else if (id == 17) {
            runAction(11);
            return true;
        } else if (id == 16) {
            runAction(8);
            return true;
        } else if (id == 24) {
            Intent intent = new Intent(this, ActivityTracksStrava.class);
            // The whole track list goes to the integration screen through an extra stored on the
            // application object, not through the intent; result code 2 later triggers a reload.
            aplicacion.putExtra("tracks_list", allTracks);
            startActivityForResult(intent, 2);
            return true;
        } else if (id == 23) {
            // Importing from the server needs stored credentials; otherwise a build-specific "not
            // registered" message is shown.
            if (aplicacion.hasCredentials()) {
                openOruxTracksImport();
            } else {
                int txt = BuildFlags.isIgnBuild ? R.string.no_registrado_ign : R.string.no_registrado;
                safeToast(txt, 3);
            }
            return true;
        } else if (id == 22) {
            openMap();
            return true;
        } else if (id == 15) {
            runAction(9);
            return true;
        } else if (id == 27) {
            calculateThumbnails();
        } else if (id == 14) {
            // Id 14 undoes a search by showing every loaded track again, ignoring the folder
            // filter.
            visibleTracks = new ArrayList<>(allTracks);
            adapter.notifyDataSetChanged();
            return true;
        } else if (id == 26) {
            // Hands the database ids of the checked visible tracks to the mass-edit screen;
            // request code 8 reloads the list when it returns.
            if (hasSelectionForMassEdit()) {
                Intent intent = new Intent(this, ActivityTrkMassMod.class);
                ArrayList<TrackItem> items = new ArrayList<>();
                for (TrackItem item : visibleTracks) {
                    if (item.selected) items.add(item);
                }
                long[] ids = new long[items.size()];
                for (int i = 0; i < ids.length; i++) ids[i] = items.get(i).track.dbId;
                intent.putExtra("ids", ids);
                startActivityForResult(intent, 8);
            } else {
                aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Swallows menu clicks while the list is loading instead of passing them to the parent.
        if (!listLoaded) return true;
        int id = item.getItemId();
        return onOptionSelected(id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count comes from a resource, so rereading it after a configuration change
        // lets the grid follow the orientation.
        if (layoutManager != null)
            layoutManager.setSpanCount(getResources().getInteger(R.integer.grid_column_count));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 4 (folder manager), 2 (server and integration screens), 3 (file chooser) and 8
        // (mass edit) are handled together: 3 imports the chosen files and the other codes reload.
        if (requestCode == 4 || requestCode == 2 || requestCode == 3 || requestCode == 8) {
            if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked") List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
                    // A missing "results" extra yields an empty array, so nothing is imported.
                    final String[] pathList = new String[files == null ? 0 : files.size()];
                    for (int f = 0; f < pathList.length; f++) pathList[f] = files.get(f).getAbsolutePath();
                    if (pathList.length > 0) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                        importFilesInBackground(pathList, null, null);
                    }
                }
            } else {
                if (listLoaded) {
                    // The folder manager may have changed or removed the current folder, so the
                    // default folder is read again before reloading.
                    currentFolder = WptFolders.getDefaultFolder("");
                    if (folderButton != null)
                        folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(currentFolder), "…", 16));
                    reloadTracks();
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        } else if (requestCode == 6) {
            // Codes 636, 686 and 575 carrying a non-empty id array are forwarded unchanged to
            // whoever started this screen, and this screen then closes.
            if (resultCode == 636 && data != null) {
                long[] forExport = data.getLongArrayExtra("wpts");
                if (forExport != null && forExport.length > 0) {
                    setResult(resultCode, data);
                    finish();
                }
                return;
            } else if ((resultCode == 686 || resultCode == 575) && data != null) {
                long[] forExport = data.getLongArrayExtra("ruta");
                if (forExport != null && forExport.length > 0) {
                    setResult(resultCode, data);
                    finish();
                }
                return;
            } else if (resultCode == 666) {
                if (data != null && data.getBooleanExtra("refresh", false)) {
                    if (listLoaded) {
                        reloadTracks();
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                if (selectedItem != null) {
                    allTracks.remove(selectedItem);
                    visibleTracks.remove(selectedItem);
                    adapter.notifyDataSetChanged();
                    if (allTracks.isEmpty()) setTitle(R.string.no_tracks);
                    selectedItem = null;
                }
                return;
            } else if (resultCode == 222) {
                if (listLoaded) {
                    reloadTracks();
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if (data == null) return;
            if (selectedItem == null) return;
            if (recyclerView.getAdapter() == null) return;
            if (data.getBooleanExtra("refresh", false)) {
                if (listLoaded) {
                    reloadTracks();
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Copies each edited field from the returned extras onto the in-memory track so the
            // row updates without reloading from the database.
            selectedItem.track.setName(data.getStringExtra("nombre"));
            selectedItem.track.setDescription(data.getStringExtra("descripcion"));
            selectedItem.track.city = data.getStringExtra("ciudad");
            selectedItem.track.serverId = data.getLongExtra("idServer", -1);
            selectedItem.track.user = data.getStringExtra("user");
            selectedItem.track.userId = data.getLongExtra("userid", -1);
            selectedItem.track.setFolder(data.getStringExtra("folder"));
            selectedItem.track.difficulty = data.getIntExtra("dificultad", 0);
            selectedItem.track.typeId = data.getIntExtra("tipo", 0);
            // If "inicio" is missing, the track's current time is used as the default, so the date
            // stays unchanged.
            selectedItem.track.setDate(new Date(data.getLongExtra("inicio", selectedItem.track.getDate().getTime())));
            selectedItem.track.setModalityData((ModalityData) data.getSerializableExtra("ibpdata"));
            selectedItem.track.stravaId = data.getLongExtra("tk_stv", -1);
            // If the track was moved out of the folder being shown, its row leaves the visible
            // list but stays in allTracks.
            if (visibleTracks != null && currentFolder != null && !currentFolder.equals("---") && !currentFolder.equals(selectedItem.track.folder))
                visibleTracks.remove(selectedItem);
            if (data.getBooleanExtra("clean_glide", false)) {
                // Changing trackId changes the TrackIdKey signature used by Glide, so a stale
                // cached thumbnail is not reused; for example, id 42 becomes 1000042.
                selectedItem.trackId = selectedItem.trackId + 1000000L;
            }
            adapter.notifyDataSetChanged();
            return;
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                // Several picked documents arrive as ClipData and a single one as getData;
                // types[i] always belongs to the uri at the same index.
                ClipData cdata = data.getClipData();
                ArrayList<Uri> uriList = new ArrayList<>();
                String[] types = {};
                if (cdata != null) {
                    int nuris = cdata.getItemCount();
                    types = new String[nuris];
                    for (int i = 0; i < nuris; i++) {
                        ClipData.Item item = cdata.getItemAt(i);
                        uriList.add(item.getUri());
                        types[i] = item.getIntent() != null ? item.getIntent().getType() : null;
                    }
                } else {
                    Uri sinceClipData = data.getData();
                    if (sinceClipData != null) {
                        uriList.add(sinceClipData);
                        types = new String[]{data.getType()};
                    }

                }
                if (!uriList.isEmpty()) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                    // The empty array only gives toArray its element type.
                    final Uri[] finalUris = new Uri[0];
                    importFilesInBackground(null, uriList.toArray(finalUris), types);
                }
            }
            return;
        } else if (requestCode == 565) {
            if (resultCode != RESULT_OK || data == null) return;
            @SuppressWarnings("unchecked") ArrayList<ActivitySorted.SortedItem> result = (ArrayList<ActivitySorted.SortedItem>) data.getSerializableExtra("data_sort");
            if (result == null) return;
            boolean deleteOld = data.getBooleanExtra("delete_old", false);
            ArrayList<Long> trackList = new ArrayList<>(result.size());
            for (ActivitySorted.SortedItem entry : result) trackList.add(Long.parseLong(entry.key));
            // Passing false as the last argument, unlike the unordered join, which passes true.
            massModifyTracks(deleteOld, trackList, false);
        }
    }

    /**
     * Sorts by the type's display name, ignoring case, not by the numeric type id.
     */
    public static int compareByType(TrackItem o1, TrackItem o2) {
        return TrackTypes.getNameById(o1.track.typeId).compareToIgnoreCase(TrackTypes.getNameById(o2.track.typeId));
    }

    public static int compareByDist(TrackItem o1, TrackItem o2) {
        // Shorter tracks come first.
        return Double.compare(o1.track.totalDistance, o2.track.totalDistance);
    }

    public static int comparaByDistToPoint(TrackItem o1, TrackItem o2) {
        return Double.compare(o1.distanceToPoint, o2.distanceToPoint);
    }

    public static int comparaByName(TrackItem o1, TrackItem o2) {
        return o1.track.getName().compareToIgnoreCase(o2.track.getName());
    }

    /**
     * The arguments are swapped, so newer tracks come first.
     */
    public static int comparaByDate(TrackItem o1, TrackItem o2) {
        long d1 = o1.track.getDate().getTime();
        return Long.compare(o2.track.getDate().getTime(), d1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_wpt_l, menu);
        // The help item in the shared menu resource is hidden on this screen.
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search intent narrows visibleTracks; the query is also saved as a recent suggestion.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);// use the query to search
            String query2 = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions1 = new SearchRecentSuggestions(this, MySuggestionProvider.authority, 1);
            suggestions1.saveRecentQuery(query2, null);
            // The filter runs on the list already shown, so searches narrow one another until
            // option 14 restores all tracks.
            filterTracksByText(query);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // The row popup is closed on pause so it does not stay attached to a window that is going
        // away.
        dismissPopup();
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Both lists are emptied on destroy; worker callbacks check destroyed or isFinishing
        // before touching them.
        if (allTracks != null)
            allTracks.clear();
        if (visibleTracks != null)
            visibleTracks.clear();
        super.onDestroy();
    }

    /**
     * Runs secondary actions by internal id; like onOptionSelected it does nothing before the list
     * has loaded.
     */
    private void runAction(int id) {
        if (!listLoaded) return;
        if (id == 11) {
            // In the IGN build the file picker opens directly; other builds first ask for the
            // import source.
            if (BuildFlags.isIgnBuild) {
                openFilePicker(aplicacion.settings.rootPath);
            } else {
                new ListDialogBuilder()
                        .showFromArray(this, (dialogInterface, i) -> onImportSourceSelected(i), R.array.track_source2, getString(R.string.import_trks));
            }
        } else if (id == 23) {
            // open dialog to select folder
            String[] ids = WptFolders.getFolderIds();
            String[] names = WptFolders.getFolderNames();
            // Preselects the current folder in the chooser, or the first entry if its id is no
            // longer listed.
            int sel = 0;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].equals(currentFolder)) {
                    sel = i;
                    break;
                }
            }
            new ListDialogBuilder()
                    .showSingleChoice(this, (dialogInterface, i) -> onFolderSelected(ids, i), names, getString(R.string.select_folder), sel);
        } else if (id == 13) {
            // Second delete question, reached after the first confirmation: "no" calls
            // deleteSelected(false) and "yes" calls deleteSelected(true).
            new AlertBuilder(this, 3)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirma_borrado_wpts))
                    .setCancelableOption(true)
                    .setNegativeButton(getString(R.string.no), (dialog) -> deleteWithoutFiles(dialog))
                    .setPositiveButton(getString(R.string.yes), (dialog) -> deleteWithFiles(dialog))
                    .show();
        } else if (id == 7) {
            new AlertBuilder(this, 3)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirma_borrado))
                    .setCancelableOption(true)
                    .setNegativeButton(getString(R.string.no), (dialog) -> dialog.dismiss())
                    .setPositiveButton(getString(R.string.yes), (dialog) -> deleteTracksConfirmed(dialog))
                    .show();
        } else if (id == 21) {
            View view = View.inflate(this, R.layout.dialog_join, null);
            new DialogFactory.Builder(this)
                    .setCustomView(view)
                    .setConfirmButtonRes(R.string.ok, (dialog, which) -> onJoinConfirmed(view))
                    .setCancelButtonRes(R.string.cancel, null)
                    .create().show();
        } else if (id == 8) {
            // Row 0 holds the labels for ascending order and row 1 for reversed order, one column
            // per sort mode 0 to 4.
            String[][] sortIcons = new String[][]{
                    {getString(R.string.a_to_z), getString(R.string.rec_to_old), getString(R.string.a_to_z), getString(R.string.short_to_large), getString(R.string.near_to_far)},
                    {getString(R.string.z_to_a), getString(R.string.old_to_rec), getString(R.string.z_to_a), getString(R.string.large_to_short), getString(R.string.far_to_near)}};
            SorterDialogs.showSortDialog(this, getString(R.string.h_sort_tracks), getResources().getStringArray(R.array.entries_list_trk_sort), sortIcons, sortMode, sortReversed,
                    (nSort, nType) -> sortTracks(nSort, nType));
            return;
        } else if (id == 118) {
            // The four entries map to options 16, 19, 15 and 27 through onSheetOptionSelected, by
            // position.
            String[] optionNames = new String[]{
                    getString(R.string.sort_tracks),
                    getString(R.string.search_tracks),
                    getString(R.string.filter_tracks),
                    getString(R.string.sync_thumb)
            };
            new ListDialogBuilder().showList(this, this::onSheetOptionSelected, optionNames, getString(R.string.options));
        } else if (id == 16) {
            showFilterDialog(false);
        } else if (id == 9) {
            // After the merge dialog finishes, refreshFilteredList applies the folder filter to
            // the visible list again.
            MergeDialogs.showMergeDialog(
                    this,
                    allTracks,
                    visibleTracks,
                    () -> refreshFilteredList(),
                    "---".equals(currentFolder)
            );
        } else if (id == 15) {
            showFilterDialog(true);
        } else if (id == 24) {
            ArrayList<Track> selected = new ArrayList<>();
            for (TrackItem item : visibleTracks) {
                if (item.selected) selected.add(item.track);
            }
            // Statistics are built only from tracks that are both checked and visible.
            selectedCount = selected.size();
            if (selectedCount != 0) {
                TrackReportDialogs.createTrackGroupDialog(selected, this).show();
            } else
                aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 3);
        }
    }

    public final void onImportSourceSelected(int source) {
        if (source == 0) {
            openFilePicker(aplicacion.settings.rootPath);
        } else if (source == 1) {
            // Source 1 hands the origin point to ShareUtils.shareLocation tagged "import" instead
            // of opening a file picker.
            openMapAt(originLat, originLon, "import");
        }
    }

    public final void onFolderSelected(String[] ids, int which) {
        currentFolder = ids[which];
        folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(currentFolder), "…", 16));
        // The choice is stored as the default folder, so the next visit starts in it.
        WptFolders.setDefaultFolder(currentFolder, "");
        // Rebuilds the visible list from allTracks, which drops any search filter, and then
        // reapplies the saved ordering.
        visibleTracks = filterByFolder(allTracks, currentFolder);
        sortTracks(sortMode, sortReversed);
        adapter.notifyDataSetChanged();
    }

    public final void onJoinConfirmed(View view) {
        CheckBox deleteOld = view.findViewById(R.id.checkBox1);
        CheckBox chooseOrder = view.findViewById(R.id.checkBox2);
        joinSelectedTracks(deleteOld.isChecked(), chooseOrder.isChecked());
    }

    public final void joinSelectedTracks(boolean deleteOld, boolean chooseOrder) {
        // With chooseOrder set, the checked tracks go to the ordering screen and the join
        // continues in onActivityResult code 565; otherwise they are joined in list order right
        // away.
        if (chooseOrder) {
            ArrayList<ActivitySorted.SortedItem> entries = new ArrayList<>();
            for (TrackItem item : visibleTracks) {
                if (item.selected) {
                    entries.add(new ActivitySorted.SortedItem(String.valueOf(item.track.dbId), item.track.getName(), "", false));
                }
            }
            Intent intent = new Intent(this, ActivitySorted.class);
            intent.putExtra("delete_old", deleteOld);
            intent.putExtra("data_sort", entries);
            startActivityForResult(intent, 565);
        } else {
            ArrayList<Long> ids = new ArrayList<>();
            for (TrackItem item : visibleTracks) {
                if (item.selected) ids.add(item.track.dbId);
            }
            massModifyTracks(deleteOld, ids, true);
        }
    }

    private void showTutorial() {
        MaterialShowcaseSequence demoView = new MaterialShowcaseSequence(this);
        demoView.setConfig(ShowcaseViews.createDefaultConfig(this));
        String close = getString(R.string.exit2);
        String next = getString(R.string.next);
        String title_bt_wp = getString(R.string.title_button_wpt);
        String title_upper = getString(R.string.title_upper_wpt);
        // The first tutorial step points at the user button and is added only for these build
        // flags.
        boolean allowSportMeter = BuildFlags.isTrial || BuildFlags.isPremium || BuildFlags.allowMocks;
        if (allowSportMeter)
            demoView.addSequenceItem(findViewById(R.id.bt_midata33), title_upper, getString(R.string.h_user_tracks1), next, close);
        demoView.addSequenceItem(folderButton, title_upper, getString(R.string.h_select_folder), next, close);
        demoView.addSequenceItem(findViewById(R.id.new_folder), title_upper, getString(R.string.h_new_folder), next, close);
        demoView.addSequenceItem(findViewById(R.id.menu_sel_all), title_bt_wp, getString(R.string.h_check_all), next, close);
        demoView.addSequenceItem(findViewById(R.id.menu_unsel_all), title_bt_wp, getString(R.string.h_uncheck_all), next, close);
        demoView.addSequenceItem(findViewById(R.id.menu_range), title_bt_wp, getString(R.string.h_range), next, close);
        demoView.addSequenceItem(findViewById(R.id.menu_invert), title_bt_wp, getString(R.string.h_invert_sel), next, close);
        demoView.start();
    }

    public final void showFilterDialog(boolean isSimple) {
        // The callback passes the chosen format id and a boolean that exportSelectedTracks uses to
        // decide whether to clean the path.
        ExportDialog.show(this, (f, allisible) -> onImportFormatChosen(isSimple, f, allisible));
    }

    /**
     * Sorts visibleTracks in place, reverses it when nType is true, stores both choices in the
     * default preferences and redraws. A mode outside 0 to 4 leaves the order as it is but still
     * applies the reverse.
     */
    public final void sortTracks(int nSort, boolean nType) {
        // A raw type because the lambdas are cast one by one; every case compares TrackItem
        // values.
        Comparator comparator = null;
        switch (nSort) {
            case 4:
                comparator = (Comparator<TrackItem>) (o1, o2) -> comparaByDistToPoint(o1, o2);
                break;
            case 3:
                comparator = (Comparator<TrackItem>) (o1, o2) -> compareByDist(o1, o2);
                break;
            case 2:
                comparator = (Comparator<TrackItem>) (o1, o2) -> compareByType(o1, o2);
                break;
            case 1:
                comparator = (Comparator<TrackItem>) (o1, o2) -> comparaByDate(o1, o2);
                break;
            case 0:
                comparator = (Comparator<TrackItem>) (o1, o2) -> comparaByName(o1, o2);
                break;
        }
        if (comparator != null)
            Collections.sort(visibleTracks, comparator);
        // Reversing after sorting turns each ascending order into a descending one, for example
        // longest first for mode 3.
        if (nType) Collections.reverse(visibleTracks);
        sortReversed = nType;
        sortMode = nSort;
        ProfileUtils.getDefaultPrefs().edit()
                .putInt("_tkssortmode", sortMode)
                .putBoolean("_tkssm_i", sortReversed)
                .apply();
        adapter.notifyDataSetChanged();
    }

    /**
     * formatAll picks the checked tracks (true) or only the row in selectedItem (false); allisible
     * asks for the path to be cleaned before export.
     */
    public final void onImportFormatChosen(boolean formatAll, int f, boolean allisible) {
        exportSelectedTracks(allisible, f, formatAll);

    }

    private boolean hasSelection() {
        for (TrackItem item : visibleTracks) {
            if (item.selected) return true;
        }
        return false;
    }

    public final void openMap() {
        openMapAt(originLat, originLon, "open");
    }

    public void goBack(View v) {
        onOptionSelected(android.R.id.home);
    }

    /**
     * Shows a "long process" toast and then writes the files on the worker pool; with popup false
     * and no row selected, nothing is exported.
     */
    public final void exportSelectedTracks(boolean pathOnly, int f, boolean popup) {
        if (!listLoaded) return;
        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        ArrayList<Long> arrId = new ArrayList<>();
        if (popup) {
            for (TrackItem item : visibleTracks) {
                if (item.selected) arrId.add(item.track.dbId);
            }
        } else {
            if (selectedItem == null) return;
            arrId.add(selectedItem.track.dbId);
        }
        aplicacion.getWorkerPool().submit(() -> {
            convertTracks(arrId, pathOnly, f);
        });
    }

    private boolean hasSelectionForMassEdit() {
        for (TrackItem item : visibleTracks) {
            if (item.selected) return true;
        }
        return false;
    }

    /**
     * Joining needs at least two ids; for example, one checked track shows the error toast and
     * nothing is submitted.
     */
    public final void massModifyTracks(boolean toMerge, ArrayList<Long> listIds, boolean showList) {
        if (listIds.size() < 2) {
            safeToast(R.string.error, 3);
            return;
        }
        // The progress dialog stays open until onTrackAdded dismisses it after the worker
        // finishes.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().submit(() -> {
            mergeTracks(listIds, toMerge, showList);
        });
    }

    public final void mergeTracks(ArrayList<Long> listIds, boolean deleteOld, boolean showList) {
        // Runs on a worker thread; the new track, or null, is handed back to the UI thread.
        Track merged = TrackDbOps.createAndSaveTrack(listIds, deleteOld, showList);
        // deleteOld doubles as onTrackAdded's flag for removing the checked rows from the lists.
        runOnUiThread(() -> onTrackAdded(merged, deleteOld));
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        String txt;
        Bundle b;
        switch (msg.what) {
            // What 1 carries a ready toast text, sent by loadImportedTracks for each file.
            case 1:
                safeToast((String) msg.obj, 4);
                break;
            case 2:
                // What 2 carries the imported rows; they go at the front of both lists and are not
                // sorted, and they are dropped if a reload is in progress.
                if (listLoaded && visibleTracks != null) {
                    @SuppressWarnings("unchecked") ArrayList<TrackItem> trackarray = (ArrayList<TrackItem>) msg.obj;
                    visibleTracks.addAll(0, trackarray);
                    allTracks.addAll(0, trackarray);
                    setTitle(R.string.tracks);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                // Any other message is a server response about selectedItem and is ignored if no
                // row is selected.
                if (!listLoaded || selectedItem == null) {
                    break;
                }
                b = msg.getData();
                txt = b.getString("RESPONSE");
                ErrorResponseParser parser = new ErrorResponseParser();
                ErrorResponseParser.ErrorResult result;
                dismissProgressDialog();
                try {
                    // Text that cannot be parsed produces a generic error toast and leaves the
                    // track untouched.
                    result = parser.parseError(txt);
                } catch (Exception e) {
                    safeToast(R.string.error_irrecuperable2, 3);
                    return;
                }
                if (result.error != 0) {
                    String[] mtmsg = getResources().getStringArray(R.array.mt_errors);
                    // A non-zero error code is used as an index into the mt_errors array; codes
                    // beyond its end show nothing.
                    if (result.error < mtmsg.length) safeToast(mtmsg[result.error]);
                    return;
                }
                // On success the link to the server copy is cleared (serverId -1, no user) and
                // saved in the background.
                selectedItem.track.serverId = -1;
                selectedItem.track.user = null;
                TrackDbOps.saveOrInsertTrackInBackground(selectedItem.track);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Runs on the UI thread once loading finishes: it stores the full list, applies the current
     * folder, swaps the progress view for the list and reapplies the saved ordering, which also
     * redraws.
     */
    public final void onTracksLoaded(ArrayList loaded) {
        if (this.destroyed || this.isFinishing()) return;
        allTracks = loaded;
        listLoaded = true;
        if (allTracks.isEmpty()) setTitle(R.string.no_tracks);
        this.visibleTracks = filterByFolder(allTracks, currentFolder);
        progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        progressContainer.setVisibility(View.GONE);
        recyclerView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        recyclerView.setVisibility(View.VISIBLE);
        sortTracks(sortMode, sortReversed);
    }

    /**
     * Runs on a worker thread. It waits for the application's pending initialisation, reads every
     * track from the database, wraps each in a TrackItem, reverses the list and posts it to
     * onTracksLoaded.
     */
    public final void loadTracksFromDb() {
        ArrayList<Track> dbTracks;
        ArrayList<TrackItem> items = new ArrayList<>();
        aplicacion.awaitPendingInit();
        if (destroyed || isFinishing()) return;
        dbTracks = new ArrayList<>(TrackDbOps.loadAllTracks(false, false));

        for (Track track : dbTracks) {
            TrackItem item = new TrackItem();
            item.track = track;
            item.trackId = track.dbId;
            // A latitude of 999 or more means the track has no position; such tracks get infinity
            // and so come last when sorted by distance to the origin.
            if (track.lat < 999) {
                item.distanceToPoint = GeoMath.haversineDistance(originLat, originLon, track.lat, track.lon);
            } else {
                item.distanceToPoint = Double.POSITIVE_INFINITY;
            }
            items.add(item);
        }
        Collections.reverse(items);
        // If the screen closed during the load, the result is discarded instead of being posted.
        if (!destroyed && !isFinishing())
            handler.post(() -> onTracksLoaded(items));
    }

    private void reloadTracks() {
        // Clearing listLoaded first blocks actions against the old lists while the new ones load.
        listLoaded = false;
        progressContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        aplicacion.getWorkerPool().submit(this::loadTracksFromDb);
    }

    /**
     * Adds a freshly created or joined track at the top and, when removeSelection is true, removes
     * the checked rows from both lists first; it always closes the progress dialog.
     */
    public final void onTrackAdded(Track etk, boolean removeSelection) {
        if (this.destroyed || this.isFinishing()) return;
        if (etk != null) {
            if (removeSelection) {
                // An iterator is used so rows can be removed while walking visibleTracks.
                Iterator<TrackItem> it = visibleTracks.iterator();
                while (it.hasNext()) {
                    TrackItem item = it.next();
                    if (!item.selected) continue;
                    it.remove();
                    allTracks.remove(item);
                }
            }
            TrackItem item = new TrackItem();
            item.track = etk;
            item.trackId = etk.dbId;
            if (etk.lat < 999) {
                item.distanceToPoint = GeoMath.haversineDistance(originLat, originLon, etk.lat, etk.lon);
            } else {
                item.distanceToPoint = Double.POSITIVE_INFINITY;
            }
            allTracks.add(0, item);
            visibleTracks.add(0, item);
            // Rebuilding from allTracks replaces the visible list, so a new track outside the
            // current folder does not appear, and then the saved ordering is applied again.
            visibleTracks = filterByFolder(allTracks, currentFolder);
            sortTracks(sortMode, sortReversed);
            adapter.notifyDataSetChanged();
        }
        dismissProgressDialog();
    }

    public final void deleteTracksAsync(final ArrayList<Track> delTracks, final ArrayList<TrackItem> list, final boolean removeOnly) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().submit(() -> {
            deleteTracksInBackground(delTracks, removeOnly, list);
        });
    }

    /**
     * Runs on a worker thread: it passes the tracks and the removeOnly flag to
     * TrackDbOps.saveTrackList and then updates the lists on the handler's thread.
     */
    public final void deleteTracksInBackground(ArrayList<Track> delTracks, boolean removeOnly, ArrayList<TrackItem> list) {
        TrackDbOps.saveTrackList(delTracks, removeOnly);
        handler.post(() -> onTracksDeleted(list));
    }

    public final void onTracksDeleted(ArrayList<TrackItem> list) {
        if (destroyed || isFinishing()) return;
        // removeAll works by TrackItem identity, so only the exact rows that were chosen for
        // deletion disappear.
        visibleTracks.removeAll(list);
        allTracks.removeAll(list);
        if (allTracks.isEmpty()) setTitle(R.string.no_tracks);
        adapter.notifyDataSetChanged();
        dismissProgressDialog();
    }

    /**
     * Collects the checked visible rows for deletion. The track being recorded is skipped with a
     * warning; if it is only the current track and not recording, the logger first starts a new
     * track.
     */
    public final void deleteSelected(final boolean removeOnly) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        final ArrayList<Track> delTracks = new ArrayList<>();
        final ArrayList<TrackItem> list = new ArrayList<>();
        boolean hasSicami = false;
        for (TrackItem item : visibleTracks) {
            if (item.selected) {
                if (item.track.dbId == selectedTrackId) {
                    if (aplicacion.settings.recordingActive) {
                        aplicacion.showToastResourceOnMain(R.string.current_not, 1, 2);
                        continue;
                    }
                    TrackLogger.getInstance().createNewTrack();
                }
                delTracks.add(item.track);
                list.add(item);
                // A serverId of 0 or more marks a track that also exists on the server; any such
                // track makes the code ask whether to delete the server copies as well.
                if (item.track.serverId > -1) hasSicami = true;
            }
        }
        if (hasSicami) {
            // The progress dialog shown above is closed while the question is open;
            // deleteTracksAsync shows it again.
            dismissProgressDialog();
            new AlertBuilder(this, 3)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirm_del_sicami, getString(R.string.confirm_del_sicami1)))
                    .setCancelableOption(true)
                    .setNegativeButton(getString(R.string.no), (dialog) -> deleteLocalOnly(delTracks, list, removeOnly, dialog))
                    .setPositiveButton(getString(R.string.yes), (dialog) -> deleteWithSicami(delTracks, list, removeOnly, dialog))
                    .show();
        } else {
            deleteTracksAsync(delTracks, list, removeOnly);
        }
    }

    public final void deleteLocalOnly(ArrayList<Track> delTracks, ArrayList<TrackItem> list, boolean removeOnly, AlertBuilder dialog) {
        dialog.dismiss();
        deleteTracksAsync(delTracks, list, removeOnly);
    }

    public final void deleteWithSicami(ArrayList<Track> delTracks, ArrayList<TrackItem> list, boolean removeOnly, AlertBuilder dialog) {
        dialog.dismiss();
        // Server deletion is handed to SicamiDeleteWorker in batches; the local delete starts at
        // once and does not wait for it.
        deleteFromSicami(delTracks);
        deleteTracksAsync(delTracks, list, removeOnly);
    }

    public final void deleteFromSicami(ArrayList<Track> tracks) {
        SicamiDeleteWorker.deleteInBatches(tracks);
    }

    /**
     * Runs on a worker thread. File paths and content uris are imported one by one; each source
     * sends its own toast message, and all resulting rows go to the list in a single message 2 at
     * the end.
     */
    public final void processImportedFiles(String[] filenames, Uri[] uris, String[] mimeTypes) {
        ArrayList<TrackItem> result = new ArrayList<>();
        if (filenames != null) {
            for (String filename : filenames) {
                ArrayList<Track> tracks = TrackImport.loadTrackFile(filename, null);
                loadImportedTracks(tracks, result);
            }
        }
        if (uris != null) {
            int i = 0;
            for (Uri uri : uris) {
                // mimeTypes must line up with uris by index; a null array means no type hint for
                // any uri.
                String mimeType = mimeTypes != null ? mimeTypes[i++] : null;
                ArrayList<Track> tracks = TrackImport.importTrackFromUri(uri, mimeType, true, null, false);
                loadImportedTracks(tracks, result);
            }
        }
        // Message 2 is sent whenever any input was given, even if every file failed and result is
        // empty.
        if ((filenames != null && filenames.length > 0) || (uris != null && uris.length > 0)) {
            // notify handler
            Message msg = handler.obtainMessage(2);
            msg.obj = result;
            msg.sendToTarget();
        }
    }

    public final void importFilesInBackground(final String[] filenames, final Uri[] uris, String[] mimeTypes) {
        aplicacion.getWorkerPool().submit(() -> {
            processImportedFiles(filenames, uris, mimeTypes);
        });
    }

    // assign the current folder, store the tracks and build the list items
    public final void loadImportedTracks(ArrayList<Track> parsedTracks, ArrayList<TrackItem> target) {
        // assign folder
        for (Track track : parsedTracks) {
            // Imported tracks are filed into the folder on screen, so they pass its folder filter
            // when shown.
            track.setFolder(currentFolder);
        }
        // One toast message per source: failure if nothing was parsed, otherwise the first track's
        // name with a success text.
        Message message = handler.obtainMessage(1);

        if (parsedTracks.isEmpty()) {
            message.obj = getString(R.string.msg_trck_ko);
        } else {
            for (Track track : parsedTracks) {
                // After saving, the track is read back by its new id so the row shows the stored
                // values.
                TrackDbOps.saveTrackAndGetId(track);
                Track etk = TrackDbOps.loadTrack(track.dbId, false, false, false);
                if (etk != null) {
                    TrackItem item = new TrackItem();
                    double latitud = etk.lat;
                    if (latitud < 999f) {
                        item.distanceToPoint = GeoMath.haversineDistance(originLat, originLon, latitud, etk.lon);
                    } else {
                        item.distanceToPoint = Double.POSITIVE_INFINITY;
                    }
                    item.track = etk;
                    item.trackId = etk.dbId;
                    target.add(item);
                }
            }
            message.obj = parsedTracks.get(0).getName() + ": " + getString(R.string.msg_trck_ok);
        }
        message.sendToTarget();
    }

    public final void openFilePicker(String rootPath) {
        // When storage migration is needed, the system document picker opens at the tracks folder
        // with multiple selection (result 7). Otherwise the app's own chooser starts at rootPath
        // with a file-name filter (result 3).
        if (aplicacion.isStorageMigrationNeeded()) {
            Uri uri = Uri.parse(StorageUris.getDocumentUri(aplicacion.settings.rootPath, AppConstants.tracksFolder));
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            intent.setType("*/*");
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.putExtra("android.provider.extra.INITIAL_URI", uri);
            startActivityForResult(intent, 7);
        } else {
            Intent intent = new Intent(this, MiFileChooserActivity.class);
            intent.putExtra("multi_selection", true);
            intent.putExtra("rootpath", (Parcelable) new LocalFile(rootPath));
            // Case-insensitive pattern that admits only the listed track file extensions.
            intent.putExtra("regex_filename_filter", "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$");
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Loads each track in full on the worker pool and asks thumbGenerator for its thumbnail; the
     * bitmap is only needed for its side effect and is recycled right away.
     */
    public final void calculateThumbnails() {
        if (aplicacion.settings.noThumbs) {
            safeToast(R.string.disabled_tmb, 3);
            return;
        }
        LoadTask task = new LoadTask() {
            @Override
            public void run() {
                // Walks a copy of allTracks, so the UI thread can change the real list during the
                // run.
                ArrayList<TrackItem> items = new ArrayList<>(allTracks);
                for (TrackItem item : items) {
                    // Cancelling from the progress dialog sets cancelled; the remaining tracks are
                    // skipped but the loop still runs to the end.
                    if (!cancelled) {
                        Track etk = TrackDbOps.loadTrack(item.track.dbId, true, false, false);
                        if (etk != null) {
                            Bitmap bitmap = thumbGenerator.fetchBitmap(etk, false, true, false);
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    }
                }
                // The dialog is closed on both cancel and completion; the list is redrawn only
                // after a full, uncancelled run on a live screen.
                dismissProgressDialog();
                if (cancelled) return;
                if (destroyed || isFinishing()) return;
                runOnUiThread(this::notifyAdapter);
            }

            private void notifyAdapter() {
                adapter.notifyDataSetChanged();
            }
        };
        displayProgressDialog(getString(R.string.calc_thumbs), di -> cancelTask(task, di), true);
        aplicacion.getWorkerPool().execute(task);
    }

    /**
     * The dialog argument is unused; only the task's cancel flag is set.
     */
    public static void cancelTask(LoadTask task, DialogInterface di) {
        task.cancel();
    }

    public final void openMapAt(double lat, double lon, String from) {
        ShareUtils.shareLocation(this, lat, lon, from);
    }

    /**
     * Maps the four options-list positions to option ids: sort, search, the merge dialog and
     * thumbnail generation.
     */
    public final void onSheetOptionSelected(DialogInterface dialog, int option) {
        switch (option) {
            case 0:
                onOptionSelected(16);
                break;
            case 1:
                onOptionSelected(19);
                break;
            case 2:
                onOptionSelected(15);
                break;
            case 3:
                onOptionSelected(27);
                break;
        }
    }

    private void showOptionsSheet(View v) {
        TrackOptionsSheet sheet = new TrackOptionsSheet();
        sheet.show(getSupportFragmentManager(), "tag");
    }

    private void onDonateClicked(View v) {
        safeToast(R.string.only_donate2, 4);
    }

    private void openFoldersManager(View v) {
        if (!listLoaded) return;
        startActivityForResult(new Intent(this, ActivityFoldersManager.class), 4);
    }

    private void onImportClicked(View v) {
        runAction(23);
    }

    /**
     * Bottom sheet of buttons. Each button carries an option id as its tag, and a click closes the
     * sheet and passes that id to the hosting activity's onOptionSelected.
     */
    public static class TrackOptionsSheet extends BottomSheetDialogFragment {

        public final View.OnClickListener buttonClickListener = this::onButtonClick;

        private void onButtonClick(View v) {
            // The state-loss variant lets the sheet close even after the activity has saved its
            // state.
            dismissAllowingStateLoss();
            Object tag = v.getTag();
            ActivityTracks activity = (ActivityTracks) getActivity();
            // Returns if the sheet is no longer attached or the view has no option tag.
            if (activity == null) return;
            if (tag == null) return;
            activity.onOptionSelected((Integer) tag);
        }

        /**
         * In landscape the sheet opens fully expanded and skips the collapsed state, since a
         * collapsed sheet would show little on a short screen.
         */
        private static void expandSheet(DialogInterface dialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }

        /**
         * Buttons missing from the inflated layout are skipped, so both the lite and the full
         * layout can share this binding code.
         */
        public final void bindButton(View root, int id, int action) {
            View button = root.findViewById(id);
            if (button != null) {
                button.setOnClickListener(buttonClickListener);
                button.setTag(action);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            int orientation = getActivity().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dialog.setOnShowListener(TrackOptionsSheet::expandSheet);
            }
            return bottomSheetDialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates with the app's configured theme instead of the fragment's own context
            // theme.
            ContextThemeWrapper context = new ContextThemeWrapper(Aplicacion.instance, Aplicacion.instance.settings.theme);
            LayoutInflater themeInflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams") View view = themeInflater.inflate(
                    Aplicacion.instance.settings.liteUi ? R.layout.botones_tracklist_lite : R.layout.botones_tracklist,
                    container,
                    false
            );
            bindButton(view, R.id.bt_eliminar, 3);
            bindButton(view, R.id.bt_ver_mapa, 1);
            bindButton(view, R.id.bt_exportar, 2);
            bindButton(view, R.id.bt_unir, 4);
            bindButton(view, R.id.bt_import, 17);
            bindButton(view, R.id.bt_stats, 20);
            bindButton(view, R.id.bt_ver_mapa_capa, 25);
            bindButton(view, R.id.bt_mass_mod, 26);
            bindButton(view, R.id.bt_search, 19);
            bindButton(view, R.id.bt_filter, 15);
            bindButton(view, R.id.bt_sort, 16);
            TextView syncButton = view.findViewById(R.id.bt_sync);
            syncButton.setText(String.format("%s %s", getString(R.string.sync_thumb), getString(R.string.sync_thumb_sum)));
            bindButton(view, R.id.bt_sync, 27);
            bindButton(view, R.id.bt_help, 28);
            View stravaButton = view.findViewById(R.id.bt_strava);
            // The integration button gets option 24 only in these builds and is hidden in the
            // others.
            if (BuildFlags.isTrial || BuildFlags.isIgnBuild || BuildFlags.isPremium || BuildFlags.allowMocks) {
                bindButton(view, R.id.bt_strava, 24);
            } else {
                stravaButton.setVisibility(View.GONE);
            }
            return view;
        }

    }

    /**
     * Filters the current visible list, not allTracks, so a search narrowing already applied is
     * kept.
     */
    private void refreshFilteredList() {
        visibleTracks = filterByFolder(visibleTracks, currentFolder);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the checked track ids in the "tracks" extra and closes the screen. With some true
     * and more than 8 tracks, a warning asks first, and accepting repeats the call with some
     * false.
     */
    public final void finishWithSelection(boolean some, final boolean popup) {
        ArrayList<Long> tracks = new ArrayList<>();
        for (TrackItem item : visibleTracks) {
            if (item.selected) tracks.add(item.track.dbId);
        }
        selectedCount = tracks.size();
        if (selectedCount == 0) {
            safeToast(R.string.nada_selec, 3);
        } else if (some && selectedCount > 8) {
            MessageDialogFragment msg = MessageDialogFragment.newInstanceWithType(
                    null,
                    String.format(getString(R.string.warning_too_much), String.valueOf(selectedCount)),
                    true,
                    3
            );
            msg.setAcceptListener(() -> finishWithSelectionOnly(popup));
            msg.showDialog(getSupportFragmentManager(), "creator", true);
        } else {
            long[] forExport = new long[tracks.size()];
            for (int i = 0; i < forExport.length; i++) forExport[i] = tracks.get(i);
            getIntent().putExtra("tracks", forExport);
            // 33634 and 33633 tell the caller which of the two show options was chosen.
            setResult(popup ? 33634 : 33633, getIntent());
            finish();
        }
    }

    /**
     * Runs on a worker thread and writes each track with the writer for format 0 to 6. The
     * converted flag keeps only the outcome of the last track that loaded, so the final toast
     * follows that track.
     */
    public final void convertTracks(ArrayList<Long> trackList, boolean cleanPath, int format) {
        boolean converted = false;
        for (Long trackId : trackList) {
            Track track = TrackDbOps.loadTrack(trackId, true, true, false);
            if (track != null) {
                // Cleaning merges all segments into one, drops short segments, clears the source
                // path and saves the track to the database before it is written out.
                if (cleanPath) {
                    track.setSegments(track.mergedSegments(false));
                    track.removeShortSegments();
                    track.setSourcePath(null);
                    TrackDbOps.saveOrInsertTrack(track);
                }
                switch (format) {
                    case 0:
                        converted = GpxWriter.saveGpxFile(aplicacion.settings.rootPath, track, true, true);
                        break;
                    case 1:
                        converted = KmlWriter.exportTrackKml(aplicacion.settings.rootPath, track, false, null, false, false, false);
                        break;
                    case 2:
                        converted = KmlWriter.exportTrackKml(aplicacion.settings.rootPath, track, true, null, true, false, true);
                        break;
                    case 3:
                        converted = FileExporter.exportPlainFit(aplicacion.settings.rootPath, track);
                        break;
                    case 4:
                        converted = TcxWriter.writeToFile(aplicacion.settings.rootPath, track);
                        break;
                    case 5:
                        converted = FileExporter.exportCompressedFit(aplicacion.settings.rootPath, track);
                        break;
                    case 6:
                        converted = GeoJsonExporter.writeGeoJson(aplicacion.settings.rootPath, track);
                        break;
                }
            }
        }
        if (converted) {
            aplicacion.showToastResourceOnMain(R.string.file_create, 1, 1);
        } else {
            aplicacion.postErrorMessage(getString(R.string.error_file_create4, getString(R.string.track), getString(R.string.tracks)), 1, 3);
        }
    }

    /**
     * Returns the given list itself when the folder or list is null, a copy of it for "---", or a
     * new list with only the exact folder matches.
     */
    public final ArrayList filterByFolder(ArrayList allTracks, String filterFolder) {
        if (filterFolder == null || allTracks == null) return allTracks;
        if ("---".equals(filterFolder)) return new ArrayList<>(allTracks);
        ArrayList<TrackItem> filtered = new ArrayList<>();
        for (TrackItem item : (ArrayList<TrackItem>) allTracks) {
            if (filterFolder.equals(item.track.folder)) filtered.add(item);
        }
        return filtered;
    }

    public final void finishWithSelectionOnly(boolean isInserted) {
        finishWithSelection(false, isInserted);
    }

    /**
     * Reads the option id from the clicked view's tag; the user button uses it with tag 23.
     */
    public final View.OnClickListener tagClickListener = this::onTagClick;

    public final void onTagClick(View v) {
        Object tag = v.getTag();
        if (tag == null) return;
        onOptionSelected((Integer) tag);
    }

    public final void deleteWithoutFiles(AlertBuilder dialog) {
        dialog.dismiss();
        deleteSelected(false);
    }

    public final void deleteWithFiles(AlertBuilder dialog) {
        dialog.dismiss();
        deleteSelected(true);
    }

    public final void deleteTracksConfirmed(AlertBuilder dialog) {
        dialog.dismiss();
        runAction(13);
    }

    /**
     * The check box tag is the bound TrackItem, so a toggle writes straight into that row's
     * selected flag.
     */
    public static void setTrackChecked(CompoundButton compoundButton, boolean b) {
        TrackItem item = (TrackItem) compoundButton.getTag();
        if (item != null)
            item.selected = b;
    }

    /**
     * Drag is off (0) and both horizontal swipes are enabled; a swipe asks whether to delete that
     * one track.
     */
    public final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means rows can never be reordered by dragging.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            new AlertBuilder(viewHolder.itemView.getContext(), 3)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_tr_wps))
                    .setCancelableOption(true)
                    .setNegativeButton(getString(R.string.no), (dialog) -> cancelSwipe(viewHolder, dialog))
                    .setPositiveButton(getString(R.string.yes), (dialog) -> confirmSwipeDelete(viewHolder, dialog))
                    .show();
        }

        public final void confirmSwipeDelete(RecyclerView.ViewHolder viewHolder, AlertBuilder dialog) {
            dialog.dismiss();
            // The adapter position is -1 when the holder is no longer bound, and the delete is
            // then dropped.
            int position = viewHolder.getBindingAdapterPosition();
            if (position < 0) return;
            TrackItem item = visibleTracks.get(position);
            if (item == null || item.track == null) return;
            // The track being recorded is refused, and its row is redrawn to undo the swipe.
            if (item.track.dbId == selectedTrackId && aplicacion.settings.recordingActive) {
                aplicacion.showToastResourceOnMain(R.string.current_not, 1, 2);
                adapter.notifyItemChanged(position);
                return;
            }
            // The row leaves both lists at once; the database update then runs in the background.
            allTracks.remove(item);
            visibleTracks.remove(item);
            adapter.notifyDataSetChanged();
            final TrackItem itemToRemove = item;
            aplicacion.getWorkerPool().execute(() -> deleteTrack(itemToRemove));

        }

        public static void deleteTrack(TrackItem item) {
            TrackDbOps.updateTrack(item.track, true);
        }

        // Redrawing the row brings back the view that the swipe moved off-screen.
        private void cancelSwipe(RecyclerView.ViewHolder viewHolder, AlertBuilder dialog) {
            dialog.dismiss();
            RecyclerView rv = ActivityTracks.this.recyclerView;
            rv.getAdapter().notifyItemChanged(viewHolder.getBindingAdapterPosition());
        }
    };


    /**
     * Binds visibleTracks to grid rows. simpleMode picks the compact layout without city,
     * thumbnail or distance views, which is forced when thumbnails are disabled in settings.
     */
    public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
        public final LayoutInflater inflater;
        public final boolean simpleMode;

        public TrackAdapter(LayoutInflater inflater, boolean simpleTracklist) {
            this.inflater = inflater;
            this.simpleMode = simpleTracklist || Aplicacion.instance.settings.noThumbs;
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(simpleMode ? R.layout.aw_down_tracklist_simple : R.layout.aw_down_tracklist_new, parent, false);
            TrackViewHolder holder = new TrackViewHolder(itemView);
            holder.nameView = itemView.findViewById(R.id.tv_name);
            holder.durationView = itemView.findViewById(R.id.tv_dur);
            holder.typeIcon = itemView.findViewById(R.id.iv_type2);
            holder.createdView = itemView.findViewById(R.id.tv_creada);
            holder.distanceView = itemView.findViewById(R.id.tv_dist);
            holder.checkBox = itemView.findViewById(R.id.cb);
            holder.sicamiIcon = itemView.findViewById(R.id.iv_sicami);
            holder.stravaIcon = itemView.findViewById(R.id.iv_strava);
            holder.elevationUpView = itemView.findViewById(R.id.tv_desnivel_up);
            holder.elevationDownView = itemView.findViewById(R.id.tv_desnivel_down);
            holder.maxAltView = itemView.findViewById(R.id.tv_maxalt);
            holder.minAltView = itemView.findViewById(R.id.tv_minalt);
            holder.ibpView = itemView.findViewById(R.id.tv_ibp);
            // These views exist only in the full layout, so they stay null in simple mode and are
            // read only when simpleMode is false.
            if (!simpleMode) {
                holder.cityView = itemView.findViewById(R.id.tv_ciudad);
                holder.mapImageView = itemView.findViewById(R.id.im_mapa);
                holder.distToTrackView = itemView.findViewById(R.id.DistToTrack);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, final int position) {
            holder.nameView.setTypeface(DashboardManager.mTypeface);
            final TrackItem item = visibleTracks.get(position);
            // A track linked to the server that belongs to another user shows that user's name
            // after its own; the owner comparison uses the session's startTime field.
            if (item.track.serverId > -1) {
                if (item.track.userId == ActivityTracks.this.currentUser.startTime) {
                    holder.nameView.setText(item.track.getName());
                } else {
                    if (item.track.user != null) {
                        String title = String.format("%s (%s)", item.track.getName(), item.track.user);
                        holder.nameView.setText(title);
                    } else {
                        holder.nameView.setText(item.track.getName());
                    }
                }
            } else {
                holder.nameView.setText(item.track.getName());
            }
            // The server icon needs serverId above 0, while the owner check above starts at 0.
            holder.stravaIcon.setVisibility(item.track.stravaId > 0 ? View.VISIBLE : View.GONE);
            holder.sicamiIcon.setVisibility(item.track.serverId > 0 ? View.VISIBLE : View.GONE);
            if (item.track.getModalityData() != null) {
                ModalityData data = item.track.getModalityData();
                String modalityName = data.modalityName(item.track.typeId);
                holder.ibpView.setVisibility(View.VISIBLE);
                // The formatting locale comes from Aplicacion.fallbackLocale, not from the device
                // locale.
                holder.ibpView.setText(String.format(Aplicacion.fallbackLocale, "%s: %d", modalityName, data.ibpFor(modalityName)));
            } else {
                holder.ibpView.setVisibility(View.GONE);
            }

            Drawable da = TrackTypes.getIcon(item.track.typeId, aplicacion.settings.iconColor);
            holder.typeIcon.setImageDrawable(da);
            holder.typeIcon.setTag(item.track.typeId);
            holder.typeIcon.setOnClickListener(this::showTypeName);
            holder.createdView.setText(FormatUtils.formatDateTime(item.track.getDate()));
            holder.distanceView.setText(FormatUtils.formatDistancePrecise(item.track.totalDistance));
            holder.durationView.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(item.track.totalTime));
            holder.elevationUpView.setText(TrackStatsPanel.altitude(item.track.totalAscent, aplicacion.settings));
            // -Double.MAX_VALUE for the highest altitude and Double.MAX_VALUE for the lowest mean
            // no elevation data, and a question mark with the unknown label is shown instead.
            holder.maxAltView.setText(item.track.maxElevation > -Double.MAX_VALUE ? TrackStatsPanel.altitude(item.track.maxElevation, aplicacion.settings) : "? " + Aplicacion.instance.settings.unknownLabel);
            holder.elevationDownView.setText(TrackStatsPanel.altitude(item.track.totalDescent, aplicacion.settings));
            holder.minAltView.setText(item.track.minElevation < Double.MAX_VALUE ? TrackStatsPanel.altitude(item.track.minElevation, aplicacion.settings) : "? " + Aplicacion.instance.settings.unknownLabel);
            if (!simpleMode) {
                // Infinity means the track has no position, so the distance text is left empty.
                if (item.distanceToPoint == Double.POSITIVE_INFINITY) {
                    holder.distToTrackView.setText("");
                } else {
                    holder.distToTrackView.setText(String.format("-> %s", FormatUtils.formatDistancePrecise(item.distanceToPoint)));
                }
                if (item.track.city != null) holder.cityView.setText(item.track.city);
                if (aplicacion.settings.noThumbs) {
                    holder.mapImageView.setVisibility(View.INVISIBLE);
                } else {
                    // Disk caching is off, and the trackId signature keys the memory cache, so
                    // raising trackId forces a new thumbnail.
                    Glide.with(ActivityTracks.this).load(item.track)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .signature(new TrackIdKey(item.trackId))
                            .placeholder(R.drawable.placeholder)
                            .into(holder.mapImageView);
                }
            }
            holder.itemView.setTag(item);
            holder.checkBox.setTag(item);
            // The old listener is removed before setChecked so that binding a recycled holder does
            // not fire it.
            holder.checkBox.setOnCheckedChangeListener(null); // remove prev
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> setTrackChecked(compoundButton, b));
            // The position is captured at bind time; showRowMenu reads visibleTracks at that
            // index.
            holder.itemView.setOnClickListener(v -> onRowClick(position, v));
        }

        public final void onRowClick(int position, View view) {
            showRowMenu(view, position);
        }

        private void showTypeName(View view) {
            String name = TrackTypes.getNameById((Integer) view.getTag());
            safeToast(name, 4);
        }

        @Override
        public int getItemCount() {
            return visibleTracks.size();
        }

        public class TrackViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public TextView cityView;
            public TextView durationView;
            public TextView createdView;
            public ImageView typeIcon;
            public TextView distanceView;
            public ImageView stravaIcon;
            public TextView elevationUpView;
            public TextView elevationDownView;
            public TextView maxAltView;
            public TextView minAltView;
            public ImageView mapImageView;
            public TextView distToTrackView;
            public TextView ibpView;
            public ImageView sicamiIcon;


            public CheckBox checkBox;

            public TrackViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    public final void openOruxTracksImport() {
        Intent intent = new Intent(this, ActivityOruxMapsTracks.class);
        int numTks = allTracks.size();
        long[] idsServer = new long[numTks];
        long[] idsdatabase = new long[numTks];
        for (int i = 0; i < numTks; i++) {
            TrackItem item = allTracks.get(i);
            idsServer[i] = item.track.serverId;
            idsdatabase[i] = item.track.dbId;
        }
        intent.putExtra("tracks_id", idsServer);
        intent.putExtra("tracks_database", idsdatabase);
        startActivityForResult(intent, 2);
    }

    /**
     * Keeps the visible rows whose name or description contains the query, compared in lower case
     * using the app locale.
     */
    public final void filterTracksByText(String query) {
        Locale loc = Aplicacion.locale;
        String lcQuery = query.toLowerCase(loc);
        ArrayList<TrackItem> results = new ArrayList<>();
        for (TrackItem item : visibleTracks) {
            if (item.track.getName().toLowerCase(loc).contains(lcQuery)) {
                results.add(item);
            } else if (item.track.getDescription().toLowerCase(loc).contains(lcQuery)) {
                results.add(item);
            }
        }
        visibleTracks = results;
    }

    /**
     * List row for one track: selected holds the check-box state, distanceToPoint is infinity when
     * the track has no position, and trackId starts as the database id but may be raised to
     * refresh the thumbnail cache.
     */
    public static class TrackItem {
        public Track track;
        public boolean selected;
        public double distanceToPoint = Double.POSITIVE_INFINITY;
        public long trackId = -1;
    }

    /**
     * Runs the row-menu entry stored in the clicked item's tag against selectedItem, then always
     * closes the popup.
     */
    public final void onRowButtonClick(View view) {
        ItemData item;
        if (selectedItem != null) {
            item = (ItemData) view.getTag();
            int position = (int) item.getTag();
            // In the lite UI the fourth entry stands for the mock-location action, so position 3
            // is remapped to 4.
            if (aplicacion.settings.liteUi && position == 3) position = 4;

            switch (position) {
                case 0: // create route
                    Intent intent = new Intent(ActivityTracks.this, ActivityRouteCreation.class);
                    intent.putExtra("track_id", selectedItem.track.dbId);
                    startActivityForResult(intent, 6);
                    break;
                case 1: // show as track on map
                    // Cases 1 to 3 return the track id under a different extra and result code
                    // (363 track, 364 route, 365 overlay) and close the screen.
                    getIntent().putExtra("track", selectedItem.track.dbId);
                    setResult(363, getIntent());
                    finish();
                    break;
                case 2: // show as route on map
                    getIntent().putExtra("route", selectedItem.track.dbId);
                    setResult(364, getIntent());
                    finish();
                    break;
                case 3:
                    getIntent().putExtra("overlay", selectedItem.track.dbId);
                    setResult(365, getIntent());
                    finish();
                    break;
                case 4:
                    // Mock playback needs these build flags and mock locations enabled in the
                    // system; otherwise the developer prompt or a "soon" message is shown.
                    if (BuildFlags.allowMocks || BuildFlags.allowDev || BuildFlags.isTrial) {
                        if (MockLocationProvider.isMockLocationEnabled(this)) {
                            getIntent().putExtra("mocks", selectedItem.track.dbId);
                            setResult(388, getIntent());
                            finish();
                        } else {
                            MockLocationProvider.showDeveloperPrompt(this);
                        }
                    } else {
                        aplicacion.showToastResourceOnMain(R.string.soon, 1, 4);
                    }
                    break;
            }
        }
        dismissPopup();
    }

    /**
     * Exceptions from dismiss are ignored, and the reference is always cleared in finally.
     */
    private void dismissPopup() {
        if (actionPopup != null) {
            try {
                actionPopup.dismiss();
            } catch (Exception e) {
            } finally {
                actionPopup = null;
            }
        }
    }

    private void showRowMenu(View anchor, int posicion) {
        // Records the tapped row so the later menu choice and any returning results refer to it.
        selectedItem = visibleTracks.get(posicion);
        actionPopup = new ActionMenu(anchor);
        View.OnClickListener listener = this::onRowButtonClick;
        String[] entries = getResources().getStringArray(aplicacion.settings.liteUi ? R.array.entries_list_track_select7_lite : R.array.entries_list_track_select7);
        // Outside the lite UI, premium or mock builds get an extra final entry for mock location,
        // at position 4.
        if (!aplicacion.settings.liteUi && (BuildFlags.isPremium || BuildFlags.allowMocks)) {
            String[] aux = new String[entries.length + 1];
            System.arraycopy(entries, 0, aux, 0, entries.length);
            aux[entries.length] = getString(R.string.use_mock_loc);
            entries = aux;
        }
        for (int i = 0; i < entries.length; i++) {
            ItemData data = new ItemData();
            data.setTitle(entries[i]);
            data.setOnClickListener(listener);
            // The tag is the entry's index, which onRowButtonClick reads as the action number.
            data.setTag(i);
            actionPopup.addItem(data);
            actionPopup.setColumns(3);
        }
        actionPopup.show();
    }

    /**
     * Glide signature built from a track id; equal ids give equal keys, so changing
     * TrackItem.trackId makes Glide treat the thumbnail as a new image.
     */
    public static class TrackIdKey implements Key {
        public Long trackId;

        public TrackIdKey(Long valueToDigest) {
            this.trackId = Objects.requireNonNull(valueToDigest);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The id's decimal text goes into the digest in Glide's key charset.
            messageDigest.update(trackId.toString().getBytes(Key.CHARSET));
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TrackIdKey) {
                TrackIdKey other = (TrackIdKey) o;
                return this.trackId.equals(other.trackId);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Ids that are equal give the same int value, which keeps hashCode consistent with
            // equals.
            return trackId.intValue();
        }

        @Override
        public String toString() {
            return "object=" + trackId;
        }
    }
}
