/*
 * Lists waypoints in a grid, with selection, sorting, filtering, drag-to-reorder and
 * swipe-to-delete. loadWaypoints runs a LoadTask on the worker pool that reads waypoints for a
 * track, for a set of ids or for the recent set. It wraps each one in a WaypointItem, and onLoaded
 * then fills allWaypoints on the UI thread. Every view of the data is a filtered, sorted copy in
 * shownWaypoints, which the adapter reads directly, so any change to that list must be followed by
 * reloadList or a finer notify call. Menu actions and tasks are ignored until allowFolders is set
 * at the end of onLoaded; the Home action is the one exception.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import unnamed.SorterDialogs;
import unnamed.ListDialogBuilder;
import unnamed.Disposable;
import unnamed.Track;
import unnamed.DialogWrapper;
import unnamed.Providers;
import unnamed.AppSettings;
import unnamed.AlertBuilder;
import unnamed.FormatUtils;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.TrackRecord;
import unnamed.GeoMath;
import unnamed.BuildFlags;
import unnamed.ProfileUtils;
import unnamed.AndroidSchedulers;
import unnamed.WaypointTypeDialog;
import unnamed.DialogFactory;
import unnamed.WptFilterDialogs;
import unnamed.WptFolders;
import unnamed.TrackDbOps;
import unnamed.DashboardManager;
import androidx.collection.LongSparseArray;
import unnamed.IconUtil;
import unnamed.LoadTask;
import unnamed.MessageDialogFragment;

@SuppressLint("NotifyDataSetChanged")
public class ActivityWaypoints extends ActivityWaypointsBase {

    /**
     * Tracks read during the last load, kept so the filter dialog can offer them; cleared in
     * onDestroy.
     */
    public ArrayList cachedList;
    /**
     * The load currently running, kept so onDestroy and Home can cancel it; the task checks its
     * own cancelled flag between steps.
     */
    public LoadTask loader;
    /**
     * Sort key index from 0 to 4 (name, date, folder, track id, distance), matching the switch in
     * sortWaypoints and the columns of the sort dialog.
     */
    public int sortMode;
    public boolean sortReversed;
    /**
     * Reads shownWaypoints live, so it must be notified after every change to that list.
     */
    public WaypointAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * The filtered and sorted list the adapter shows. It is replaced rather than edited in most
     * places, and it can be the same object as allWaypoints when a filter returns its input
     * unchanged.
     */
    public ArrayList shownWaypoints = new ArrayList<>();
    /**
     * Master list of every loaded item. Deletions remove from here as well as from shownWaypoints,
     * so that refiltering does not bring deleted items back.
     */
    public final ArrayList allWaypoints = new ArrayList<>();

    // Drag to reorder, swipe to delete
    public final ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(3, 12) {
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swiped row stays visually swiped until the dialog answers; the cancel path
            // rebinds it.
            adapter.confirmDelete(viewHolder, direction);
        }

        @Override
        public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Returns true even when moveItem only collapsed the grid to one column, so the helper
            // treats the move as done.
            adapter.moveItem(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
            return true;
        }
    };

    // Orden de la lista
    public static int compareByName(WaypointItem c1, WaypointItem c2) {
        return c1.waypoint.getName().compareToIgnoreCase(c2.waypoint.getName());
    }

    public static int compareByDate(WaypointItem c1, WaypointItem c2) {
        // Arguments are swapped, so newer timestamps come first when the result is not reversed.
        return Long.compare(c2.timestamp, c1.timestamp);
    }

    public static int compareByType(WaypointItem c1, WaypointItem c2) {
        // Sorts by the folder label cached on the item, not by the waypoint's folder id.
        return c1.folderName.compareToIgnoreCase(c2.folderName);
    }

    public static int compareById(WaypointItem c1, WaypointItem c2) {
        // Sorts by the id of the owning track, so waypoints of one track end up grouped.
        return Long.compare(c1.waypoint.trackId, c2.waypoint.trackId);
    }

    public static int compareByDistance(WaypointItem c1, WaypointItem c2) {
        return Double.compare(c1.distance, c2.distance);
    }

    /**
     * Sorts shownWaypoints in place and then reverses it when asked. For example, mode 0 with
     * reversed true gives names from Z to A. It then stores the choice and redraws the list.
     */
    private void sortWaypoints(int mode, boolean reversed) {
        Comparator<WaypointItem> cmp = null;
        // A mode outside 0 to 4 leaves cmp null, so the list keeps its order and only the reverse
        // step can apply.
        switch (mode) {
            case 0:
                cmp = (c1, c2) -> compareByName(c1, c2);
                break;
            case 1:
                cmp = (c1, c2) -> compareByDate(c1, c2);
                break;
            case 2:
                cmp = (c1, c2) -> compareByType(c1, c2);
                break;
            case 3:
                cmp = (c1, c2) -> compareById(c1, c2);
                break;
            case 4:
                cmp = (c1, c2) -> compareByDistance(c1, c2);
        }
        if (cmp != null) Collections.sort(shownWaypoints, cmp);
        if (reversed) Collections.reverse(shownWaypoints);
        // Distance-limited views force mode 4 from onLoaded, so the choice is only saved when no
        // distance limit is set; the saved choice is read back in onLoaded.
        if (maxDistance == Double.MAX_VALUE) {
            ProfileUtils.getDefaultPrefs().edit().putBoolean("_wpssm_i", reversed).putInt("_wptsortmode", mode).apply();
        }
        this.sortReversed = reversed;
        this.sortMode = mode;
        reloadList();
    }

    // Filtros de la lista
    private ArrayList filterByDistanceRange(ArrayList in, double min, double max) {
        ArrayList out = new ArrayList();
        Iterator it = in.iterator();
        while (it.hasNext()) {
            WaypointItem wp = (WaypointItem) it.next();
            if (wp.distance >= min && wp.distance < max) out.add(wp);
        }
        return out;
    }

    /**
     * A null folder or list returns the input itself, not a copy. "---" means every folder and
     * returns a new list holding all items; otherwise items are matched by exact folder id.
     */
    private ArrayList filterByType(ArrayList in, String typeName) {
        if (typeName == null || in == null) return in;
        ArrayList out = new ArrayList();
        if ("---".equals(typeName)) {
            out.addAll(in);
            return out;
        }

        Iterator it = in.iterator();
        while (it.hasNext()) {
            WaypointItem wp = (WaypointItem) it.next();
            if (typeName.equals(wp.waypoint.folder)) out.add(wp);
        }

        return out;
    }

    /**
     * Case-insensitive substring match on the waypoint name, using the application locale for both
     * sides so that the lowercasing agrees.
     */
    private ArrayList filterByName(ArrayList in, String name) {
        Locale defaultLocale = Aplicacion.locale;
        if (name == null || in == null) return in;
        ArrayList out = new ArrayList();
        // The query is lowercased once here rather than on each item.
        name = name.toLowerCase(defaultLocale);
        Iterator it = in.iterator();
        while (it.hasNext()) {
            WaypointItem wp = (WaypointItem) it.next();
            if (wp.waypoint.getName().toLowerCase(defaultLocale).contains(name)) out.add(wp);
        }

        return out;
    }

    /**
     * -1 means no track filter and returns the input list itself. Otherwise an item matches when
     * the track owns it or when the id appears among its linked track ids.
     */
    public final ArrayList filterByTrackIds(ArrayList in, long trackId) {
        if (trackId == -1L) return in;
        ArrayList out = new ArrayList();
        Iterator it = in.iterator();
        while (it.hasNext()) {
            WaypointItem wp = (WaypointItem) it.next();
            if (trackId == wp.waypoint.trackId) out.add(wp);
            else // miramos si el trackId esta en la lista trackIds
            {
                long[] trackIds = wp.waypoint.linkedTrackIds;
                for (long id : trackIds) {
                    if (id == trackId) {
                        out.add(wp);
                        break;
                    }
                }
            }
        }

        return out;
    }

    /**
     * Used as the progress dialog's dismiss listener, so closing the dialog stops the running
     * elevation job.
     */
    public static void disposeOnDismiss(Disposable disp, DialogInterface dialog) {
        disp.dispose();
    }

    @Override
    public int getLayoutId() {
        return R.layout.waypoints_list;
    }

    /**
     * Per-item selection is held in WaypointItem.selected instead, so this lookup always reports
     * false.
     */
    @Override
    public boolean isSelected(long id) {
        return false;
    }

    /**
     * Unlike getSelectedIds, this returns only selected waypoints whose type equals 91, and it
     * returns the Waypoint objects rather than their ids.
     */
    @Override
    public ArrayList getSelectedItems() {
        ArrayList ret = new ArrayList();
        for (WaypointItem wp : (ArrayList<WaypointItem>) shownWaypoints) {
            if (wp.selected && wp.waypoint.type == 91) ret.add(wp.waypoint);
        }
        return ret;
    }

    public void goBack(View view) {
        onMenuAction(android.R.id.home);
    }

    @Override
    public void addWaypointsFrom(ArrayList tracks, ArrayList items) {
        for (Track track : (ArrayList<Track>) tracks) {
            track.setFolder(folderName);
            for (Waypoint wpt : track.getWaypoints()) {
                WaypointItem item = buildItem(wpt, labelCache);
                items.add(item);
            }
            TrackRepository.storeAll(track.getWaypoints());
        }
    }

    @Override
    public void handleWaypointResult(Intent data) {
        // Before the first load finishes, the lists are not ready for a single-item refresh, so
        // the result is ignored.
        if (!allowFolders) return;
        if (shownWaypoints == null || data == null) return;
        // A missing extra yields -1, which the next check rejects.
        long wid = data.getLongExtra("wpt_id", -1);
        if (wid < 0) return;
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The database lookup runs on the worker pool. loadWaypointById then moves the result back
        // to the UI thread.
        aplicacion.getWorkerPool().execute(() -> loadWaypointById(wid));
    }

    public final void loadWaypointById(long wid) {
        Waypoint waypoint = TrackRepository.findById(wid, false);
        runOnUiThread(() -> onWaypointLoaded(waypoint));
    }

    /**
     * Replaces only the matching item in allWaypoints. The shown list holds the same item objects,
     * so the change appears in it without refiltering.
     */
    public final void onWaypointLoaded(Waypoint w) {
        // The activity may have closed while the lookup ran, so UI work is skipped.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (w == null) return;
        // we need to update only the edited waypoint
        for (WaypointItem wi : (ArrayList<WaypointItem>) allWaypoints) {
            if (wi.waypoint.id != w.id) continue;
            wi.waypoint = w;
            // recalculating some fields
            if (this.latitude != 0 && this.longitude != 0) {
                double distance = GeoMath.haversineDistance(latitude, longitude, w.latitude, w.longitude);
                wi.distanceText = FormatUtils.formatDistance(distance);
                wi.distance = distance;
            } else wi.distanceText = "";
            wi.folderName = Waypoint.getTypeRegistry().getTypeById(w.type).name;
            // Keeps the folder sort from comparing against null.
            if (wi.folderName == null) wi.folderName = "";
            break;
        }
        reloadList();
    }

    @Override
    public void onWaypointsLoaded(ArrayList items) {
        if (!allowFolders || destroyed || isFinishing()) return;
        allWaypoints.addAll(0, items);
        aplicacion.showToastResourceOnMain(R.string.msg_wpts_ok, 0, 1);
        shownWaypoints = new ArrayList<>(allWaypoints);
        shownWaypoints = filterByType(allWaypoints, folderName);
        sortWaypoints(sortMode, sortReversed);
        if (!shownWaypoints.isEmpty()) setTitle(R.string.waypoints);
        reloadList();
    }

    public boolean hasSelection() {
        for (WaypointItem w : (ArrayList<WaypointItem>) shownWaypoints) {
            if (w.selected) return true;
        }

        return false;
    }

    /**
     * Collects the ids of the selected items in their current display order. The return, route and
     * mass-edit actions use these ids.
     */
    public ArrayList getSelectedIds() {
        ArrayList idx = new ArrayList();
        for (WaypointItem w : (ArrayList<WaypointItem>) shownWaypoints) {
            if (w.selected) idx.add(w.waypoint.id);
        }

        return idx;
    }

    /**
     * Sets up the adapter, a grid layout with the column count from resources, and the touch
     * helper. It then starts a fresh background load.
     */
    @Override
    public void loadWaypoints(Bundle savedInstanceState) {
        adapter = new WaypointAdapter(getLayoutInflater());
        recyclerView.setAdapter(adapter);
        columnCount = getResources().getInteger(R.integer.grid_column_count);
        layoutManager = new GridLayoutManager(this, columnCount);
        recyclerView.setLayoutManager(layoutManager);

        // The touch helper is created once and reattached on each reload, because onFoldersChanged
        // and onAltitudeUpdated call this method again.
        if (touchHelper == null) touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        // Blocks menu actions and tasks until onLoaded finishes, so they never act on half-built
        // lists.
        allowFolders = false;
        loader = new LoadTask() {
            @Override
            public void run() {
                List<Waypoint> waypoints = new ArrayList<>();
                LongSparseArray<Object> wptTypes = new LongSparseArray<>();
                // Waits for application startup before touching the database. The cancelled flag
                // is checked after this and after each slow step so a closed screen stops early.
                aplicacion.awaitPendingInit();
                if (cancelled) return;
                long t1 = System.currentTimeMillis();
                // The source is picked in order. A track id above -1 loads that track's waypoints,
                // a non-null poiIds array loads those ids, and otherwise the recent set is read.
                if (trackId > -1) {
                    Track imported = TrackDbOps.loadTrack(trackId, false, true, false);
                    waypoints = imported != null
                            ? imported.getWaypoints()
                            : new ArrayList<>();
                } else if (poiIds != null) { // fetch waypoints by id
                    ArrayList ids = new ArrayList();
                    for (long id : poiIds) ids.add(id);
                    waypoints = TrackRepository.findByIds(ids, false);
                } else {
                    waypoints = TrackRepository.findRecent(-1, true);
                }
                if (cancelled) return;
                ArrayList<Track> tracks = TrackDbOps.loadAllTracks(false, false);
                if (cancelled) return;
                // Builds a lookup from track database id to track name, which buildItem uses to
                // label each waypoint.
                for (Track track : tracks) wptTypes.put(track.dbId, track.getName());

                ArrayList<WaypointItem> list = new ArrayList<>(waypoints.size());
                if (!waypoints.isEmpty()) {
                    for (Waypoint waypoint : waypoints) {
                        list.add(buildItem(waypoint, wptTypes));
                        if (cancelled) return;
                    }
                }

                // Reverses the order returned by the source. The sort in onLoaded then sets the
                // final order.
                Collections.reverse(list);
                // Marks the load as large when it took more than 12,000 ms, which is 12 seconds.
                // onLoaded then shows the large-list notice through task 122.
                boolean largeOps = System.currentTimeMillis() - t1 > 12_000;
                runOnUiThread(() -> onLoaded(tracks, wptTypes, list, savedInstanceState, largeOps));
            }

            // Runs on the UI thread. It publishes the loaded data, applies the folder, distance
            // and track filters in that order, restores the saved selection and then sorts.
            public final void onLoaded(ArrayList<Track> tracks, LongSparseArray<Object> wptTypes, ArrayList<WaypointItem> waypoints, Bundle savedInstanceState, boolean largeOps) {
                if (cancelled) return;
                cachedList = tracks;
                labelCache = wptTypes;
                allWaypoints.clear();
                allWaypoints.addAll(waypoints);
                shownWaypoints = new ArrayList<>(allWaypoints);
                // The empty title is shown only on a first start, not when restoring after a
                // rotation or from saved state.
                if (getLastNonConfigurationInstance() == null && savedInstanceState == null && allWaypoints.isEmpty()) {
                    setTitle(getString(R.string.no_wpts));
                }

                // Filtros aplicados
                shownWaypoints = filterByType(shownWaypoints, folderName);

                if (maxDistance < Double.MAX_VALUE) {
                    shownWaypoints = filterByDistanceRange(shownWaypoints, 0, maxDistance);
                }

                if (trackId != -1L) {
                    shownWaypoints = filterByTrackIds(shownWaypoints, trackId);
                }

                // Recuperamos los elementos seleccionados
                if (savedInstanceState != null) {
                    // A missing key reads as 0, so the check below still passes and any item with
                    // id 0 would be chosen.
                    long selected = savedInstanceState.getLong("wptSelected");
                    if (selected >= 0) {
                        for (Iterator<WaypointItem> it = shownWaypoints.iterator(); it.hasNext(); ) {
                            WaypointItem item = it.next();
                            if (item.waypoint.id == selected) {
                                selectedItem = item;
                                break;
                            }
                        }
                    }
                }

                // Set before sorting so that startTask(122) below is not ignored by its gate.
                allowFolders = true;
                if (maxDistance < Double.MAX_VALUE) {
                    // A distance limit always sorts near to far, with mode 4 and no reversal, and
                    // does not touch the saved preference.
                    sortWaypoints(4, false);
                } else {
                    SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
                    // Default mode 1 (date), and the reversed flag defaults to true only when the
                    // mode is 1.
                    sortMode = prefs.getInt("_wptsortmode", 1);
                    sortReversed = prefs.getBoolean("_wpssm_i", sortMode == 1);
                    sortWaypoints(sortMode, sortReversed);
                }

                progressContainer.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this, android.R.anim.fade_out));
                progressContainer.setVisibility(View.GONE);
                recyclerView.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this, android.R.anim.fade_in));
                recyclerView.setVisibility(View.VISIBLE);
                if (largeOps) startTask(122, null);
            }
        };
        aplicacion.getWorkerPool().submit(loader);
    }

    @Override
    public void onFoldersChanged() {
        folderName = WptFolders.getDefaultFolder("_w");
        if (folderButton != null)
            folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(folderName), "…", 16));
        loadWaypoints(null);
    }

    @Override
    public void onDestroy() {
        // Cancels a running load so its UI callback returns early instead of touching cleared
        // lists.
        if (loader != null) loader.cancel();
        loader = null;
        allWaypoints.clear();
        if (shownWaypoints != null) shownWaypoints.clear();
        if (cachedList != null) cachedList.clear();
        if (labelCache != null) labelCache.clear();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved. onLoaded looks it up again in the filtered list on restore.
        if (selectedItem != null) outState.putLong("wptSelected", selectedItem.waypoint.id);
    }

    @Override
    public void reloadList() {
        // Skipped once the activity is closing, since the adapter must not redraw a destroyed
        // screen.
        if (!destroyed && !isFinishing()) adapter.notifyDataSetChanged();
    }

    @Override
    public void configureShowcase(uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence) {
        String done = getString(R.string.exit2);
        String next = getString(R.string.next);
        String title = getString(R.string.title_button_wpt);
        sequence.addSequenceItem(findViewById(R.id.menu_sel_all), title, getString(R.string.h_check_all), next, done);
        sequence.addSequenceItem(findViewById(R.id.menu_unsel_all), title, getString(R.string.h_uncheck_all), next, done);
        sequence.addSequenceItem(findViewById(R.id.menu_range), title, getString(R.string.h_range), next, done);
        sequence.addSequenceItem(findViewById(R.id.menu_invert), title, getString(R.string.h_invert_sel), next, done);
    }

    @Override
    public void searchWaypoints(String query) {
        shownWaypoints = filterByName(shownWaypoints, query);
        reloadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_wpt_l, menu);
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the chosen folder as the default, filters the full list by it, and re-sorts. Earlier
     * name, distance and track filters are therefore dropped.
     */
    public final void onFolderSelected(String[] ids, DialogInterface listener, int which) {
        folderName = ids[which];
        folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(folderName), "…", 16));
        WptFolders.setDefaultFolder(folderName, "_w");
        shownWaypoints = filterByType(allWaypoints, folderName);
        sortWaypoints(sortMode, sortReversed);
        reloadList();
    }

    public final void onExportSelected(DialogInterface listener, int which) {
        // Exports exactly what is shown, using the option index picked in the export list.
        exportWaypointsAsync(shownWaypoints, which);
    }

    @Override
    public boolean onMenuAction(int id) {
        // Home works even before loading finishes, and it cancels the unfinished load before
        // closing.
        if (id == android.R.id.home) {
            if (!allowFolders && loader != null) loader.cancel();
            finish();
            return true;
        }

        // Evitamos acciones sobre los botones si aun no estamos a punto
        if (!allowFolders) return true;

        if (id == R.id.menu_help) {
            showTutorial();
            return true;
        } else if (id == 5) {
            returnWaypoints(getSelectedIds(), false);
            return true;
        } else if (id == 17) {
            returnWaypoints(getSelectedIds(), true);
            return true;
        } else if (id == 4) {
            returnRoute(getSelectedIds());
            return true;
        } else if (id == 6) {
            startTask(118, null);
            return true;
        } else if (id == 2) {
            // Actions that work on the selection show a "nothing selected" toast instead of
            // starting their task when no box is checked.
            if (hasSelection()) startTask(115, null);
            else
                aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
            return true;
        } else if (id == 3) {
            if (hasSelection()) startTask(112, null);
            else
                aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
            return true;
        } else if (id == 1) {
            if (hasSelection()) {

                // Passes only the ids of the selected shown items to the mass-edit screen and
                // waits for its result with request code 19.
                Intent intent = new Intent(this, ActivityWptMassMod.class);
                ArrayList itemsSel = new ArrayList();
                for (WaypointItem w : (ArrayList<WaypointItem>) shownWaypoints) {
                    if (w.selected) itemsSel.add(w);
                }

                int s = itemsSel.size();
                long[] selIds = new long[s];
                for (int i = 0; i < s; i++) {
                    WaypointItem it = (WaypointItem) itemsSel.get(i);
                    selIds[i] = it.waypoint.id;
                }

                intent.putExtra("ids", selIds);
                startActivityForResult(intent, 19);
            } else aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
            return true;
        } else if (id == R.id.menu_sel_all) {
            for (WaypointItem wi : (ArrayList<WaypointItem>) shownWaypoints) wi.selected = true;
            reloadList();
            return true;
        } else if (id == R.id.menu_unsel_all) {
            for (WaypointItem wi : (ArrayList<WaypointItem>) shownWaypoints) wi.selected = false;
            reloadList();
            return true;
        } else if (id == R.id.menu_invert) {
            for (WaypointItem wi : (ArrayList<WaypointItem>) shownWaypoints) {
                wi.selected = !wi.selected;
            }
            reloadList();
            return true;
        } else if (id == R.id.menu_range) {
            // Fills every row between the first and last checked rows. With rows 2 and 5 checked,
            // rows 3 and 4 are checked too. With nothing checked, end stays -1 and the loop does
            // nothing.
            int start = 0, end;

            // primero buscamos el primero seleccionado
            for (int i = 0; i < shownWaypoints.size(); i++) {
                if (((WaypointItem) shownWaypoints.get(i)).selected) {
                    start = i;
                    break;
                }
            }

            // buscamos el ultimo
            end = -1;
            for (int i = shownWaypoints.size() - 1; i >= 0; i--) {
                if (((WaypointItem) shownWaypoints.get(i)).selected) {
                    end = i;
                    break;
                }
            }

            for (int i = start; i <= end; i++) ((WaypointItem) shownWaypoints.get(i)).selected = true;
            adapter.notifyDataSetChanged();
            return false;
        } else if (id == 15) {
            onSearchRequested();
            return true;
        } else if (id == 14) {
            openFileChooser();
            return true;
        } else if (id == 16) {
            if (hasSelection()) startTask(116, null);
            else aplicacion.showToastResourceOnMain(R.string.nada_selec, 1, 2);
            return true;
        } else if (id == 13) {
            startTask(113, null);
            return true;
        } else if (id == 12) {
            startTask(114, null);
            return true;
        } else if (id == 10) {
            startActivity(new Intent(this, ActivityWptTiposManager.class));
            return true;
        } else if (id == R.id.bt_up_osm) {
            // These four actions run only on API 26 or newer, and they return false like the range
            // action.
            if (Build.VERSION.SDK_INT >= 26) showAddCommentDialog();
        } else if (id == R.id.bt_sync_osm) {
            if (Build.VERSION.SDK_INT >= 26) syncWithOsm();
        } else if (id == R.id.bt_del_osm) {
            if (Build.VERSION.SDK_INT >= 26) deleteSelected();
        } else if (id == R.id.bt_import_osm) {
            if (Build.VERSION.SDK_INT >= 26) openMap();
        }

        return false;

    }

    /**
     * Handed to the filter dialog so it can re-sort after it changes shownWaypoints.
     */
    public final void reapplySort() {
        sortWaypoints(sortMode, sortReversed);
    }

    @Override
    public void startTask(int taskId, Object arg) {

        // The same readiness gate as onMenuAction, because onLoaded calls this method directly for
        // task 122.
        if (!allowFolders) return;

        if (taskId == 111) {
            // Task 111 deletes the single item in selectedItem. Task 112 below deletes every
            // selected item.
            new AlertBuilder(this, 3).setTitleText(getString(R.string.delete))
                    .setContentText(getString(R.string.confirma_borrado)).showCancelButton(true).setCancelButton(getString(R.string.no), AlertBuilder::dismiss)
                    .setConfirmButton(getString(R.string.yes), (dialog1) -> deleteCurrent(dialog1)).show();
        } else if (taskId == 120) {
            showShareDialog(arg);
        } else if (taskId == 116) {
            // The altitude dialog hides the alternative source when the build flag says so. Its
            // confirm button passes the dialog view on so the chosen source can be read.
            View fl_altitude_dialog = View.inflate(this, R.layout.dialog_altitude, null);
            RadioButton rb_alternative = fl_altitude_dialog.findViewById(R.id.rb_alternative);
            if (BuildFlags.hideAlternativeAltitude) rb_alternative.setVisibility(View.GONE);
            new DialogFactory.Builder(this).setCustomView(fl_altitude_dialog)
                    .setConfirmButtonRes(R.string.aceptar, (which, which1) -> applyAltitudeCorrection(fl_altitude_dialog, rb_alternative, which, which1))
                    .setTitleRes(R.string.corr_alt).setCancelButtonRes(R.string.cancel, null).create().show();
        } else if (taskId == 112) {
            new AlertBuilder(this, 3).setTitleText(getString(R.string.delete))
                    .setContentText(getString(R.string.confirma_borrado)).showCancelButton(true).setCancelButton(getString(R.string.no), AlertBuilder::dismiss)
                    .setConfirmButton(getString(R.string.yes), (dialog1) -> onDeleteSelectedConfirmed(dialog1)).show();
        } else if (taskId == 118) {
            showSortMenu();
        } else if (taskId == 113) {
            String[] entries = getResources().getStringArray(R.array.entries_list_wpt_sort);
            // Row 0 holds the labels for ascending order and row 1 the labels for descending
            // order. Each row has one entry per sort mode, 0 to 4, in the same order as the sort
            // switch.
            String[][] orders = {
                    // ascending
                    {getString(R.string.a_to_z), getString(R.string.rec_to_old), getString(R.string.a_to_z), getString(R.string.a_to_z), getString(R.string.near_to_far)},
                    // descending
                    {getString(R.string.z_to_a), getString(R.string.old_to_rec), getString(R.string.z_to_a), getString(R.string.z_to_a), getString(R.string.far_to_near)},
            };
            SorterDialogs.showSortDialog(this, getString(R.string.h_sort_wpts), entries, orders, sortMode, sortReversed, (nsortMode, nsortReversed) -> sortWaypoints(nsortMode, nsortReversed));
        } else if (taskId == 122) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceFromResources(R.string.info, R.string.wpt_large, true);
            dialog.setAcceptListener(() -> suppressLargeWarning());
            dialog.showDialog(getSupportFragmentManager(), "dialog_largo", true);
        } else if (taskId == 117) {
            String[] folderIds = WptFolders.getFolderIds(), folderNames = WptFolders.getFolderNames();
            // Falls back to the first folder when the current one is not in the list.
            int wcurrent = 0;
            for (int i = 0; i < folderIds.length; i++) {
                if (folderIds[i].equals(folderName)) {
                    wcurrent = i;
                    break;
                }
            }

            new ListDialogBuilder().showSingleChoice(this, (dialog, which) -> onFolderSelected(folderIds, dialog, which), folderNames, getString(R.string.select_folder), wcurrent);
        } else if (taskId == 115) {
            String[] exportOptions = getResources().getStringArray(R.array.entries_list_export);
            new ListDialogBuilder().showList(this, (di, item) -> onExportSelected(di, item), exportOptions, getString(R.string.export_wpts));
        } else if (taskId == 114) {
            // The filter dialog receives both lists so it can rebuild shownWaypoints from the full
            // set. The "---" check tells it whether all folders are shown.
            WptFilterDialogs.showListFilterDialog(this, labelCache, folderName, allWaypoints, shownWaypoints, () -> reapplySort(), cachedList, "---".equals(folderName));
        }
    }

    public final void deleteCurrent(AlertBuilder dialog) {
        dialog.dismiss();
        // The database delete is started asynchronously while the item is removed from both lists
        // at once, so the row disappears without waiting.
        if (selectedItem != null) {
            TrackRepository.deleteAsync(selectedItem.waypoint);
            allWaypoints.remove(selectedItem);
            shownWaypoints.remove(selectedItem);
            if (allWaypoints.isEmpty()) setTitle(getString(R.string.no_wpts));
            reloadList();
        }
    }

    public final void suppressLargeWarning() {
        // Accepting the large-list notice turns on useWaypointsV2 and stores the "wpt_lar" flag in
        // the active profile's preferences.
        AppSettings settings = aplicacion.settings;
        settings.useWaypointsV2 = true;
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(settings.profileName);
        prefs.edit().putBoolean("wpt_lar", true).apply();
    }

    public final void onAltitudeUpdated(Track track) {
        safeToast(R.string.altitude_ok, 1);
        dismissProgressDialog();
        // The whole list is reloaded, so the progress view is shown again until onLoaded fades it
        // out.
        progressContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadWaypoints(null);
    }

    public final void onAltitudeError(Throwable error) {
        dismissProgressDialog();
        safeToast(R.string.err_altitude, 3);
    }

    /**
     * Gathers the selected waypoints into a temporary Track and runs the elevation job on the
     * model scheduler. The result is delivered on the main thread. Dismissing the progress dialog
     * disposes the subscription.
     */
    public final void applyAltitudeCorrection(View viewdial, RadioButton rb_alternative, DialogInterface d, int c) {
        RadioButton rb_dem = viewdial.findViewById(R.id.rb_dem);
        Track track = new Track();
        ArrayList<Waypoint> waypiontsSel = new ArrayList();
        for (WaypointItem wp : (ArrayList<WaypointItem>) shownWaypoints) {
            if (wp.selected) waypiontsSel.add(wp.waypoint);
        }
        track.setWaypoints(waypiontsSel);
        Disposable disp = createElevationTask(track, rb_dem.isChecked(), rb_alternative.isChecked())
                .subscribeOn(Providers.getModel())
                .observeOn(AndroidSchedulers.getMainScheduler())
                .subscribe(result -> onAltitudeUpdated((Track) result), error -> onAltitudeError((Throwable) error));
        displayProgressDialog(getString(R.string.proceso_largo), d1 -> disposeOnDismiss(disp, d1), false);
    }

    public class WaypointAdapter extends RecyclerView.Adapter {
        /**
         * Format strings are built once per adapter. The altitude unit in senderInfo1 is fixed
         * when the adapter is created.
         */
        public final String trackInfo1 = getString(R.string.date2) + " %s";
        public final String senderInfo2 = getString(R.string.track) + ": %s";
        public final String nbInfo1 = getString(R.string.distancia_to) + " %s";
        public final String senderInfo1 = getString(R.string.alt) + ": %,.1f " + aplicacion.settings.altitudeUnit;
        public final LayoutInflater inflater;

        public WaypointAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * The checkbox tag carries its item, so this static listener can write the selection
         * without knowing the row position.
         */
        public static void onItemCheckChanged(CompoundButton buttonView, boolean isChecked) {
            WaypointItem item = (WaypointItem) buttonView.getTag();
            if (item != null) item.selected = isChecked;
        }

        public static void deleteWaypointRecord(WaypointItem item) {
            TrackRepository.deleteById(item.waypoint.id);
        }

        /**
         * In a grid with more than one column, the first drag only switches to a single column and
         * returns without moving anything. Later drags swap neighbours step by step, which shifts
         * the rows in between by one.
         */
        public void moveItem(int from, int to) {
            if (columnCount > 1) {
                columnCount = 1;
                layoutManager.setSpanCount(1);
                return;
            }

            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(shownWaypoints, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(shownWaypoints, i, i - 1);
                }
            }
            notifyItemMoved(from, to);
        }

        @Override
        public int getItemCount() {
            return shownWaypoints.size();
        }

        public void bindItem(WaypointViewHolder holder, int i) {
            // Fills the row from the cached item fields. The altitude is multiplied by the
            // settings factor before formatting.
            WaypointItem wpt = (WaypointItem) shownWaypoints.get(i);
            holder.nameView.setText(wpt.waypoint.getName());
            holder.typeView.setText(wpt.folderName);
            holder.dateView.setText(String.format(trackInfo1, wpt.dateText));
            holder.timeView.setText(String.format(senderInfo2, wpt.name));
            holder.distanceView.setText(String.format(nbInfo1, wpt.distanceText));

            holder.altitudeView.setText(String.format(senderInfo1, wpt.waypoint.altitude * aplicacion.settings.altitudeFactor));
            // The icon bitmap is built the first time its row is shown.
            if (wpt.waypoint.bitmap == null) wpt.waypoint.createIcon(true);
            holder.imageView.setImageBitmap(wpt.waypoint.bitmap);
            if (singleSelection) holder.checkBox.setVisibility(View.GONE);
            else {
                // The listener is cleared before setChecked. Otherwise a recycled row would write
                // the previous item's state into this item.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setTag(wpt);
                holder.checkBox.setChecked(wpt.selected);
                holder.checkBox.setOnCheckedChangeListener(WaypointAdapter::onItemCheckChanged);
            }
            // Only records that are a TrackRecord with an id above 0 get the tinted start icon.
            // Other rows clear it, because recycled views keep their old drawables.
            if (wpt.waypoint instanceof TrackRecord && ((TrackRecord) wpt.waypoint).getId() > 0) {
                holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(IconUtil.tinted(R.drawable.botones_osm, aplicacion.settings.iconColor), null, null, null);
            } else holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            holder.itemView.setTag(wpt);
            // The tag set just above lets showItemMenu find the item behind a tapped row.
            holder.itemView.setOnClickListener(ActivityWaypoints.this::showItemMenu);
        }

        @Override
        public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            WaypointViewHolder holder = new WaypointViewHolder(inflater.inflate(R.layout.waypoints_list_item, parent, false));
            View view = holder.itemView;
            (holder.nameView = view.findViewById(R.id.NombreTrack)).setTypeface(DashboardManager.mTypeface);
            holder.typeView = view.findViewById(R.id.TipoTrack);
            holder.dateView = view.findViewById(R.id.FechaTrack);
            holder.distanceView = view.findViewById(R.id.DistTrack);
            holder.timeView = view.findViewById(R.id.TimeTrack);
            holder.checkBox = view.findViewById(R.id.checkBox);
            holder.imageView = view.findViewById(R.id.IV_1);
            holder.altitudeView = view.findViewById(R.id.AltTrack);
            return holder;
        }

        public void confirmDelete(RecyclerView.ViewHolder viewHolder, int direction) {
            // The dialog cannot be cancelled, so the swiped row is always either deleted or
            // restored.
            new DialogWrapper.DialogBuilder(viewHolder.itemView.getContext())
                    .setMessage(R.string.delete_wps)
                    .setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(viewHolder, dialog, which))
                    .setTheme(3)
                    .setNegativeButton(R.string.no, (dialog, which) -> onDeleteCancelled(viewHolder, dialog, which))
                    .setCancelable(false)
                    .create().show();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder H, int i) {
            bindItem((WaypointViewHolder) H, i);
        }

        private void onDeleteConfirmed(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
            // The position is read again at answer time, because the list may have changed while
            // the dialog was open.
            int position = viewHolder.getBindingAdapterPosition();
            if (position < 0 || position >= shownWaypoints.size()) {
                aplicacion.showToastResourceOnMain(R.string.error, 0, 3);
                return;
            }
            WaypointItem mDeletedWpt = (WaypointItem) shownWaypoints.get(position);
            if (mDeletedWpt == null || mDeletedWpt.waypoint == null) return;
            // The item is removed from both lists before the background database delete. The row
            // is gone immediately and a later refilter will not bring it back.
            allWaypoints.remove(mDeletedWpt);
            shownWaypoints.remove(mDeletedWpt);
            notifyItemRemoved(position);
            aplicacion.getWorkerPool().execute(() -> deleteWaypointRecord(mDeletedWpt));
        }

        private void onDeleteCancelled(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
            // Rebinding the row undoes the swipe animation.
            notifyItemChanged(viewHolder.getBindingAdapterPosition());
        }

        public class WaypointViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView typeView;
            public TextView dateView;
            public TextView distanceView;
            public TextView timeView;
            public TextView altitudeView;
            public CheckBox checkBox;
            public ImageView imageView;

            public WaypointViewHolder(View v) {
                super(v);
            }
        }
    }

    /**
     * Collects the selected shown items before the background delete starts. That delete therefore
     * covers only the snapshot taken here, even if the selection changes meanwhile.
     */
    private void onDeleteSelectedConfirmed(AlertBuilder dialog) {
        dialog.dismiss();
        ArrayList<Waypoint> wss = new ArrayList();
        ArrayList<WaypointItem> triggerList = new ArrayList();
        Iterator it = shownWaypoints.iterator();
        while (it.hasNext()) {
            WaypointItem wi = (WaypointItem) it.next();
            if (wi.selected) {
                wss.add(wi.waypoint);
                triggerList.add(wi);
            }
        }
        aplicacion.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        aplicacion.getWorkerPool().submit(() -> deleteWaypointsInBackground(wss, triggerList));
    }

    public final void deleteWaypointsInBackground(ArrayList<Waypoint> wss, ArrayList<WaypointItem> triggerList) {
        TrackRepository.deleteList(wss);
        runOnUiThread(() -> removeDeletedWaypoints(triggerList));
    }

    /**
     * After the database delete, the items are removed from the full list. The shown list is then
     * rebuilt with only the folder filter and re-sorted.
     */
    private void removeDeletedWaypoints(ArrayList<WaypointItem> triggerList) {
        if (destroyed || isFinishing()) return;
        allWaypoints.removeAll(triggerList);
        if (allWaypoints.isEmpty()) setTitle(getString(R.string.no_wpts));
        shownWaypoints = new ArrayList<>(allWaypoints);
        shownWaypoints = filterByType(allWaypoints, folderName);
        sortWaypoints(sortMode, sortReversed);
        reloadList();
    }
}
