/*
 * Lists the map sources from the logger's onlineMaps repository. Selecting one opens an options
 * dialog: the first choice removes the map from the list and records its timestamp in the
 * comma-separated "__onlinedeleted" preference, and the second opens a zoom dialog.
 * clearAllMapsAsync empties that preference, then reloads the online map directory on the worker
 * pool behind a progress dialog. When the reload is done, it refreshes the list on the UI thread.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public class OnlineMapDeleteFragment extends MapSelectorFragment {

    public OnlineMapDeleteFragment() {
        super("prf_nm_on");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        adapter.setSelectable(false);
        return ret;
    }

    /**
     * clears the list of deleted maps and rebuilds the map database in the background
     */
    @Override
    public void clearAllMapsAsync() {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        // The preference is cleared before the activity check, so it is emptied even when the
        // fragment is detached and no rebuild runs.
        prefs.edit().putString("__onlinedeleted", "").apply();
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null)
            return;
        activity.displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        // The rebuild runs off the UI thread; the captured activity lets rebuildMapDb post back to
        // it.
        Aplicacion.instance.getWorkerPool().submit(() -> rebuildMapDb(activity));
    }

    @Override
    public MapSourceList getRepository() {
        return Aplicacion.instance.logger.onlineMaps;
    }

    @Override
    public void onMapItemClicked(RecyclerView.ViewHolder holder, MapTreeNode item, int position) {
    }

    @Override
    public void onMapItemSelected(MapSource mapItem, int position) {
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null)
            return;
        new ListDialogBuilder()
                .show(activity, (dialog, which) -> onOptionChosen(position, mapItem, dialog, which), R.array.entries_onl_select, getString(R.string.options));
    }

    public final void markItemDeleted(MapSource mapItem) {
        // Only OnlineMapSource entries are recorded; any other item is ignored and no toast is
        // shown.
        if (!(mapItem instanceof OnlineMapSource))
            return;
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        // For example, a stored "100,200" and timestamp 300 give "100,200,300"; a null or empty
        // value gives just "300".
        String strModified = prefs.getString("__onlinedeleted", null);
        StringBuilder builder = new StringBuilder();
        if (strModified != null && !strModified.isEmpty()) {
            builder.append(strModified).append(",");
        }
        builder.append(mapItem.getTimestamp());
        prefs.edit().putString("__onlinedeleted", builder.toString()).apply();
        // This calls the parent's clearAllMapsAsync, not this class's override, which would blank
        // the list just written.
        super.clearAllMapsAsync();
        showToast(R.string.no_mapa_desactivo, 3);
    }

    public final void refreshIfAttached() {
        // The refresh comes from a worker-thread rebuild, so the fragment may have been detached
        // or the activity may be finishing by then.
        if (getActivity() != null && !getActivity().isFinishing())
            refreshList();
    }

    public final void rebuildMapDb(MiSherlockFragmentActivity activity) {
        Aplicacion.instance.logger.onlineMaps.load(Aplicacion.instance.getStorageDir() + AppConstants.ONLINE_DIR, true);
        Aplicacion.instance.logger.refresh();
        activity.runOnUiThread(this::refreshIfAttached);
        // The dialog is dismissed after the refresh is posted, not after it has run.
        activity.dismissProgressDialog();
    }

    public final void onOptionChosen(int position, MapSource mapItem, DialogInterface dialog, int which) {
        // Which indexes R.array.entries_onl_select: 0 removes and records the map, 1 opens the
        // zoom dialog, and any other value does nothing.
        switch (which) {
            case 0:
                adapter.removeItemAt(position);
                markItemDeleted(mapItem);
                break;
            case 1:
                showZoomDialog(mapItem);
        }
    }
}
