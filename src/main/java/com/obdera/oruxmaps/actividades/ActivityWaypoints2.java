/*
 * Shows stored waypoints in a grid that the user can filter, sort, check, delete, export and hand
 * back to a caller. Each change of search, filter, folder or sort goes through reloadList2, which
 * builds a selection bundle and restarts loader 0. WaypointsLoader then runs the query off the
 * main thread, and WaypointAdapter turns each cursor row into a WaypointItem when the row is
 * bound. The checked rows live in the selectedItems map, keyed by waypoint id, which the bulk menu
 * actions read. On start, loadSelected fills the track-name cache on a worker thread, then applies
 * the saved sort, and that issues the first query.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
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

import org.apache.commons.lang3.StringUtils;

import unnamed.SorterDialogs;
import unnamed.ListDialogBuilder;
import unnamed.Disposable;
import unnamed.Track;
import unnamed.DialogWrapper;
import unnamed.Providers;
import unnamed.MapsDbHelper;
import unnamed.AlertBuilder;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.TrackRecord;
import androidx.loader.content.Loader;
import unnamed.GeoMath;
import androidx.loader.app.LoaderManager;
import unnamed.BuildFlags;
import unnamed.ProfileUtils;
import unnamed.AndroidSchedulers;
import unnamed.DialogFactory;
import unnamed.WptFolders;
import unnamed.TrackDbOps;
import unnamed.WptFilterDialogs;
import unnamed.DashboardManager;
import androidx.collection.LongSparseArray;
import unnamed.IconUtil;
import unnamed.LoadTask;
import androidx.loader.content.CursorLoader;

/**
 * Takes its position, distance limit, track id and folder from the base class, and receives
 * cursors back through the LoaderCallbacks methods.
 */
public class ActivityWaypoints2 extends ActivityWaypointsBase implements LoaderManager.LoaderCallbacks {

    /**
     * Built in loadWaypoints with no cursor, so it reports zero rows until the first
     * onLoadFinished swaps one in.
     */
    public ActivityWaypoints2.WaypointAdapter adapter;
    /**
     * Index into the cases of applySort: 0 name, 1 time, 2 type, 3 track; saved and restored
     * through the default preferences.
     */
    public int sortMode;
    /**
     * Kept as the negation of sortAscending by applySort; it is the value stored in preferences
     * and shown in the sort dialog.
     */
    public boolean sortDescending;
    /**
     * SQL fragment from searchWaypoints, or null when there is no text search; its two
     * placeholders are filled from filterArgs.
     */
    public String filterClause;
    public ArrayList filterArgs;
    /**
     * Null until applySort receives a mode from 0 to 3; while it is null, reloadList2 puts no
     * "orderby", so the query runs unordered.
     */
    public String sortColumn;
    public boolean sortAscending;
    /**
     * Maps a waypoint id to the WaypointItem of each checked row; onItemChecked adds entries and
     * removes them, so the map also keeps checks on rows that are scrolled out of view or filtered
     * away.
     */
    public final LongSparseArray<Object> selectedItems;
    /**
     * Filled lazily by getDatabase, which onCreateLoader calls before any cursor exists; bindItem
     * reads this field directly and relies on that order. It is closed in onDestroy.
     */
    public MapsDbHelper database;
    /**
     * Cancelled and dropped in onDestroy if it is set.
     */
    public LoadTask progressTask;
    /**
     * Half heights and half widths, in degrees, of the search box around latitude and longitude;
     * they stay 0 when onCreate has no position or no distance limit.
     */
    public double latRange;
    public double lonRange;
    /**
     * Extra SQL condition from the filter dialog, stored without a leading AND; an empty string
     * means no extra condition.
     */
    public String extraFilter2;

    public ActivityWaypoints2() {
        this.extraFilter2 = "";
        this.sortAscending = true;
        this.selectedItems = new LongSparseArray<>();
    }

    /**
     * Disposing the subscription from computeAltitudes stops the elevation work when the progress
     * dialog is cancelled.
     */
    public static void cancelDialog(final Disposable cancelHandle, final DialogInterface dialogInterface) {
        cancelHandle.dispose();
    }

    /**
     * Posted to the UI thread by deleteWaypoints once the worker has finished; the check avoids
     * restarting a loader on an activity that is closing.
     */
    private void reloadListIfAlive() {
        if (this.destroyed || this.isFinishing()) {
            return;
        }
        this.reloadList2();
    }

    /**
     * The ids are first copied out and then removed in a second pass; removing while looping over
     * valueAt(i) would shift the indexes and skip entries.
     */
    private void deleteSelected(final AlertBuilder alertBuilder) {
        alertBuilder.dismiss();
        final ArrayList<Waypoint> list = new ArrayList<>();
        final int size = this.selectedItems.size();
        for (int i = 0; i < size; ++i) {
            final WaypointItem waypointItem = (WaypointItem) this.selectedItems.valueAt(i);
            if (waypointItem.selected) {
                list.add(waypointItem.waypoint);
            }
        }
        for (final Waypoint waypoint : list) {
            this.selectedItems.remove(waypoint.id);
        }
        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        // The database delete runs on the worker pool; deleteWaypoints posts the list refresh back
        // to the UI thread when it has finished.
        this.aplicacion.getWorkerPool().submit(() -> ActivityWaypoints2.this.deleteWaypoints(list));
    }

    @Override
    public void handleWaypointResult(final Intent intent) {

    }

    @Override
    public void onWaypointsLoaded(final ArrayList list) {
        if (this.destroyed || this.isFinishing()) {
            return;
        }
        this.safeToast(R.string.msg_wpts_ok, 1);
        this.reloadList2();
    }

    @Override
    public int getLayoutId() {
        return R.layout.waypoints2_list;
    }

    @Override
    public ArrayList getSelectedItems() {
        final ArrayList<Waypoint> list = new ArrayList<>();
        final int size = this.selectedItems.size();
        for (int i = 0; i < size; ++i) {
            final WaypointItem waypointItem = (WaypointItem) this.selectedItems.valueAt(i);
            if (waypointItem.selected) {
                list.add(waypointItem.waypoint);
            }
        }
        return list;
    }

    @Override
    public void loadWaypoints(final Bundle bundle) {
        this.adapter = new ActivityWaypoints2.WaypointAdapter(this.getLayoutInflater(), null);
        this.progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        this.progressContainer.setVisibility(View.GONE);
        this.recyclerView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        this.recyclerView.setVisibility(View.VISIBLE);
        this.recyclerView.setAdapter(this.adapter);
        ActivityWaypoints2.super.columnCount = ActivityWaypoints2.this.getResources().getInteger(R.integer.grid_column_count);
        this.layoutManager = new GridLayoutManager(this, ActivityWaypoints2.super.columnCount);
        this.recyclerView.setLayoutManager(layoutManager);
        // Swiping an item left or right asks to delete it
        final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, 12) {
            @Override
            public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                ActivityWaypoints2.this.adapter.confirmDelete(viewHolder, direction);
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(this.recyclerView);
        // The cursor query waits until loadSelected has filled the label cache, so bound rows can
        // show the names of their tracks.
        this.loadSelected();
        allowFolders = true;
    }

    @Override
    public boolean isSelected(final long n) {
        return this.selectedItems.get(n) != null;
    }

    /**
     * Gets the shared helper on first use and keeps it for the life of the activity.
     */
    public final MapsDbHelper getDatabase() {
        if (this.database == null) {
            this.database = MapsDbHelper.getInstance(this);
        }
        return this.database;
    }

    /**
     * Same walk as getSelectedItems, but it collects ids; the menu actions that return the
     * selection to the caller use these ids.
     */
    public ArrayList getSelectedIds() {
        final ArrayList<Long> list = new ArrayList<>();
        final int size = this.selectedItems.size();
        for (int i = 0; i < size; ++i) {
            final WaypointItem waypointItem = (WaypointItem) this.selectedItems.valueAt(i);
            if (waypointItem.selected) {
                list.add(waypointItem.waypoint.id);
            }
        }
        return list;
    }

    public boolean hasSelection() {
        // True as soon as any row is checked, because unchecking removes the entry from the map.
        return !this.selectedItems.isEmpty();
    }

    /**
     * Cancelling the first-load progress dialog stops the label task and closes the screen, since
     * the list cannot be sorted without it.
     */
    public final void cancelTaskAndFinish(final LoadTask task, final DialogInterface dialogInterface) {
        task.cancel();
        this.finish();
    }

    /**
     * Item 0 of the list dialog runs action 18, which opens every row of the current query; any
     * other item runs action 19, which opens only the checked waypoints.
     */
    public final void onListActionSelected(final DialogInterface dialogInterface, final int n) {
        if (n == 0) {
            this.onMenuAction(18);
        } else {
            this.onMenuAction(19);
        }
    }

    /**
     * Request code 33 is handled in onActivityResult, which passes a non-empty result from that
     * screen on to this screen's caller.
     */
    public final void openWaypointsWithIds(final long[] array) {
        if (this.destroyed || this.isFinishing()) {
            return;
        }
        final Intent intent = new Intent(this, (Class) ActivityWaypoints.class);
        intent.putExtra("lat", this.latitude);
        intent.putExtra("lon", this.longitude);
        intent.putExtra("poiss", array);
        this.startActivityForResult(intent, 33);
    }

    /**
     * This runs on the UI thread. Column 0 of each row is read as the waypoint id. The progress
     * dialog is dismissed even when there are no rows.
     */
    public final void collectCursorIds() {
        // The cursor belongs to the adapter, so its position is saved before the walk and restored
        // afterwards, leaving it where the adapter last put it.
        final Cursor cursor = this.adapter.getCursor();
        if (cursor != null) {
            final int count = cursor.getCount();
            if (count > 0) {
                final int position = cursor.getPosition();
                final long[] array = new long[count];
                cursor.moveToFirst();
                // With 3 rows, the loop reads the id of rows 0, 1 and 2 and leaves the cursor past
                // the end, so moveToPosition is needed afterwards.
                for (int i = 0; i < count; ++i) {
                    array[i] = cursor.getLong(0);
                    cursor.moveToNext();
                }
                cursor.moveToPosition(position);
                this.openWaypointsWithIds(array);
            }
        }
        this.dismissProgressDialog();
    }

    public void goBack(final View view) {
        this.onMenuAction(android.R.id.home);
    }

    /**
     * Deletes the row the item menu was opened on, drops it from the checked set so that no stale
     * id stays selected, and requeries at once.
     */
    public final void deleteCurrent(final AlertBuilder alertBuilder) {
        alertBuilder.dismiss();
        if (ActivityWaypoints2.this.selectedItem != null) {
            TrackRepository.deleteAsync(ActivityWaypoints2.this.selectedItem.waypoint);
            ActivityWaypoints2.this.selectedItems.remove(ActivityWaypoints2.this.selectedItem.waypoint.id);
            ActivityWaypoints2.this.reloadList2();
        }
    }

    /**
     * n is the index of the format picked from entries_list_export; only the rows that are checked
     * are exported.
     */
    public final void exportSelected(final DialogInterface dialogInterface, final int n) {
        final ArrayList<WaypointItem> list = new ArrayList<>();
        final int size = this.selectedItems.size();
        for (int i = 0; i < size; ++i) {
            final WaypointItem waypointItem = (WaypointItem) this.selectedItems.valueAt(i);
            if (waypointItem.selected) {
                list.add(waypointItem);
            }
        }
        this.exportWaypointsAsync(list, n);
    }

    /**
     * The dialog fills sb. "--back--" opens the checked waypoints instead of filtering. Otherwise
     * a leading AND is cut off so reloadList2 can join the rest with its own " AND ". For example,
     * " AND x=1 " trims to "AND x=1" and is stored as "x=1".
     */
    public final void applyExtraFilter(final StringBuilder sb) {
        String trim = sb.toString().trim();
        if ("--back--".equals(trim)) {
            this.onMenuAction(19);
        } else {
            if (trim.startsWith(" AND ")) {
                trim = trim.substring(5).trim();
            } else if (trim.startsWith("AND ")) {
                trim = trim.substring(4).trim();
            }
            this.extraFilter2 = trim;
            this.reloadList2();
        }
    }

    /**
     * Runs on the main scheduler after the elevation task has finished; the list is requeried so
     * that the new altitudes show.
     */
    public final void onAltitudeDone(final Track track) {
        this.safeToast(R.string.altitude_ok, 1);
        this.dismissProgressDialog();
        this.reloadList2();
    }

    @Override
    public void addWaypointsFrom(final ArrayList list, final ArrayList waypointList) {
        for (final Track track : (ArrayList<Track>) list) {
            track.setFolder(folderName);

            TrackRepository.storeAll(track.getWaypoints());
        }
    }

    public final void onAltitudeError(final Throwable t) {
        this.dismissProgressDialog();
        this.safeToast(R.string.err_altitude, 3);
    }

    @Override
    public void onFoldersChanged() {

    }

    /**
     * Puts the checked waypoints into a temporary Track and runs the elevation task with two
     * flags: whether the rb_dem option is checked, and whether the alternative option is checked.
     * The work runs on Providers.getModel() and its result on the main scheduler. The progress
     * dialog's cancel disposes the subscription.
     */
    public final void computeAltitudes(final View view, final RadioButton radioButton, final DialogInterface dialogInterface, final int n) {
        final boolean checked = ((RadioButton) view.findViewById(R.id.rb_dem)).isChecked();
        final Track waypointList = new Track();
        final ArrayList<Waypoint> list = new ArrayList<>();
        for (int size = this.selectedItems.size(), i = 0; i < size; ++i) {
            final WaypointItem waypointItem = (WaypointItem) this.selectedItems.valueAt(i);
            if (waypointItem.selected) {
                list.add(waypointItem.waypoint);
            }
        }
        waypointList.setWaypoints(list);
        final Disposable cancelHandle = this.createElevationTask(waypointList, checked, radioButton.isChecked())
                .subscribeOn(Providers.getModel())
                .observeOn(AndroidSchedulers.getMainScheduler())
                .subscribe(track -> ActivityWaypoints2.this.onAltitudeDone((Track) track),
                        error -> ActivityWaypoints2.this.onAltitudeError((Throwable) error));
        this.displayProgressDialog(this.getString(R.string.proceso_largo), dialogInterface2 -> cancelDialog(cancelHandle, dialogInterface2), false);
    }

    @Override
    public void searchWaypoints(final String s) {
        if (s != null && !s.isEmpty()) {
            final String s2 = "%" + s.toUpperCase() + "%";
            this.filterClause = "(UPPER(poiname) like ? OR UPPER(poidescr) like ? )";
            (this.filterArgs = new ArrayList()).add(s2);
            this.filterArgs.add(s2);
        } else {
            this.filterClause = null;
            this.filterArgs = null;
        }
        this.reloadList2();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {
            if (resultCode == 636) {
                if (data != null) {
                    final long[] longArrayExtra = data.getLongArrayExtra("wpts");
                    if (longArrayExtra != null && longArrayExtra.length > 0) {
                        this.setResult(636, data);
                        this.finish();
                    }
                }
            } else if ((resultCode == 686 || resultCode == 575) && data != null) {
                final long[] longArrayExtra2 = data.getLongArrayExtra("ruta");
                if (longArrayExtra2 != null && longArrayExtra2.length > 0) {
                    this.setResult(resultCode, data);
                    this.finish();
                }
            }
        } else if (this.recyclerView.getAdapter() != null) {
            this.reloadList2();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The range is computed only with a known position and a finite maxDistance. latRange is
        // the distance from the reference latitude to the point maxDistance due north, at bearing
        // 0. lonRange uses the point due east, at bearing 90.
        if (this.finishIfAppNotStarted()) {
            return;
        }
        // Half sizes, in degrees, of the box around the reference point that limits the query
        if (!Double.isNaN(this.longitude) && !Double.isNaN(this.latitude) && this.maxDistance < Double.MAX_VALUE) {
            this.latRange = Math.abs(GeoMath.destinationPoint(this.latitude, this.longitude, 0.0, this.maxDistance)[0] - this.latitude);
            double lon = GeoMath.destinationPoint(this.latitude, this.longitude, 90.0, this.maxDistance)[1];
            // Both longitudes are moved into 0..360 and the eastward difference is taken modulo 360,
            // so it stays small across the ±180 and 0 lines, for example a start at 179.9 and a
            // result of -179.8 become 179.9 and 180.2, so lonRange is 0.3.
            if (lon < 0.0) {
                lon += 360.0;
            }
            final double startLon = this.longitude < 0.0 ? this.longitude + 360.0 : this.longitude;
            this.lonRange = (lon - startLon + 360.0) % 360.0;
        }
    }

    @Override
    public Loader onCreateLoader(final int n, final Bundle bundle) {
        if (bundle != null) {
            return new WaypointsLoader(this, this.getDatabase(), bundle.getString("selection"), bundle.getStringArray("whereargs"), bundle.getString("orderby"), this.trackId);
        }
        return new WaypointsLoader(this, this.getDatabase(), null, null, null, this.trackId);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.selection_wpt2_l, menu);
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (this.progressTask != null) {
            this.progressTask.cancel();
        }
        this.progressTask = null;
        this.selectedItems.clear();
        ActivityWaypoints2.super.labelCache.clear();
        if (this.database != null) {
            MapsDbHelper.closeInstance();
            this.database = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object o) {
        this.swapCursor(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        this.adapter.swapCursor(null);
    }

    @Override
    public void reloadList() {
        if (this.destroyed || this.isFinishing()) {
            return;
        }
        final WaypointAdapter waypointAdapter = (WaypointAdapter) this.recyclerView.getAdapter();
        if (waypointAdapter != null) {
            waypointAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a worker thread; the refresh is posted to the UI thread because it restarts a loader
     * and touches views.
     */
    public final void deleteWaypoints(final ArrayList arrayList) {
        TrackRepository.deleteList(arrayList);
        this.runOnUiThread(() -> ActivityWaypoints2.this.reloadListIfAlive());
    }

    @Override
    public boolean onMenuAction(final int n) {
        if (n == android.R.id.home) {
            this.finish();
            return true;
        }
        if (n == R.id.menu_help) {
            this.showTutorial();
            return true;
        }
        if (n == R.id.menu_lista_wpts) {
            new ListDialogBuilder().showFromResource(this, (dialog, which) -> ActivityWaypoints2.this.onListActionSelected(dialog, which),
                    R.array.entries_list_select_wpts, this.getString(R.string.open_wpt_list));
            return true;
        }
        if (n == 18) {
            // Action 18 needs at least one listed row; it collects every id in the current cursor,
            // not just the checked ones.
            if (this.adapter != null && this.adapter.getItemCount() != 0) {
                this.displayProgressDialog(this.getString(R.string.proceso_largo), null, false);
                this.collectCursorIds();
                return true;
            }
            this.safeToast(R.string.nada_selec, 2);
            return true;
        } else if (n == 19) {
            // The array is sized from the map, and each entry in it is checked, so every slot is
            // filled.
            if (this.hasSelection()) {
                final Intent intent = new Intent(this, (Class) ActivityWaypoints.class);
                intent.putExtra("lat", this.latitude);
                intent.putExtra("lon", this.longitude);
                final long[] poiss = new long[this.selectedItems.size()];
                for (int size = this.selectedItems.size(), i = 0; i < size; ++i) {
                    poiss[i] = ((WaypointItem) this.selectedItems.valueAt(i)).waypoint.id;
                }
                intent.putExtra("poiss", poiss);
                this.startActivityForResult(intent, 33);
            } else {
                this.safeToast(R.string.nada_selec, 2);
            }
            return true;
        } else if (n == 5) {
            // Actions 5 and 17 return the checked ids with the flag set to false and to true;
            // action 4 returns them as a route.
            this.returnWaypoints(this.getSelectedIds(), false);
            return true;
        } else if (n == 17) {
            this.returnWaypoints(this.getSelectedIds(), true);
            return true;
        } else if (n == 4) {
            this.returnRoute(this.getSelectedIds());
            return true;
        } else if (n == 6) {
            this.startTask(118, null);
            return true;
        } else if (n == 2) {
            if (this.hasSelection()) {
                this.startTask(115, null);
            } else {
                this.safeToast(R.string.nada_selec, 2);
            }
            return true;
        } else if (n == 3) {
            if (this.hasSelection()) {
                this.startTask(112, null);
            } else {
                this.safeToast(R.string.nada_selec, 2);
            }
            return true;
        } else if (n == 1) {
            // Only items with the selected flag go to the mass-edit screen; its request code 19
            // lands in the requery branch of onActivityResult.
            if (this.hasSelection()) {
                final Intent intent2 = new Intent(this, (Class) ActivityWptMassMod.class);
                final ArrayList<WaypointItem> list = new ArrayList<>();
                for (int size2 = this.selectedItems.size(), j = 0; j < size2; ++j) {
                    final WaypointItem waypointItem = (WaypointItem) this.selectedItems.valueAt(j);
                    if (waypointItem.selected) {
                        list.add(waypointItem);
                    }
                }
                final long[] ids = new long[list.size()];
                for (int size3 = list.size(), k = 0; k < size3; ++k) {
                    ids[k] = list.get(k).waypoint.id;
                }
                intent2.putExtra("ids", ids);
                this.startActivityForResult(intent2, 19);
            } else {
                this.safeToast(R.string.nada_selec, 2);
            }
            return true;
        } else {
            if (n == 15) {
                this.onSearchRequested();
                return true;
            }
            if (n == 14) {
                this.openFileChooser();
                return true;
            }
            if (n == 16) {
                if (this.hasSelection()) {
                    this.startTask(116, null);
                } else {
                    this.safeToast(R.string.nada_selec, 2);
                }
                return true;
            }
            if (n == 13) {
                this.startTask(113, null);
                return true;
            }
            if (n == 12) {
                this.startTask(114, null);
                return true;
            }
            if (n == 10) {
                this.startActivity(new Intent(this, (Class) ActivityWptTiposManager.class));
                return true;
            }
            if (n == R.id.bt_up_osm) {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.showAddCommentDialog();
                }
            } else if (n == R.id.bt_sync_osm) {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.syncWithOsm();
                }
            } else if (n == R.id.bt_del_osm) {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.showSearchDialog();
                }
            } else if (n == R.id.bt_import_osm && Build.VERSION.SDK_INT >= 26) {
                this.openMap();
            }
            return false;
        }
    }

    public final void selectFolder(final String[] array, final DialogInterface dialogInterface, final int n) {
        // The label is cut to 16 characters with an ellipsis, and the choice is saved as the
        // default folder before the list is requeried.
        this.folderName = array[n];
        this.folderButton.setText(StringUtils.abbreviate(WptFolders.getFolderName(this.folderName), "…", 16));
        WptFolders.setDefaultFolder(this.folderName, "_w");
        this.reloadList2();
    }

    @Override
    public void startTask(final int n, final Object o) {
        if (n == 111) {
            new AlertBuilder(this, 3).setTitleText(this.getString(R.string.delete)).setContentText(this.getString(R.string.confirma_borrado)).showCancelButton(true).setCancelButton(this.getString(R.string.no), AlertBuilder::dismiss).setConfirmButton(this.getString(R.string.yes), this::deleteCurrent).show();
        } else if (n == 120) {
            this.showShareDialog(o);
        } else if (n == 116) {
            final View inflate = View.inflate(this, R.layout.dialog_altitude, null);
            final RadioButton radioButton = (RadioButton) inflate.findViewById(R.id.rb_alternative);
            if (BuildFlags.lite) {
                radioButton.setVisibility(View.GONE);
            }
            // The alternative radio button is hidden in lite builds, so computeAltitudes then
            // always reads it as unchecked.
            new DialogFactory.Builder(this).setCustomView(inflate).setConfirmButtonRes(R.string.aceptar, (dialogInterface, n2) -> ActivityWaypoints2.this.computeAltitudes(inflate, radioButton, dialogInterface, n2)).setTitleRes(R.string.corr_alt).setCancelButtonRes(R.string.cancel, null).create().show();
        } else if (n == 112) {
            new AlertBuilder(this, 3).setTitleText(this.getString(R.string.delete)).setContentText(this.getString(R.string.confirma_borrado)).showCancelButton(true).setCancelButton(this.getString(R.string.no), AlertBuilder::dismiss).setConfirmButton(this.getString(R.string.yes), this::deleteSelected).show();
        } else if (n == 118) {
            this.showSortMenu();
        } else if (n == 113) {
            // Row 0 holds the ascending labels and row 1 the descending labels; the columns follow
            // sort modes 0 to 3, so the time mode reads newest or oldest first and the other modes
            // read alphabetically.
            final String[][] array = { new String[] { this.getString(R.string.a_to_z), this.getString(R.string.rec_to_old), this.getString(R.string.a_to_z), this.getString(R.string.a_to_z) }, new String[] { this.getString(R.string.z_to_a), this.getString(R.string.old_to_rec), this.getString(R.string.z_to_a), this.getString(R.string.z_to_a) } };
            SorterDialogs.showSortDialog(this, this.getString(R.string.h_sort_wpts), this.getResources().getStringArray(R.array.entries_list_wpt_sort3), array, this.sortMode, this.sortDescending, (n3, b) -> ActivityWaypoints2.this.applySort(n3, b));
        } else if (n == 117) {
            final String[] folderIds = WptFolders.getFolderIds();
            final String[] folderNames = WptFolders.getFolderNames();
            // The dialog opens on the current folder, or on the first entry if the folder's id is
            // not in the list.
            int n4 = 0;
            for (int i = 0; i < folderIds.length; ++i) {
                if (folderIds[i].equals(this.folderName)) {
                    n4 = i;
                    break;
                }
            }
            new ListDialogBuilder().showSingleChoice(this, (dialogInterface2, n5) -> ActivityWaypoints2.this.selectFolder(folderIds, dialogInterface2, n5), folderNames, this.getString(R.string.select_folder), n4);
        } else if (n == 115) {
            final String[] stringArray = this.getResources().getStringArray(R.array.entries_list_export);
            new ListDialogBuilder().showItems(this, (dialogInterface3, n5) -> ActivityWaypoints2.this.exportSelected(dialogInterface3, n5), stringArray, this.getString(R.string.export_wpts));
        } else if (n == 114) {
            final StringBuilder sb = new StringBuilder();
            // The last argument tells the dialog whether the "---" entry, meaning all folders, is
            // active.
            WptFilterDialogs.showFilterDialog(this, this.labelCache, sb, () -> ActivityWaypoints2.this.applyExtraFilter(sb), "---".equals(this.folderName));
        }
    }

    public final void loadSelected() {
        // On a worker thread, the task loads every track and caches the name of each one by its
        // database id. Then, on the UI thread, it reads the saved sort and applies it, and that
        // issues the first query.
        final LoadTask task = new LoadTask() {
            private void applyPreferences() {
                ActivityWaypoints2.this.dismissProgressDialog();
                if (ActivityWaypoints2.this.destroyed || ActivityWaypoints2.this.isFinishing()) {
                    return;
                }
                final SharedPreferences defaultPrefs = ProfileUtils.getDefaultPrefs();
                ActivityWaypoints2.this.sortMode = defaultPrefs.getInt("__wptsortmode", 1);
                // With no saved values the list sorts by time (mode 1); the descending default is
                // true only for that mode.
                ActivityWaypoints2.this.sortDescending = defaultPrefs.getBoolean("__wpssm_i", ActivityWaypoints2.this.sortMode == 1);
                ActivityWaypoints2.this.applySort(ActivityWaypoints2.this.sortMode, ActivityWaypoints2.this.sortDescending);
            }

            @Override
            public void run() {
                final ArrayList<Track> loadAllTracks = TrackDbOps.loadAllTracks(false, false);
                // A cancel during the track load skips filling the cache, since
                // cancelTaskAndFinish is already closing the screen.
                if (this.cancelled) {
                    return;
                }
                for (final Track track : loadAllTracks) {
                    ActivityWaypoints2.super.labelCache.put(track.dbId, track.getName());
                }
                ActivityWaypoints2.this.runOnUiThread(() -> this.applyPreferences());
            }
        };
        this.displayProgressDialog(this.getString(R.string.proceso_largo), dialogInterface -> ActivityWaypoints2.this.cancelTaskAndFinish(task, dialogInterface), false);
        this.aplicacion.getWorkerPool().submit(task);
    }

    public void swapCursor(final Loader loader, final Cursor cursor) {
        this.adapter.swapCursor(cursor);
    }

    @Override
    public void configureShowcase(final uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence showcaseView) {
        showcaseView.addSequenceItem(this.findViewById(R.id.menu_lista_wpts), this.getString(R.string.title_button_wpt), this.getString(R.string.h_selected_wpts), this.getString(R.string.next), this.getString(R.string.exit2));
    }

    public final void reloadList2() {
        // Builds the selection and its arguments from folder, search, extra filter, track and
        // distance box. For example, folder "F" with a search for "lake" gives "poifolder=? AND
        // (UPPER(poiname) like ? OR UPPER(poidescr) like ? )" with the arguments F, %LAKE%,
        // %LAKE%.
        final Bundle bundle = new Bundle();
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> list = new ArrayList<>();
        if (this.sortColumn != null) {
            // For example, mode 1 descending gives "poitime COLLATE NOCASE DESC".
            bundle.putString("orderby", this.sortColumn + " COLLATE NOCASE" + (this.sortAscending ? " ASC" : " DESC"));
        }
        // The folder id "---" stands for all folders, so no folder condition is added.
        if (!"---".equals(this.folderName)) {
            sb.append("poifolder");
            sb.append("=?");
            list.add(this.folderName);
        }
        if (this.filterClause != null && !this.filterClause.isEmpty()) {
            sb.append((sb.length() > 0) ? " AND " : "");
            sb.append(this.filterClause);
            list.addAll(this.filterArgs);
        }
        if (this.extraFilter2 != null && !this.extraFilter2.isEmpty()) {
            sb.append((sb.length() > 0) ? " AND " : "");
            sb.append(this.extraFilter2);
        }
        // The track id and the box limits go into the SQL as quoted literals, not as arguments, so
        // they do not change the placeholder count.
        if (this.trackId > -1L) {
            sb.append((sb.length() > 0) ? " AND " : "");
            sb.append("poitrack");
            sb.append("='");
            sb.append(this.trackId);
            sb.append("'");
        }
        // The box is latitude ± latRange by longitude ± lonRange, with each bound exclusive; a
        // maxDistance of Double.MAX_VALUE means no distance limit.
        if (this.maxDistance < Double.MAX_VALUE) {
            sb.append((sb.length() > 0) ? " AND " : "");
            sb.append("poilat");
            sb.append(">'");
            sb.append(this.latitude - this.latRange);
            sb.append("' ");
            sb.append(" AND ");
            sb.append("poilat");
            sb.append("<'");
            sb.append(this.latitude + this.latRange);
            sb.append("' ");
            sb.append(" AND ");
            sb.append("poilon");
            sb.append(">'");
            sb.append(this.longitude - this.lonRange);
            sb.append("' ");
            sb.append(" AND ");
            sb.append("poilon");
            sb.append("<'");
            sb.append(this.longitude + this.lonRange);
            sb.append("' ");
        }
        bundle.putString("selection", sb.toString());
        // When there are no arguments, "whereargs" is left out, so the loader passes null.
        if (!list.isEmpty()) {
            bundle.putStringArray("whereargs", list.toArray(new String[0]));
        }
        // Every reload restarts the same loader with the new selection bundle.
        this.getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    /**
     * An unknown mode keeps the previous column, but the mode is still saved. The preference keys
     * are the ones loadSelected reads on the next start.
     */
    public final void applySort(final int n, final boolean sortDescending) {
        switch (n) {
            default: {
                break;
            }
            case 0: {
                this.sortColumn = "poiname";
                break;
            }
            case 1: {
                this.sortColumn = "poitime";
                break;
            }
            case 2: {
                this.sortColumn = "poitipo";
                break;
            }
            case 3: {
                this.sortColumn = "poitrack";
                break;
            }
        }
        ProfileUtils.getDefaultPrefs().edit().putBoolean("__wpssm_i", sortDescending).putInt("__wptsortmode", n).apply();
        this.sortAscending = !sortDescending;
        this.sortDescending = sortDescending;
        this.sortMode = n;
        this.reloadList2();
    }

    /**
     * Holds one query's parameters; a trackId of -1 or lower selects the filtered query, and any
     * other value loads that track's points and ignores selection and order.
     */
    public static final class WaypointsLoader extends CursorLoader
    {
        public final MapsDbHelper database;
        public final String selection;
        public final String orderBy;
        public final String[] whereArgs;
        public final long trackId;

        public WaypointsLoader(final Context context, final MapsDbHelper database, final String selection, final String[] whereArgs, final String orderBy, final long trackId) {
            super(context);
            this.database = database;
            this.selection = selection;
            this.orderBy = orderBy;
            this.whereArgs = whereArgs;
            this.trackId = trackId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor trackPois = null;
            try {
                if (this.trackId > -1L) {
                    trackPois = this.database.getTrackPois(this.trackId);
                } else {
                    trackPois = this.database.queryPois(this.selection, this.whereArgs, this.orderBy);
                }
            } catch (SQLException ex) {}
            if (trackPois != null) {
                trackPois.getCount();
            }
            return trackPois;
        }
    }

    /**
     * Reads rows straight from the loader's cursor and builds a WaypointItem, label texts and icon
     * at bind time; each bound view keeps its item as a tag for clicks, checks and swipes.
     */
    public final class WaypointAdapter extends RecyclerView.Adapter
    {
        public final LayoutInflater inflater;
        public Cursor cursor;
        public final String distanceFormat;
        public final String altitudeFormat;
        public final String dateFormat;
        public final String trackFormat;

        public WaypointAdapter(final LayoutInflater inflater, final Cursor cursor) {
            this.dateFormat = ActivityWaypoints2.this.getString(R.string.date2) + " %s";
            this.trackFormat = ActivityWaypoints2.this.getString(R.string.track) + ": %s";
            this.distanceFormat = ActivityWaypoints2.this.getString(R.string.distancia_to) + " %s";
            // "%,.1f" groups thousands and keeps one decimal, so 1234.56 shows as 1,234.6 in an
            // English locale, followed by the unit name from settings.
            this.altitudeFormat = ActivityWaypoints2.this.getString(R.string.alt) + ": %,.1f " + ActivityWaypoints2.this.aplicacion.settings.altitudeUnit;
            this.cursor = cursor;
            this.inflater = inflater;
        }

        /**
         * The item comes from the tag set in bindItem; the delete runs on the worker pool, and the
         * requery is posted back to the UI thread.
         */
        private void deleteItem(final RecyclerView.ViewHolder viewHolder, final DialogInterface dialogInterface, final int n) {
            final WaypointItem object = (WaypointItem) viewHolder.itemView.getTag();
            if (object != null && object.waypoint != null) {
                Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                ActivityWaypoints2.this.aplicacion.getWorkerPool().submit(() -> WaypointAdapter.this.deleteTrack(object));
            }
        }

        @Override
        public int getItemCount() {
            // No cursor yet, or a failed query, shows as an empty grid.
            if (this.cursor != null) {
                return this.cursor.getCount();
            }
            return 0;
        }

        public Cursor getCursor() {
            return this.cursor;
        }

        /**
         * Updates both the item's flag and the shared map, so that the bulk actions see the change
         * even after the view is recycled.
         */
        public final void onItemChecked(final CompoundButton compoundButton, final boolean b) {
            final WaypointItem waypointItem = (WaypointItem) compoundButton.getTag();
            waypointItem.selected = b;
            if (b) {
                ActivityWaypoints2.this.selectedItems.put(waypointItem.waypoint.id, waypointItem);
            } else {
                ActivityWaypoints2.this.selectedItems.remove(waypointItem.waypoint.id);
            }
        }

        public final void onItemClicked(final WaypointViewHolder waypointViewHolder, final View view) {
            ActivityWaypoints2.this.showItemMenu(waypointViewHolder.itemView);
        }

        public final void reloadAfterDelete() {
            if (ActivityWaypoints2.this.destroyed || ActivityWaypoints2.this.isFinishing()) {
                return;
            }
            ActivityWaypoints2.this.reloadList2();
        }

        public final void deleteTrack(final WaypointItem waypointItem) {
            // Called on a worker thread; the reload must be posted to the UI thread.
            TrackRepository.deleteAsync(waypointItem.waypoint);
            ActivityWaypoints2.this.runOnUiThread(() -> reloadAfterDelete());
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
            this.bindItem((WaypointViewHolder) viewHolder, n);
        }

        public final void onDeleteCancelled(final RecyclerView.ViewHolder viewHolder, final DialogInterface dialogInterface, final int n) {
            // Redraws the swiped row so it slides back into place when the delete is refused.
            this.notifyItemChanged(viewHolder.getAdapterPosition());
        }

        public void bindItem(final WaypointViewHolder viewHolder, final int n) {
            // The cursor is shared with collectCursorIds, so each bind sets the position it needs
            // before reading the row.
            this.cursor.moveToPosition(n);
            final Waypoint cursorToPoint = ActivityWaypoints2.this.database.cursorToPoint(this.cursor);
            final WaypointItem item = ActivityWaypoints2.super.buildItem(cursorToPoint, ActivityWaypoints2.super.labelCache);
            viewHolder.itemView.setTag(item);
            viewHolder.nameView.setText((CharSequence)cursorToPoint.getName());
            viewHolder.typeView.setText((CharSequence)item.folderName);
            viewHolder.dateView.setText((CharSequence)String.format(this.dateFormat, new Object[] { item.dateText }));
            viewHolder.timeView.setText((CharSequence)String.format(this.trackFormat, new Object[] { item.name }));
            viewHolder.distanceView.setText((CharSequence)String.format(this.distanceFormat, new Object[] { item.distanceText }));
            viewHolder.altitudeView.setText((CharSequence)String.format(this.altitudeFormat, new Object[] { cursorToPoint.altitude * ActivityWaypoints2.this.aplicacion.settings.altitudeFactor }));
            if (ActivityWaypoints2.this.singleSelection) {
                viewHolder.checkBox.setVisibility(View.GONE);
            } else {
                // The old listener is removed before setChecked, so that a recycled view does not
                // report the new item's state as a check of the item it showed before.
                viewHolder.checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)null);
                viewHolder.checkBox.setChecked(item.selected);
                viewHolder.checkBox.setTag(item);
                viewHolder.checkBox.setOnCheckedChangeListener((button, checked) -> onItemChecked(button, checked));
            }
            // The icon is created on first bind only; a point whose bitmap is already set keeps
            // it.
            if (cursorToPoint.bitmap == null) {
                cursorToPoint.createIcon(true);
            }
            // A TrackRecord with a positive id gets a leading icon tinted with the settings color;
            // any other point has its leading drawable cleared, because the view may be recycled.
            if (cursorToPoint instanceof TrackRecord && ((TrackRecord)cursorToPoint).getId() > 0L) {
                viewHolder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(IconUtil.getTintedDrawable(R.drawable.botones_osm, ActivityWaypoints2.this.aplicacion.settings.iconColor), null, null, null);
            } else {
                viewHolder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
            viewHolder.iconView.setImageBitmap(cursorToPoint.bitmap);
            viewHolder.itemView.setOnClickListener(view -> onItemClicked(viewHolder, view));
        }

        @Override
        public WaypointViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final WaypointViewHolder viewHolder = new WaypointViewHolder(this.inflater.inflate(R.layout.waypoints2_list_item, viewGroup, false));
            final View itemView = viewHolder.itemView;
            (viewHolder.nameView = (TextView)itemView.findViewById(R.id.NombreTrack)).setTypeface(DashboardManager.mTypeface);
            viewHolder.typeView = (TextView)itemView.findViewById(R.id.TipoTrack);
            viewHolder.dateView = (TextView)itemView.findViewById(R.id.FechaTrack);
            viewHolder.distanceView = (TextView)itemView.findViewById(R.id.DistTrack);
            viewHolder.timeView = (TextView)itemView.findViewById(R.id.TimeTrack);
            viewHolder.altitudeView = (TextView)itemView.findViewById(R.id.AltTrack);
            viewHolder.checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
            viewHolder.iconView = (ImageView)itemView.findViewById(R.id.IV_1);
            return viewHolder;
        }

        public void confirmDelete(final RecyclerView.ViewHolder viewHolder, final int n) {
            // The dialog cannot be dismissed without a choice, so every swipe ends in either a
            // delete or a restore of the row.
            new DialogWrapper.DialogBuilder(viewHolder.itemView.getContext()).setMessage(R.string.delete_wps).setPositiveButton(R.string.yes, (dialogInterface, n2) -> deleteItem(viewHolder, dialogInterface, n2)).setTheme(3).setNegativeButton(R.string.no, (dialogInterface2, n3) -> onDeleteCancelled(viewHolder, dialogInterface2, n3)).setCancelable(false).create().show();
        }

        public void swapCursor(final Cursor cursor) {
            // Replaces the cursor and redraws every row, since the new result can differ in both
            // size and order.
            this.cursor = cursor;
            this.notifyDataSetChanged();
        }

        /**
         * Holds the views of one grid cell; onCreateViewHolder sets its fields after construction.
         */
        public class WaypointViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameView;
            public ImageView iconView;
            public TextView typeView;
            public TextView dateView;
            public TextView distanceView;
            public TextView timeView;
            public TextView altitudeView;
            public CheckBox checkBox;

            public WaypointViewHolder(final View view) {
                super(view);
            }
        }
    }
}
