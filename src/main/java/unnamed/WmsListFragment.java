/*
 * Lists WMS map sources from the app's wmsMaps list, with prf_nm_wms passed as the key to
 * MapSelectorFragment. Selecting a WMS source opens an options list (id 23332), and each choice
 * routes through onOptionSelected. Choice 0 shares the map, 1 opens a delete confirmation (id
 * 23333), and 2 or 3 start ActivityWmsCreation2 for the map's timestamp through resultLauncher.
 * Clearing all maps also empties the wms__onlinedeleted preference first.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWmsCreation2;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public class WmsListFragment extends MapSelectorFragment {

    public WmsListFragment() {
        super("prf_nm_wms");
    }

    @Override
    public void clearAllMapsAsync() {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        prefs.edit().putString("wms__onlinedeleted", "").apply();
        super.clearAllMapsAsync();
    }

    @Override
    public void onMapItemClicked(RecyclerView.ViewHolder holder, MapTreeNode node, int position) {

    }

    @Override
    public MapSourceList getRepository() {
        return Aplicacion.instance.logger.wmsMaps;
    }

    @Override
    public void onMapItemSelected(MapSource mapSource, int position)
    {
        // Other map types open no dialog.
        if (mapSource.getMapType().equals(MapSource.MapType.WMS))
        {
            showOptionsDialog(23332, mapSource);
        }
    }

    public final void onDeleteConfirmed(MapSource tmpWms, AlertBuilder dialog) {
        // The dialog closes before the null check, so a null map closes it without deleting
        // anything.
        dialog.dismiss();
        if (tmpWms != null)
            deleteMapAsync(tmpWms);
    }

    public final void onOptionSelected(MapSource tmpWms, MiSherlockFragmentActivity activity, boolean modoReadOnly, DialogInterface dialog, int which) {
        if (tmpWms == null)
            return;
        // which is a position in the shown list. When sending is enabled the list is share, base0,
        // base2, so 2 is base2 and 3 never occurs. Otherwise it is share, base0, base1, base2, so
        // 2 is base1 and 3 is base2.
        if (which==0)
            MapDbTools.shareMapInBackground(tmpWms);
        else if (which == 1) {
            showOptionsDialog(23333, tmpWms);
        } else if (which == 2 || which == 3) {
            Intent i = new Intent(activity, ActivityWmsCreation2.class);
            i.putExtra("idWms", tmpWms.getTimestamp());
            // Only position 2 with the flag false passes true, which means base1 in the four-item
            // list; base2 always passes false.
            i.putExtra("modo", which == 2 && !modoReadOnly);
            WmsListFragment.this.resultLauncher.launch(i);
        }
    }

    public final void showOptionsDialog(int id, MapSource map) {

        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) WmsListFragment.this.getActivity();
        // A fragment with no activity shows nothing.
        if (activity==null) return;

        // Ids other than 23333 and 23332 do nothing.
        if (id==23333)
        {
            new AlertBuilder(activity, 3)
                    .setTitle(getString(R.string.delete))
                        .setMessage(getString(R.string.confirma_borrado))
                        .setCancelableOption(true)
                        .setNegativeButton(getString(R.string.no), AlertBuilder::dismiss)
                        .setPositiveButton(getString(R.string.yes), dialog1 -> WmsListFragment.this.onDeleteConfirmed(map, dialog1))
                        .show();
            return;
        }
        if (id==23332) {
            boolean enableSend = false;
            // enableSend is true only for a MapInfoDialog whose isEnabled returns true; it removes
            // base1 from the list.
            if (map instanceof MapInfoDialog) {
                MapInfoDialog wi = (MapInfoDialog) map;
                if (wi.isEnabled()) {
                    enableSend = true;
                }
            }

// Prepare base options
            String[] baseOptions = getResources().getStringArray(R.array.entries_wms_select2);

// Share option goes first
            String[] nhperm = enableSend? new String[]{
                    getString(R.string.share_track),
                    baseOptions[0],
                    baseOptions[2]
            }:new String[]{
                    getString(R.string.share_track),
                    baseOptions[0],
                    baseOptions[1],
                    baseOptions[2]
            };
            // enableSend is reassigned above, so a lambda can capture only this effectively final
            // copy.
            boolean finalEnableSend = enableSend;

// Show dialog
            new ListDialogBuilder().showItems(activity,
                    (dialog, which) -> WmsListFragment.this.onOptionSelected(map, activity, finalEnableSend, dialog, which),
                    nhperm, getString(R.string.options));
            return;
        }
    }
}
