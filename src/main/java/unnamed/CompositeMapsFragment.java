/*
 * Lists the composite maps held in Aplicacion.instance.logger.multiMaps, passing "prf_nm_multi" to
 * MapSelectorFragment. A plain click does nothing. Selecting an item shows a two-option list:
 * index 0 shares the map in the background through MapDbTools, and index 1 hands the map and its
 * position to showDeleteDialog.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

/**
 * The composite maps (layers of other maps shown together): a map is shared or, after the user
 * confirms, deleted.
 */
public class CompositeMapsFragment extends MapSelectorFragment {

    public CompositeMapsFragment() {
        super("prf_nm_multi");
    }

    @Override
    public MapSourceList getRepository() {
        return Aplicacion.instance.logger.multiMaps;
    }

    @Override
    public void onMapItemClicked(RecyclerView.ViewHolder holder, MapTreeNode node, int position) {
    }

    @Override
    public void onMapItemSelected(MapSource map, int position) {
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        // If the fragment is no longer attached to an activity, no dialog is shown.
        if (activity == null) return;
        final String[] options = {getString(R.string.share_track), getString(R.string.delete)};
        new ListDialogBuilder().showItems(activity, (dialog, which) -> {
            if (which == 0) MapDbTools.shareMapInBackground(map);
            else if (which == 1) showDeleteDialog(map, position);
        }, options, getString(R.string.options));
    }
}
