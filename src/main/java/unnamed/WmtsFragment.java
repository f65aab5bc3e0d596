/*
 * Lists WMTS map sources from the application's repository and drives their option dialogs.
 * Selecting a WMTS item opens the options list. Option 0 asks to confirm deletion, 1 and 2 open
 * the WMTS creation screen for the source, and 3 shares it in the background.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWmtsCreation2;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public class WmtsFragment extends MapSelectorFragment {

    public WmtsFragment() {
        super("pf_nm_wmts");
    }

    @Override
    public MapSourceList getRepository() {
        return Aplicacion.instance.logger.wmtsMaps;
    }

    @Override
    public void onMapItemSelected(MapSource ms, int id) {
        // Sources of other map types are ignored.
        if (ms.getMapType().equals(MapSource.MapType.WMTS)) {
            showOptionsDialog(23532, ms);
        }
    }

    @Override
    public void onMapItemClicked(RecyclerView.ViewHolder holder, MapTreeNode item, int position) {
    }

    private void onDeleteConfirmed(MapSource ms, AlertBuilder ad) {
        // The dialog is dismissed first, so it closes even when ms is null and nothing is deleted.
        ad.dismiss();
        if (ms != null) {
            deleteMapAsync(ms);
        }
    }

    public final void onOptionSelected(MapSource ms, final MiSherlockFragmentActivity ac, DialogInterface dialog, int idx) {
        // A null source ignores every option.
        if (ms == null) return;
        if (idx == 0) {
            showOptionsDialog(23333, ms);
        } else if (idx == 1 || idx == 2) {
            Intent intent = new Intent(ac, ActivityWmtsCreation2.class);
            // The source's timestamp identifies it to the creation screen, and "modo" is true for
            // option 1 and false for option 2.
            intent.putExtra("idWms", ms.getTimestamp());
            intent.putExtra("modo", idx == 1);
            resultLauncher.launch(intent);
        } else if (idx == 3) {
            MapDbTools.shareMapInBackground(ms);
        }
    }

    // 23333: delete confirmation, 23532: options list
    private void showOptionsDialog(int action, final MapSource ms) {
        final var self = this;
        MiSherlockFragmentActivity ac = (MiSherlockFragmentActivity) getActivity();
        // Without an attached activity no dialog is shown.
        if (ac == null) return;
        if (action == 23333) {
            final AlertBuilder ad = new AlertBuilder(ac, 3);
            ad.setTitle(getString(R.string.delete)).setMessage(getString(R.string.confirma_borrado)).setCancelable(true);
            ad.setNegativeButton(getString(R.string.no), ad1 -> ad1.dismiss());
            ad.setPositiveButton(getString(R.string.yes), ad1 -> {
                self.onDeleteConfirmed(ms, ad1);
            }).show();
        } else if (action == 23532) {
            new ListDialogBuilder().show(ac, (dialog, idx) -> {
                self.onOptionSelected(ms, ac, dialog, idx);
            }, R.array.entries_wmts_select2, getString(R.string.options));
        }
    }

}
