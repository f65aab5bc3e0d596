/*
 * Shows the stored geocache waypoints, the records that TrackRepository.findRecent(2, true)
 * returns, as a checkable grid with each point's distance from the "lat"/"lon" intent extras, and
 * lets the user search, filter, sort, reorder, delete, import, export or return them. Loading runs
 * on the worker pool in readCaches and is handed to onCachesLoaded through the handler, which
 * creates the adapter and sets loaded; until then the menu and sheet actions do nothing. allItems
 * holds every entry, and visibleItems is the filtered or sorted view that the adapter draws and
 * that the selection actions use. Deletes and imports change allItems and then rebuild
 * visibleItems as a copy of it. Chosen ids go back to the caller as a long[] "wpts" extra with
 * result code 696, and DragSwipeCallback passes drag and swipe gestures into CacheAdapter.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.SearchRecentSuggestions;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ActionMenu;
import unnamed.AlertBuilder;
import unnamed.AppConstants;
import unnamed.Dismissable;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DashboardManager;
import unnamed.FormatUtils;
import unnamed.GeoMath;
import unnamed.GpsTracker;
import unnamed.GpxWriter;
import unnamed.IconUtil;
import unnamed.ItemData;
import unnamed.KmlWriter;
import unnamed.ListDialogBuilder;
import unnamed.PoiRecord;
import unnamed.ShowcaseViews;
import unnamed.StorageUris;
import android.view.ContextThemeWrapper;
import unnamed.Track;
import unnamed.TrackImport;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.WaypointInfoBinder;

@SuppressWarnings("unused")
public class ActivityCaches extends MiSherlockFragmentActivity {

    /**
     * Every loaded or imported entry, in load order, with imports added at the front; show-all
     * (16), the inverted filter and the rebuild after a delete or import all read it.
     */
    private final ArrayList<CacheEntry> allItems = new ArrayList<>();
    /**
     * Null until onCachesLoaded, which is why onDestroy and onNewIntent check it; filters and
     * search replace it with a subset, while sorting and dragging reorder it in place, and since
     * it copies references from allItems a change to an entry is seen in both lists.
     */
    private ArrayList<CacheEntry> visibleItems;
    private RecyclerView recyclerView;
    private View progressView;
    /**
     * Worker tasks (readCaches, parseFiles, applyFilter) post their results through this handler
     * rather than touching the views themselves.
     */
    private final Handler handler = new ActivityHandler(this);
    /**
     * Kept so that onPause and the menu's own choices can close the popup.
     */
    private Dismissable actionMenu;
    /**
     * Last sort order chosen, 0 to 4; it is applied again in onCachesLoaded and preselected in the
     * sort dialog, and starting at 0 the first load is sorted by name.
     */
    private int sortMode;
    /**
     * Position in visibleItems of the row whose popup was opened, or -1 for none; it is saved
     * across recreation under "wptSelected".
     */
    private int selectedIndex = -1;
    /**
     * False until onCachesLoaded runs; onOptionsItemSelected and handleMenuAction return at once
     * while it is false.
     */
    private boolean loaded;
    /**
     * Set by cancelling the filter progress dialog and cleared in onFilterResult; while it is set
     * each filter method returns its input unchanged, so the remaining filter steps are skipped.
     */
    private boolean cancelled;
    private GridLayoutManager layoutManager;
    /**
     * Span count of the grid; onItemMove drops it to 1 and onConfigurationChanged reads it again
     * from resources.
     */
    private int columnCount;
    /**
     * Reference point for every distance; a missing extra gives 0.
     */
    private double latitude;
    private double longitude;


    //##############################################################################################
    // UI
    //##############################################################################################

    public void goBack(View v) {
        handleMenuAction(android.R.id.home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme from the settings is passed to the superclass overload of onCreate.
        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        latitude = getIntent().getDoubleExtra("lat", 0D);
        longitude = getIntent().getDoubleExtra("lon", 0D);
        setContentView(R.layout.geocaches_list);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(IconUtil.getTintedDrawable(R.drawable.botones_navigation_menu, aplicacion.settings.iconColor));
        setSupportActionBar(toolbar);
        setActionBar();
        // The navigation icon opens the options bottom sheet rather than going up.
        toolbar.setNavigationOnClickListener(v -> showOptionsSheet(v));
        progressView = findViewById(R.id.progressContainer);
        final TextView title = (TextView) findViewById(R.id.Tv_nombre);
        title.setText(R.string.caches);
        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        new FastScrollerBuilder(recyclerView)
                .useMd2Style()
                .build();
        // The saved bundle travels with the background load so selectedIndex can be restored once
        // the list exists.
        loadCaches(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the popup position is saved; the list itself is read again from the repository on
        // recreation.
        outState.putInt("wptSelected", selectedIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection_wpt_l, menu);
        // Help stays reachable through the bottom sheet's help button.
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Before loading ends, every item, home included, is consumed and ignored.
        if (!loaded) return true;
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_help) {
            showHelp();
            return true;
        } else if (itemId == R.id.menu_sel_all) {
            // Select-all, unselect-all and invert touch only visible entries, so entries hidden by
            // a filter or search keep their state.
            for (CacheEntry entry : visibleItems) {
                entry.checked = true;
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.menu_unsel_all) {
            for (CacheEntry entry : visibleItems) {
                entry.checked = false;
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.menu_invert) {
            for (CacheEntry entry : visibleItems) {
                entry.checked = !entry.checked;
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.menu_range) {
            // Range checks everything between the first and last checked visible entries: with
            // rows 2 and 5 checked, rows 2 to 5 end up checked. With none checked, firstChecked
            // stays 0 and lastChecked stays -1, so the loop runs zero times.
            int firstChecked = 0;
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i).checked) {
                    firstChecked = i;
                    break;
                }
            }
            int lastChecked = -1;
            for (int i = visibleItems.size() - 1; i >= 0; i--) {
                if (visibleItems.get(i).checked) {
                    lastChecked = i;
                    break;
                }
            }
            for (int i = firstChecked; i <= lastChecked; i++) {
                visibleItems.get(i).checked = true;
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutManager != null) { // puede ser null en la inicializacion
            // The resources may give a different count for the new configuration, and this also
            // undoes the single column that a drag forces.
            columnCount = getResources().getInteger(R.integer.grid_column_count);
            layoutManager.setSpanCount(columnCount);
        }
    }

    @Override
    public void onPause() {
        // dismissActionMenu also drops the reference, so a later choice cannot act on a closed
        // popup.
        dismissActionMenu();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        allItems.clear();
        if (visibleItems != null) visibleItems.clear();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search narrows the current visible list, so repeated searches stack; action 16 brings
        // back the full list. Before loading ends, visibleItems is null and the search is ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && visibleItems != null) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            final String query2 = intent.getStringExtra(SearchManager.QUERY);
            final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, MySuggestionProvider.authority, 1);
            // The query is stored as a recent suggestion for the search box.
            suggestions.saveRecentQuery(query2, null);
            visibleItems = filterByName(visibleItems, query);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only visible entries count; a checked entry hidden by a filter is not a selection here.
     */
    private boolean hasSelection() {
        for (CacheEntry entry : visibleItems) {
            if (entry.checked) return true;
        }
        return false;
    }

    /**
     * The popup gets one item per string in the array, tagged with its index, and onItemMenuClick
     * switches on that index: 0 shows the detail, 1 edits, 2 returns this single cache.
     */
    private void showItemMenu(View view, int position) {
        selectedIndex = position;
        actionMenu = new ActionMenu(view);
        final View.OnClickListener oclist = v -> onItemMenuClick(v);
        final String[] strings = getResources().getStringArray(R.array.entries_list_wpt_select5);
        for (int i = 0; i < strings.length; i++) {
            final ItemData item = new ItemData();
            item.setTitle(strings[i]);
            item.setOnClickListener(oclist);
            item.setTag(i);
            ((ActionMenu) actionMenu).addItem(item);
            ((ActionMenu) actionMenu).setStyle(3);
        }
        ((ActionMenu) actionMenu).show();
    }

    /**
     * A failing dismiss is logged and swallowed, and the reference is cleared in every case.
     */
    private void dismissActionMenu() {
        if (actionMenu != null) {
            try {
                actionMenu.dismiss();
            } catch (Exception ex) {
                Log.e("oruxmaps-->", "error dismiss Qa");
            } finally {
                actionMenu = null;
            }
        }
    }

    private void showOptionsSheet(View anchor) {
        new OptionsSheetFragment().show(getSupportFragmentManager(), "tag");
    }

    /**
     * Bottom sheet of action buttons; each button's tag is the action code that the host
     * activity's handleMenuAction receives.
     */
    public static class OptionsSheetFragment extends BottomSheetDialogFragment {

        private final View.OnClickListener clickListener = v -> onOptionClick(v);
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final BottomSheetDialog dialog =
                    (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
            // In landscape the sheet opens fully expanded and skips the collapsed state, through
            // expandSheet once the dialog is shown.
            final int orientation = getActivity().getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                    dialog.setOnShowListener(di -> expandSheet(di));
            }
            return dialog;
        }

        private static void expandSheet(DialogInterface dialog) {
            final FrameLayout bottomSheet =
                    ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            //BUTTONS
            final LayoutInflater cloneInContext = LayoutInflater.from(new ContextThemeWrapper(Aplicacion.instance, Aplicacion.instance.settings.theme));
            final View mLayoutGeneric = cloneInContext.inflate(R.layout.botones_geolist, container, false);

            // Codes by button: delete 3, view on map 5 (return the checked ids), export 2, import
            // 20, misc 19 (web search near the last fix), search 15, filter 17, sort 18, help
            // R.id.menu_help.
            final View bt1 = mLayoutGeneric.findViewById(R.id.bt_eliminar);
            bt1.setOnClickListener(clickListener);
            bt1.setTag(3);
            final View bt5 = mLayoutGeneric.findViewById(R.id.bt_ver_mapa);
            bt5.setOnClickListener(clickListener);
            bt5.setTag(5);
            final View bt2 = mLayoutGeneric.findViewById(R.id.bt_exportar);
            bt2.setOnClickListener(clickListener);
            bt2.setTag(2);
            final View btImport = mLayoutGeneric.findViewById(R.id.bt_import);
            btImport.setOnClickListener(clickListener);
            btImport.setTag(20);
            final View bt_misc = mLayoutGeneric.findViewById(R.id.bt_misc);
            bt_misc.setOnClickListener(clickListener);
            bt_misc.setTag(19);
            final View bt3 = mLayoutGeneric.findViewById(R.id.bt_buscar);
            bt3.setOnClickListener(clickListener);
            bt3.setTag(15);
            final View bt4 = mLayoutGeneric.findViewById(R.id.bt_filtrar);
            bt4.setOnClickListener(clickListener);
            bt4.setTag(17);
            final View bt6 = mLayoutGeneric.findViewById(R.id.bt_ordenar);
            bt6.setOnClickListener(clickListener);
            bt6.setTag(18);
            final View bt11 = mLayoutGeneric.findViewById(R.id.bt_help);
            bt11.setOnClickListener(clickListener);
            bt11.setTag(R.id.menu_help);
            return mLayoutGeneric;
        }

        private void onOptionClick(View v) {
            // The sheet closes first; allowing state loss lets the dismiss go through even after
            // the activity has saved its state.
            dismissAllowingStateLoss();
            final Object tag = v.getTag();
            final ActivityCaches activity = (ActivityCaches) getActivity();
            // The call is skipped if the fragment is no longer attached.
            if (activity != null && tag != null) activity.handleMenuAction((Integer) tag);
        }
    }

    private void onItemMenuClick(View view) {
        // Guards against a position that is stale because the list shrank after the popup was
        // opened.
        if (selectedIndex == -1 || selectedIndex >= visibleItems.size()) return;
        final ItemData itemData = (ItemData) view.getTag();
        // The ItemData tag is the string index set in showItemMenu.
        final int what = (Integer) itemData.getTag();
        switch (what) {
            case 0:
                dismissActionMenu();
                loadCurrentDetail();
                break;
            case 1:
                dismissActionMenu();
                final Intent i = new Intent(this, ActivityWptCreation.class);
                i.putExtra("poi_id", visibleItems.get(selectedIndex).cache.id);
                i.putExtra("isCache", true);
                // Request 9 comes back to onActivityResult, which reloads this cache by the
                // returned "wpt_id".
                startActivityForResult(i, 9);
                break;
            case 2:
                dismissActionMenu();
                // Same result shape as exportSelected: a long[] "wpts" with code 696, here holding
                // just one id.
                final long[] wpts = new long[1];
                wpts[0] = visibleItems.get(selectedIndex).cache.id;
                getIntent().putExtra("wpts", wpts);
                setResult(696, getIntent());
                finish();
                break;
            default:
                dismissActionMenu();
                break;
        }
    }

    //##############################################################################################
    // LIFE CYCLE
    //##############################################################################################

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 9 after editing a cache, 11 from the in-app file chooser, 12 from the
        // system document picker.
        super.onActivityResult(requestCode, resultCode, data);
        final String[] files;
        switch (requestCode) {
            case 9:
                // A missing or -1 "wpt_id" means nothing changed, so no reload runs.
                if (loaded && data != null) {
                    final long id = data.getLongExtra("wpt_id", -1);
                    if (id > -1) {
                        displayProgressDialog(getString(R.string.proceso_largo), null, false);
                        aplicacion.getWorkerPool().execute(() -> ActivityCaches.this.reloadCache(id));
                    }
                }
                break;
            case 11:
                if (resultCode == RESULT_OK) {
                    // The chooser returns LocalFile objects; only their absolute paths are passed
                    // on to importFiles.
                    final List<LocalFile> list = (List<LocalFile>) data.getSerializableExtra("results");
                    final int size = list == null ? 0 : list.size();
                    files = new String[size];
                    for (int i = 0; i < size; i++) {
                        files[i] = list.get(i).getAbsolutePath();
                    }
                    if (size > 0) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                        importFiles(files);
                    }
                }
                break;
            case 12:
                if (resultCode == RESULT_OK) {
                    final ClipData clipData = data.getClipData();
                    final ArrayList<String> tempFiles = new ArrayList<>();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            tempFiles.add(clipData.getItemAt(i).getUri().toString());
                        }
                    } else if (data.getData() != null) {
                        tempFiles.add(data.getData().toString());
                    }
                    if (!tempFiles.isEmpty()) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                        importFiles(tempFiles.toArray(new String[0]));
                    }
                }
                break;
        }
    }

    //##############################################################################################
    // GENERIC UTILS
    //##############################################################################################

    private void showHelp() {
        // Walks the user through the select-all, unselect-all and invert menu items in that order.
        final uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        sequence.setConfig(ShowcaseViews.createDefaultConfig(this));
        final String exit = getString(R.string.exit2);
        final String next = getString(R.string.next);
        final String title = getString(R.string.title_button_wpt);
        sequence.addSequenceItem(findViewById(R.id.menu_sel_all), title, getString(R.string.h_check_all), next, exit);
        sequence.addSequenceItem(findViewById(R.id.menu_unsel_all), title, getString(R.string.h_uncheck_all), next, exit);
        sequence.addSequenceItem(findViewById(R.id.menu_invert), title, getString(R.string.h_invert_sel), next, exit);
        sequence.start();
    }

    /**
     * One row of the list. date is the modified time as "yyyy-MM-dd kk:mm:ss", or "" when there is
     * none, and it is compared as a string by the date filter and the date sort. distanceText is
     * for display, distanceMeters for filtering and sorting, and checked is the selection state.
     */
    public static class CacheEntry {
        PoiRecord cache;
        String date;
        String distanceText;
        double distanceMeters;
        boolean checked;
    }

    /**
     * Action codes are the sheet button tags: 2 export, 3 delete checked, 5 return checked ids, 15
     * search, 16 show all, 17 filter, 18 sort, 19 web search near the last fix, 20 import,
     * R.id.menu_help help. Other codes do nothing.
     */
    private void handleMenuAction(int action) {
        // Every action, home included, is ignored until loading has finished.
        if (!loaded) return;
        switch (action) {
            case android.R.id.home:
                finish();
                return;
            case 2:
                // Export and delete need at least one checked visible entry; otherwise a toast is
                // shown.
                if (hasSelection()) showActionDialog(11);
                else safeToast(R.string.nada_selec);
                return;
            case 3:
                if (hasSelection()) showActionDialog(14);
                else safeToast(R.string.nada_selec);
                return;
            case 15:
                onSearchRequested();
                return;
            case 16:
                // The list comes back in allItems order, dropping any filter or search; sortMode
                // is not applied again.
                visibleItems = new ArrayList<>(allItems);
                recyclerView.getAdapter().notifyDataSetChanged();
                return;
            case 17: // filtrar
                showActionDialog(12);
                return;
            case 18: // ordenar
                showActionDialog(13);
                return;
            case 19: // demas
                final Location bestLocation = GpsTracker.getInstance().getBestLastLocation(true);
                if (bestLocation != null) {
                    // The search is centred on the best last fix with a dist value of 100; without
                    // a fix only an error toast is shown.
                    final String uri = "https://www.geocaching.com/seek/nearest.aspx?origin_lat=" + bestLocation.getLatitude() + "&origin_long=" + bestLocation.getLongitude() + "&dist=100";
                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                    // Failure to start the viewer, for example with no app able to open the link,
                    // is ignored.
                    try {
                        startActivity(intent);
                    } catch (Exception e2) {
                        // NOTHING
                    }
                } else safeToast(R.string.busca_cache_err);
                return;
            case 20:
                // When migration is needed, the system document picker opens at a folder URI
                // derived from baseDir and returns under code 12; otherwise the in-app chooser,
                // rooted at tracksDir, returns under code 11.
                if (aplicacion.isStorageMigrationNeeded()) {
                    final Uri pickerInitialUri = Uri.parse(StorageUris.getDocumentUri(aplicacion.settings.baseDir, AppConstants.documentsRoot));
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("*/*");
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
                    this.startActivityForResult(intent, 12);
                } else {
                    final Intent i = new Intent(this, MiFileChooserActivity.class);
                    i.putExtra("rootpath", (Parcelable) new LocalFile(aplicacion.settings.tracksDir));
                    // Case-insensitive match on the file extensions listed, at the end of the
                    // name.
                    i.putExtra("regex_filename_filter", "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$");
                    i.putExtra("multi_selection", true);
                    this.startActivityForResult(i, 11);
                }
                return;
            case 5:
                exportSelected();
                return;
            default:
                if (action == R.id.menu_help) showHelp();
                break;
        }
    }

    /**
     * The caller receives the ids of the checked visible entries in their current visible order,
     * and the activity closes.
     */
    private void exportSelected() {
        final ArrayList<Long> ids = new ArrayList<>();
        for (CacheEntry entry : visibleItems) {
            if (entry.checked) ids.add(entry.cache.id);
        }
        if (!ids.isEmpty()) {
            final long[] idsArray = new long[ids.size()];
            for (int i = 0; i < idsArray.length; i++) {
                idsArray[i] = ids.get(i);
            }
            getIntent().putExtra("wpts", idsArray);
            setResult(696, getIntent());
            finish();
        } else safeToast(R.string.nada_selec, 2);
    }


    /**
     * Runs on the main thread; if the activity is gone the result is dropped and loaded stays
     * false.
     */
    @SuppressWarnings("unchecked")
    private void onCachesLoaded(ArrayList<CacheEntry> newEntries, Bundle savedInstanceState) {
        if (destroyed || isFinishing()) return;
        loaded = true;
        // New entries are appended, so allItems keeps the reversed order built in readCaches.
        allItems.addAll(newEntries);
        visibleItems = new ArrayList<>(allItems);
        if (savedInstanceState != null) selectedIndex = savedInstanceState.getInt("wptSelected");
        // A restored position past the end of the list is discarded.
        if (selectedIndex >= visibleItems.size()) selectedIndex = -1;
        // The adapter must be set before sortBy, because sortBy calls
        // getAdapter().notifyDataSetChanged().
        final CacheAdapter adapter = new CacheAdapter();
        recyclerView.setAdapter(adapter);
        columnCount = getResources().getInteger(R.integer.grid_column_count);
        layoutManager = new GridLayoutManager(this, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        // Dragging up or down reorders rows; swiping left or right asks to delete the row.
        final ItemTouchHelper.SimpleCallback swipeHandler = new DragSwipeCallback(this, ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, adapter);
        new ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView);
        // Only visibleItems is sorted, so allItems stays in load order.
        sortBy(sortMode);
        progressView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        progressView.setVisibility(View.GONE);
        recyclerView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        recyclerView.setVisibility(View.VISIBLE);
    }

    //##############################################################################################
    // DATA
    //##############################################################################################

    private void loadCaches(final Bundle savedInstanceState) {
        // Stays false until the posted onCachesLoaded runs.
        loaded = false;
        aplicacion.getWorkerPool()
                .submit(() -> ActivityCaches.this.readCaches(savedInstanceState));
    }

    /**
     * Runs on a worker thread. It waits for the app's pending initialisation, then turns each
     * record into a CacheEntry, and stops without posting if the activity starts finishing, in
     * which case the list never appears.
     */
    private void readCaches(Bundle savedInstanceState) {
        aplicacion.awaitPendingInit();
        if (destroyed || isFinishing()) return;
        final List<Waypoint> list = TrackRepository.findRecent(2, true);
        final ArrayList<CacheEntry> newEntries = new ArrayList<>(list.size());
        // An empty result still reaches onCachesLoaded, so the empty list is shown and the actions
        // are enabled.
        if (list.isEmpty()) aplicacion.showToastResourceOnMain(R.string.no_caches, 1, 2);
        else {
            for (Waypoint waypoint : list) {
                final CacheEntry entry = new CacheEntry();
                entry.cache = (PoiRecord) waypoint;
                // A null description becomes "" because compareByCode and the row's idGeo field
                // use it.
                if (entry.cache.getDescription() == null) entry.cache.setDescription("");
                final double distanceM = GeoMath.haversineDistance(latitude, longitude, waypoint.latitude, waypoint.longitude);
                entry.distanceText = FormatUtils.formatDistancePrecise(distanceM);
                entry.distanceMeters = distanceM;
                final Date d = entry.cache.getModified();
                if (d != null) {
                    entry.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", d).toString();
                } else {
                    entry.date = "";
                }
                newEntries.add(entry);
                if (destroyed || isFinishing()) return;
            }
        }
        // allItems keeps this reversed order; the visible list is then sorted by sortMode in
        // onCachesLoaded.
        Collections.reverse(newEntries);
        handler.post(() -> onCachesLoaded(newEntries, savedInstanceState));
    }

    private void importFiles(final String[] files) {
        final Runnable run = () -> parseFiles(files);
        aplicacion.getWorkerPool()
                .submit(run);
    }

    /**
     * Runs on a worker thread. Each file is parsed, its points are marked as geocaches and stored,
     * and they are turned into entries that are posted together to onCachesAdded.
     */
    private void parseFiles(final String[] fileNames) {
        final ArrayList<CacheEntry> newEntries = new ArrayList<>();
        for (String fileName : fileNames) {
            // The format is taken from the last three characters: "trip.gpx" gives "gpx", "a.kmz"
            // gives "kmz". A picked document is named by its display name and read through the
            // content resolver.
            final boolean picked = fileName.startsWith("content://");
            final String[] parts = picked ? TrackImport.getDisplayNameParts(Uri.parse(fileName)) : null;
            final String name = parts != null ? parts[1] : fileName;
            final String type = name.substring(name.length() - 3);
            InputStream in = null;
            try {
                // For a plain file path the stream stays null and only the name and type reach
                // parseStream.
                if (picked) in = getContentResolver().openInputStream(Uri.parse(fileName));
            } catch (FileNotFoundException ignored) {
            }
            final ArrayList<PoiRecord> newWpt = TrackImport.parseStream(fileName, in, type);
            if (!newWpt.isEmpty()) {
                // se marcan como geocaches (mismo tipo que se lee en readCaches)
                for (PoiRecord wpt : newWpt) {
                    wpt.type = 2;
                }
                // The points are stored before entries are built, so they exist in the repository
                // even if the activity closes before onCachesAdded.
                TrackRepository.storeAll(new ArrayList<>(newWpt));
                for (PoiRecord wpt : newWpt) {
                    final CacheEntry entry = new CacheEntry();
                    entry.cache = wpt;
                    if (entry.cache.getDescription() == null) entry.cache.setDescription("");
                    final double distanceM = GeoMath.haversineDistance(latitude, longitude, wpt.latitude, wpt.longitude);
                    entry.distanceText = FormatUtils.formatDistancePrecise(distanceM);
                    entry.distanceMeters = distanceM;
                    final Date d = entry.cache.getModified();
                    if (d != null) {
                        entry.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", d).toString();
                    } else {
                        entry.date = "";
                    }
                    newEntries.add(entry);
                }
            }
        }
        // Posted even when no file gave any points, so the success toast shows once per import.
        handler.post(() -> onCachesAdded(newEntries));
    }

    /**
     * New entries go in front of allItems, and visibleItems is rebuilt from it, dropping any
     * filter or search; before loading ends only the toast appears.
     */
    private void onCachesAdded(ArrayList<CacheEntry> newEntries) {
        if (destroyed || isFinishing()) return;
        safeToast(R.string.msg_cache_ok, 1);
        if (loaded) {
            allItems.addAll(0, newEntries);
            visibleItems = new ArrayList<>(allItems);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Runs on a worker thread: the records are deleted from the repository first, then the entries
     * are removed from the lists on the main thread.
     */
    private void removeCaches(final List<PoiRecord> caches, final List<CacheEntry> roms) {
        TrackRepository.deleteList(new ArrayList<>(caches));
        runOnUiThread(() -> onCachesRemoved(roms));
    }

    private void onCachesRemoved(final List<CacheEntry> roms) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        // Entries are removed by identity, since CacheEntry does not override equals.
        allItems.removeAll(roms);
        // An empty list is shown by changing the title.
        if (allItems.isEmpty()) setTitle(getString(R.string.no_wpts));
        visibleItems = new ArrayList<>(allItems);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void reloadCache(final long id) {
        // Reads the edited record again by id after ActivityWptCreation returns.
        final PoiRecord cache = (PoiRecord) TrackRepository.findById(id, false);
        runOnUiThread(() -> onCacheUpdated(cache));
    }

    private void onCacheUpdated(PoiRecord cache) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        // A null record, for example one no longer found, leaves the list as it is.
        if (cache == null) return;
        // Visible entries share their objects with allItems, so the second loop usually finds the
        // same entry again; the refresh happens only when the cache is visible.
        for (CacheEntry entry : allItems) {
            if (entry.cache.id != cache.id) continue;
            entry.cache = cache;
            final double distanceM = GeoMath.haversineDistance(latitude, longitude, cache.latitude, cache.longitude);
            entry.distanceText = FormatUtils.formatDistancePrecise(distanceM);
            entry.distanceMeters = distanceM;
            if (entry.cache.getDescription() == null) entry.cache.setDescription("");
            final Date d = entry.cache.getModified();
            if (d != null) {
                entry.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", d).toString();
            } else {
                entry.date = "";
            }
            break;
        }
        for (CacheEntry entry : visibleItems) {
            if (entry.cache.id != cache.id) continue;
            entry.cache = cache;
            final double distanceM = GeoMath.haversineDistance(latitude, longitude, cache.latitude, cache.longitude);
            entry.distanceText = FormatUtils.formatDistancePrecise(distanceM);
            entry.distanceMeters = distanceM;
            if (entry.cache.getDescription() == null) entry.cache.setDescription("");
            final Date d = entry.cache.getModified();
            if (d != null) {
                entry.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", d).toString();
            } else {
                entry.date = "";
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return;
        }
    }

    /**
     * selectedIndex has already been checked in onItemMenuClick; the full record is read on a
     * worker while a progress dialog shows.
     */
    private void loadCurrentDetail() {
        final CacheEntry entry = visibleItems.get(selectedIndex);
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> loadDetail(entry));
    }

    private void loadDetail(CacheEntry entry) {
        final Waypoint waypoint = TrackRepository.findById(entry.cache.id, false);
        runOnUiThread(() -> showDetail(waypoint, entry));
    }

    /**
     * Shows the record in a scrolling dialog with an OK button, using the list's distance text; a
     * record that was not found only closes the progress dialog.
     */
    private void showDetail(final Waypoint wpt, final CacheEntry entry) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (wpt == null) return;
        final ScrollView scrollView = new ScrollView(this);
        final LinearLayout layout = new LinearLayout(this);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        scrollView.addView(layout);
        layout.addView(WaypointInfoBinder.createWaypointView(ActivityCaches.this, wpt, 0, entry.distanceText, Double.NaN, null));
        new DialogFactory.Builder(ActivityCaches.this)
                .setCustomView(scrollView)
                .setFixedWidth(true)
                .setConfirmButtonRes(R.string.ok, null)
                .create()
                .show();
    }

    //##############################################################################################
    // FILTER, SORT & DELETE
    //##############################################################################################

    private ArrayList<CacheEntry> filterSelected(ArrayList<CacheEntry> entries) {
        if (cancelled) return entries;
        final ArrayList<CacheEntry> toShow = new ArrayList<>();
        for (CacheEntry entry : entries) {
            if (entry.checked) toShow.add(entry);
            if (cancelled) return entries;
        }
        return toShow;
    }

    private ArrayList<CacheEntry> filterByDateRange(ArrayList<CacheEntry> entries, String from, String to) {
        if (cancelled) return entries;
        final ArrayList<CacheEntry> toShow = new ArrayList<>();
        for (CacheEntry entry : entries) {
            // Both ends are strict string comparisons against entry.date. The from bound ends in "
            // 00:00", below any real time on that day except midnight, and the to bound ends in "
            // 99:99", above any real time, so both end days are kept. An empty date sorts below
            // every bound and is dropped.
            if (entry.date.compareTo(from) > 0 && entry.date.compareTo(to) < 0) toShow.add(entry);
            if (cancelled) return entries;
        }
        return toShow;
    }

    private ArrayList<CacheEntry> filterByDistance(ArrayList<CacheEntry> entries, double from, double to) {
        if (cancelled) return entries;
        final ArrayList<CacheEntry> toShow = new ArrayList<>();
        for (CacheEntry entry : entries) {
            // The range is half-open in meters: from 1000 to 5000 keeps 1000 but not 5000.
            if (entry.distanceMeters >= from && entry.distanceMeters < to) toShow.add(entry);
            if (cancelled) return entries;
        }
        return toShow;
    }

    /**
     * Case-insensitive substring match on the name, using the app locale; a null query returns the
     * input.
     */
    private ArrayList<CacheEntry> filterByName(ArrayList<CacheEntry> entries, final String text) {
        if (cancelled) return entries;
        final Locale loc = Aplicacion.locale;
        if (text != null) {
            final ArrayList<CacheEntry> toShow = new ArrayList<>();
            final String filter = text.toLowerCase(loc);
            for (CacheEntry entry : entries) {
                if (entry.cache.getName().toLowerCase(loc).contains(filter)) toShow.add(entry);
                if (cancelled) return entries;
            }
            return toShow;
        } else {
            return entries;
        }
    }

    private void onSortChosen(DialogInterface dialog, int which) {
        // which is the index of the chosen entry in R.array.entries_list_cache_sort.
        sortBy(which);
    }

    /**
     * Orders: 0 name, 1 date newest first, 2 description, 3 distance nearest first, 4 reverse the
     * current order. Only visibleItems changes, and the choice is remembered in sortMode.
     */
    private void sortBy(final int order) {
        Comparator<CacheEntry> comparator = null;
        switch (order) {
            case 0:
                comparator = (o1, o2) -> compareByName(o1, o2);
                break;
            case 1:
                comparator = (o1, o2) -> compareByDate(o1, o2);
                break;
            case 2:
                comparator = (o1, o2) -> compareByCode(o1, o2);
                break;
            case 3:
                comparator = (o1, o2) -> compareByDistance(o1, o2);
                break;
            case 4:
                break;
        }
        if (comparator != null) {
            Collections.sort(visibleItems, comparator);
        } else if (order == 4) { //invertir el actual
            Collections.reverse(visibleItems);
        }
        sortMode = order;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Arguments are swapped so newer dates come first; the fixed zero-padded format makes string
     * order match time order, and empty dates go last.
     */
    private static int compareByDate(CacheEntry entry1, CacheEntry entry2) {
        return entry2.date.compareToIgnoreCase(entry1.date);
    }

    private static int compareByName(CacheEntry entry1, CacheEntry entry2) {
        return entry1.cache.getName().compareToIgnoreCase(entry2.cache.getName());
    }

    /**
     * Compares the description, the text shown in the row's idGeo field.
     */
    private static int compareByCode(CacheEntry entry1, CacheEntry entry2) {
        return entry1.cache.getDescription().compareToIgnoreCase(entry2.cache.getDescription());
    }

    private static int compareByDistance(CacheEntry entry1, CacheEntry entry2) {
        return Double.compare(entry1.distanceMeters, entry2.distanceMeters);
    }

    /**
     * Takes the checked visible entries and deletes them on a worker; the entries leave the lists
     * only in onCachesRemoved, after the repository delete.
     */
    private void deleteSelected(AlertBuilder dialog) {
        dialog.close();
        final List<PoiRecord> caches = new ArrayList<>();
        final List<CacheEntry> roms = new ArrayList<>();
        for (CacheEntry entry : visibleItems) {
            if (entry.checked) {
                caches.add(entry.cache);
                roms.add(entry);
            }
        }
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> ActivityCaches.this.removeCaches(caches, roms));
    }

    private static void dismissConfirm(AlertBuilder dialog) {
        dialog.close();
    }

    /**
     * Removes the popup's entry from both lists and the view at once, while the repository delete
     * runs asynchronously.
     */
    private void deleteCurrent(AlertBuilder dialog) {
        dialog.close();
        TrackRepository.deleteAsync(visibleItems.get(selectedIndex).cache);
        allItems.remove(visibleItems.get(selectedIndex));
        visibleItems.remove(selectedIndex);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private static void dismissDialog(AlertBuilder dialog) {
        dialog.close();
    }

    /**
     * Dialog ids: 11 export format list, 12 filter form, 13 sort choice, 14 confirm deleting the
     * checked entries, 15 confirm deleting the popup's entry.
     */
    private void showActionDialog(int id) {
        if (id == 15) {
            new AlertBuilder(this, 3)
                    .setTitleText(getString(R.string.delete)).setContentText(getString(R.string.confirma_borrado))
                    .showCancelButton(true).setCancelButton(getString(R.string.no), ActivityCaches::dismissDialog)
                    .setConfirmButton(getString(R.string.yes), this::deleteCurrent)
                    .show();
        } else if (id == 14) {
            new AlertBuilder(this, 3)
                    .setTitleText(getString(R.string.delete)).setContentText(getString(R.string.confirma_borrado))
                    .showCancelButton(true).setCancelButton(getString(R.string.no), ActivityCaches::dismissConfirm)
                    .setConfirmButton(getString(R.string.yes), this::deleteSelected)
                    .show();
        } else if (id == 13) { //sort
            new ListDialogBuilder()
                    .showSingleChoice(this, this::onSortChosen, getString(R.string.options), R.array.entries_list_cache_sort, sortMode);
        } else if (id == 11) {
            new ListDialogBuilder()
                    .showList(this, this::onExportChosen, R.array.entries_list_export_tracks, getString(R.string.options));
        } else if (id == 12) {
            final View v = View.inflate(this, R.layout.select_cache, null);
            final CheckBox ckFecha = (CheckBox) v.findViewById(R.id.CheckBoxFecha);
            final CheckBox ckDistancia = (CheckBox) v.findViewById(R.id.CheckBoxDistancia);
            final CheckBox ckInv = (CheckBox) v.findViewById(R.id.CheckBoxInv);
            final CheckBox ckSelected = (CheckBox) v.findViewById(R.id.CheckBoxChecked);
            // Checking either the invert box or the checked-only box clears and locks the date and
            // distance boxes, and unchecking one unlocks them again.
            final CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
                if (isChecked) {
                    ckFecha.setChecked(false);
                    ckDistancia.setChecked(false);
                    ckFecha.setEnabled(false);
                    ckDistancia.setEnabled(false);
                } else {
                    ckFecha.setEnabled(true);
                    ckDistancia.setEnabled(true);
                }
                if (buttonView == ckSelected) {
                    ckInv.setChecked(false);
                } else {
                    ckSelected.setChecked(false);
                }
            };
            ckInv.setOnCheckedChangeListener(checkedChangeListener);
            ckSelected.setOnCheckedChangeListener(checkedChangeListener);
            new DialogFactory.Builder(this)
                    .setCustomView(v)
                    .setConfirmButtonRes(R.string.aceptar, (d, which) -> onFilterConfirmed(v, ckInv, ckSelected, ckFecha, ckDistancia, d, which))
                    .setCancelButtonRes(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * which is the index in the export list and picks the writer in writeExport.
     */
    private void onExportChosen(DialogInterface dialog, int which) {
        final int tipo = which;
        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        exportTracks(tipo);
    }

    /**
     * The form's pickers and fields are read here; the progress dialog's cancel sets the cancelled
     * flag, and applyFilter runs on the worker pool.
     */
    private void onFilterConfirmed(View view, CheckBox ckInv, CheckBox ckSelected, CheckBox ckFecha, CheckBox ckDistancia, DialogInterface dialog, int which) {
        final DatePicker desdeFecha = (DatePicker) view.findViewById(R.id.DatePickerDesde);
        final DatePicker hastaFecha = (DatePicker) view.findViewById(R.id.DatePickerHasta);
        final EditText editTextDesdeDist = (EditText) view.findViewById(R.id.EditTextDesdeDist);
        final EditText editTextHastaDist = (EditText) view.findViewById(R.id.EditTextHastaDist);
        displayProgressDialog(getString(R.string.proceso_largo), di -> onFilterCancelled(di), false);
        aplicacion.getWorkerPool().submit(() -> applyFilter(ckInv, ckSelected, ckFecha, desdeFecha, hastaFecha, ckDistancia, editTextDesdeDist, editTextHastaDist));
    }

    /**
     * Steps run in order, each narrowing the previous result: invert (all entries minus the
     * visible ones), checked only, date range, then distance. The distance boxes are in
     * kilometres: entering 1 and 5 keeps 1000 m up to, but not including, 5000 m, and unparsable
     * input skips that step.
     */
    private void applyFilter(CheckBox ckInv, CheckBox ckSelected, CheckBox ckFecha, DatePicker desdeFecha, DatePicker hastaFecha, CheckBox ckDistancia, EditText editTextDesdeDist, EditText editTextHastaDist) {
        ArrayList<CacheEntry> filteredList = new ArrayList<>(visibleItems);
        if (ckInv.isChecked()) {
            final ArrayList<CacheEntry> toRemove = new ArrayList<>(allItems);
            for (CacheEntry entry : filteredList) {
                toRemove.remove(entry);
            }
            filteredList = toRemove;
        }
        if (ckSelected.isChecked()) {
            filteredList = filterSelected(filteredList);
        }
        if (ckFecha.isChecked()) {
            final DecimalFormat df = new DecimalFormat("00");
            final DecimalFormat df4 = new DecimalFormat("0000");
            // DatePicker months are zero-based, hence +1; zero padding gives the same layout as
            // entry.date so the string comparison works.
            final String desde = df4.format(desdeFecha.getYear()) + "-" + df.format(desdeFecha.getMonth() + 1) + "-" + df.format(desdeFecha.getDayOfMonth()) + " 00:00";
            final String hasta = df4.format(hastaFecha.getYear()) + "-" + df.format(hastaFecha.getMonth() + 1) + "-" + df.format(hastaFecha.getDayOfMonth()) + " 99:99";
            filteredList = filterByDateRange(filteredList, desde, hasta);
        }
        if (ckDistancia.isChecked()) {
            try {
                final double desde = Double.parseDouble(editTextDesdeDist.getText().toString()) * 1000D;
                final double hasta = Double.parseDouble(editTextHastaDist.getText().toString()) * 1000D;
                filteredList = filterByDistance(filteredList, desde, hasta);
            } catch (Exception e) {/* NOTHING*/}
        }
        final ArrayList<CacheEntry> finalList = filteredList;
        handler.post(() -> onFilterResult(finalList));
    }

    private void onFilterCancelled(DialogInterface dialog) {
        // Cancelling only sets the flag; the worker still posts a result, made up of whatever
        // steps finished before the flag was seen.
        cancelled = true;
    }

    private void onFilterResult(ArrayList<CacheEntry> result) {
        if (destroyed || isFinishing()) return;
        cancelled = false;
        // The contents are replaced in place, so the adapter keeps drawing the same list object.
        visibleItems.clear();
        visibleItems.addAll(result);
        dismissProgressDialog();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The checked visible entries become the waypoints of a new Track, which is written on a
     * worker.
     */
    private void exportTracks(final int tipo) {
        final Track track = new Track();
        final ArrayList<Waypoint> gpoints = new ArrayList<>();
        for (CacheEntry entry : visibleItems) {
            if (entry.checked) gpoints.add(entry.cache);
        }
        track.setWaypoints(gpoints);
        // A single cache with a non-empty name gives its own name, otherwise the name is
        // "Geocaches". The "__yyyyMMdd_HHmm" suffix is added only when the file name gets no date.
        track.setName(((gpoints.size() == 1 && !gpoints.get(0).getName().isEmpty()) ? gpoints.get(0).getName() : "Geocaches") + (Aplicacion.instance.settings.appendDate ? "" : DateFormat.format("__yyyyMMdd'_'HHmm", new Date()).toString()));
        aplicacion.getWorkerPool().submit(() -> writeExport(tipo, track));
    }

    /**
     * tipo 0 writes GPX into tracksDir, 1 writes KML into tracksDir, and 2 calls exportTrackKml
     * into baseDir with different flags; any other value counts as a failure and posts the error
     * message.
     */
    private void writeExport(int tipo, Track track) {
        boolean exportOk = false;
        if (tipo == 0) {
            exportOk = GpxWriter.saveGpxFile(aplicacion.settings.tracksDir, track, false, false);
        } else if (tipo == 1) {
            exportOk = KmlWriter.exportTrackKml(aplicacion.settings.tracksDir, track, false, null, false, false, false);
        } else if (tipo == 2) {
            exportOk = KmlWriter.exportTrackKml(aplicacion.settings.baseDir, track, true, null, true, false, true);
        }
        if (exportOk) {
            aplicacion.showToastResourceOnMain(R.string.file_create, 1, 1);
        } else {
            aplicacion.postMessage(getString(R.string.error_file_create4, getString(R.string.track), getString(R.string.tracks)), 1, 3);
        }
    }

    //##############################################################################################
    // ADAPTER
    //##############################################################################################

    class CacheAdapter extends RecyclerView.Adapter {

        @Override
        public CacheViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Each row is inflated from the cacheslist layout.
            return new CacheViewHolder(LayoutInflater.from(ActivityCaches.this).inflate(R.layout.cacheslist, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindViewHolder((CacheViewHolder) holder, position);
        }


        /**
         * In a grid of more than one column, the first drag switches to one column and ignores the
         * move. In one column, adjacent swaps shift the entry: moving from 1 to 4 swaps 1-2, 2-3,
         * then 3-4, and rows 2 to 4 move up one place.
         */
        public void onItemMove(final int from, final int to) {
            if (columnCount > 1) {
                columnCount = 1;
                layoutManager.setSpanCount(columnCount);
                return;
            }
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(visibleItems, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(visibleItems, i, i - 1);
                }
            }
            notifyItemMoved(from, to);
        }

        @Override
        public int getItemCount() {
            // Safe to call only once visibleItems exists, which holds because the adapter is set
            // in onCachesLoaded.
            return visibleItems.size();
        }

        public void bindViewHolder(CacheViewHolder holder, final int position) {
            bindItemView(position, holder.itemView);
            // The position is read when the click happens, so a row moved by dragging reports its
            // current index.
            holder.itemView.setOnClickListener(v -> onItemClick(holder.getAdapterPosition(), v));
        }

        public class CacheViewHolder extends RecyclerView.ViewHolder {

            public CacheViewHolder(final View itemView) {
                super(itemView);
            }
        }

        /**
         * Fills the row from visibleItems at position; the date icon is visible only when a
         * modified date exists.
         */
        public View bindItemView(int position, View view) {
            TextView tVTrack = view.findViewById(R.id.NombreTrack);
            tVTrack.setTypeface(DashboardManager.mTypeface);
            final ImageView imgFecha = view.findViewById(R.id.FechaImg);
            final TextView fechaV = view.findViewById(R.id.FechaTrack);
            final TextView distV = view.findViewById(R.id.DistTrack);
            final TextView idGeoView = view.findViewById(R.id.idGeo);
            final CacheEntry current_wpt = visibleItems.get(position);
            tVTrack.setText(current_wpt.cache.getName());
            //fecha
            if (current_wpt.cache.getModified() != null) {
                imgFecha.setVisibility(View.VISIBLE);
            } else {
                imgFecha.setVisibility(View.INVISIBLE);
            }
            fechaV.setText(current_wpt.date);
            //fin fecha
            //distancia
            distV.setText(current_wpt.distanceText);
            //fin distancia
            idGeoView.setText(current_wpt.cache.getDescription());
            CheckBox cb = view.findViewById(R.id.checkBox);
            // The tag links the checkbox to its entry, so onCheckChanged updates the entry now
            // bound to this recycled row.
            cb.setTag(current_wpt);
            // The old listener is removed before setChecked, otherwise binding a recycled row
            // would write the previous check state into the new entry.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(current_wpt.checked);
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
            view.setTag(current_wpt);
            return view;
        }

        private static void onCheckChanged(final CompoundButton buttonView, final boolean isChecked) {
            CacheEntry entry = (CacheEntry) buttonView.getTag();
            if (entry != null) entry.checked = isChecked;
        }

        private void onItemClick(int position, View v) {
            showItemMenu(v, position);
        }

        /**
         * Not cancelable, so one of the two buttons always runs; yes removes the swiped row, and
         * no rebinds it.
         */
        public void showDeleteDialog(RecyclerView.ViewHolder viewHolder, int position) {
            new DialogWrapper.DialogBuilder(viewHolder.itemView.getContext())
                    .setMessage(R.string.delete_wps)
                    .setTheme(3)
                    .setPositiveButton(R.string.yes, (d, which) -> onDeleteConfirmed(viewHolder, d, which))
                    .setNegativeButton(R.string.no, (d, which) -> onDeleteCancelled(viewHolder, d, which))
                    .setCancelable(false)
                    .create()
                    .show();
        }

        /**
         * Uses the row's current position; the entry leaves both lists and the view at once, and
         * the repository delete by id runs on a worker.
         */
        private void onDeleteConfirmed(RecyclerView.ViewHolder viewHolder, final DialogInterface dialog, int which) {
            final int position = viewHolder.getAdapterPosition();
            final CacheEntry entry = visibleItems.get(position);
            if (entry != null && entry.cache != null) {
                allItems.remove(entry);
                visibleItems.remove(entry);
                notifyDataSetChanged();
                aplicacion.getWorkerPool().execute(() -> deleteFromDb(entry));
            }
        }

        private void deleteFromDb(CacheEntry entry) {
            TrackRepository.deleteById(entry.cache.id);
        }

        private void onDeleteCancelled(RecyclerView.ViewHolder viewHolder, final DialogInterface dialog, int which) {
            final int position = viewHolder.getAdapterPosition();
            // Rebinding the row brings the swiped-away view back into place.
            notifyItemChanged(position);
        }
    }


}
