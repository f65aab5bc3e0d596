/*
 * Shows the children of a map repository's root node as a RecyclerView list. Subclasses supply the
 * repository and decide what happens when an item is selected or clicked. The list refreshes on
 * resume, on bus events, on activity results and after deletes. Deletes and clears run on the
 * application's worker pool behind a progress dialog and post the refresh back to the UI thread.
 * Choosing a map returns it to the calling activity and finishes that activity.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public abstract class MapSelectorFragment extends Fragment {

    /**
     * Kept in a field so the very listener added in onResume is the one removed in onDestroy.
     */
    public final MapListsChangedListener eventListener;
    public final String prefKey;
    /**
     * Registered during construction, which the AndroidX result API requires; any returned result
     * only refreshes the list.
     */
    public final androidx.activity.result.ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new IntentResultContract(), result -> onActivityResultReceived(result));
    public OverlayTreeAdapter adapter;
    public String savedValue;

    public MapSelectorFragment(final String prefKey) {
        super();
        eventListener = event -> onMapEvent(event);
        this.prefKey = prefKey;
        // Read from the current profile's preferences under prefKey; null when nothing is stored.
        savedValue = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString(prefKey, null);
    }

    public abstract void onMapItemSelected(final MapSource mapSource, final int position);
    public abstract void onMapItemClicked(RecyclerView.ViewHolder viewHolder, MapTreeNode discardNode, int position);
    public abstract MapSourceList getRepository();



    /**
     * Saves the map's centre and its sortOrder under the map's path. Any exception is swallowed,
     * and the finally block always releases the database.
     */
    public static void updateZoom(final MapSource mapSource) {
        final MapDatabase mapDatabase = MapDatabase.getInstance();
        try {
            mapDatabase.getWritableDb();
            final double[] center = mapSource.getCenter();
            mapDatabase.saveShift(mapSource.getPath(), center[0], center[1], mapSource.sortOrder);
        }catch(Exception ex){}
        finally {
            mapDatabase.release();
        }
    }
    /**
     * Deliberately empty: the bind callback in onCreateView does nothing extra.
     */
    public static void onItemBind(final RecyclerView.ViewHolder holder, final MapTreeNode discardNode, int position) {}

    /**
     * Returns silently when the fragment is detached; otherwise deleteMap runs on the worker pool
     * and is the one that dismisses the progress dialog.
     */
    public void deleteMapAsync(final MapSource mapSource) {
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
        if(activity==null)return;
        activity.displayProgressDialog(getString(R.string.generando_mapdb),null, false);
        Aplicacion.instance.getWorkerPool().submit(() -> {
            deleteMap(mapSource, activity);
        });
    }
    public void clearAllMapsAsync(){
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
        if(activity==null)return;
        activity.displayProgressDialog(getString(R.string.generando_mapdb),null, false);
        Aplicacion.instance.getWorkerPool().submit(() -> {
            clearAllMaps(activity);
        });
    }
    public void refreshList() {
        if(adapter!=null) {
            final MapTreeNode node = getRepository().getRootNode();
            if (node != null) {
                adapter.setItems(node.getChildren());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on a worker thread. On success the map leaves the repository, the logger refreshes and
     * the list redraw is posted to the UI thread. On failure only a level-3 message is shown. The
     * dialog is dismissed in both cases.
     */
    public final void deleteMap(final MapSource mapSource, final MiSherlockFragmentActivity activity){
        if(mapSource.deleteMap()){
            getRepository().removeMap(mapSource);
            Aplicacion.instance.logger.refresh();
            if(!activity.isFinishing())
                activity.runOnUiThread(this::refreshList);
            showToast(R.string.mapa_del, 1);
        } else
            showToast(R.string.mapa_del_ko, 3);
        activity.dismissProgressDialog();
    }
    public final void refreshListIfAttached(){
        final Activity activity = getActivity();
        if(activity!=null && !activity.isFinishing())
            refreshList();
    }
    /**
     * Posts refreshListIfAttached instead of refreshList, because the activity may be finishing by
     * the time the posted task runs.
     */
    public final void clearAllMaps(final MiSherlockFragmentActivity activity){
        getRepository().clearAll();
        Aplicacion.instance.logger.refresh();
        activity.runOnUiThread(this::refreshListIfAttached);
        activity.dismissProgressDialog();
    }

    public final void onActivityResultReceived(ActivityResult result) {
        final Activity activity = getActivity();
        if(activity!=null && !activity.isFinishing()) {
            refreshList();
        }
    }
    /**
     * Any event of this type triggers a full list refresh while the activity is alive.
     */
    public final void onMapEvent(VisitableEvent visitableEvent) {
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
        if(activity==null)return;
        if(!activity.isFinishing()) {
            refreshList();
        }
    }
    public final void selectMap(final MapTreeNode node) {
        returnSelectedMap((MapSource)node.getData());
    }
    /**
     * A selected node goes to onMapItemSelected with its MapSource; any other node counts as a
     * click.
     */
    public final void onItemAction(final RecyclerView.ViewHolder holder, final MapTreeNode node, int position){
        if(node.isSelected())
            onMapItemSelected(((MapSource)node.getData()), position);
        else
            onMapItemClicked(holder,node,position);
    }
    public final void removeMapAt(final MapSource mapSource, int position, AlertBuilder builder) {
        builder.dismiss();
        if(mapSource!=null) {
            // The row is removed from the adapter at once, before the background delete finishes.
            adapter.removeItemAt(position);
            deleteMapAsync(mapSource);
        }
    }


    /**
     * Reads the stored value at the spinner's position and parses it as an int. If parsing fails,
     * sortOrder stays unchanged and nothing is saved.
     */
    public final void applyZoom(final Spinner sp, final MapSource mapSource, final DialogInterface dialog, int which){
        final String[] values = getResources().getStringArray(R.array.entries_list_app_prezoom_val);
        try {
            int val = Integer.parseInt(values[sp.getSelectedItemPosition()]);
            mapSource.setSortOrder(val);
            Aplicacion.instance.getWorkerPool().execute(()->updateZoom(mapSource));
        }catch(Exception ex){}
    }

    public void returnSelectedMap(MapSource mapSource){
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
        if(activity==null)return;
        final Intent returnIntent = new Intent();
        // The extra is the map code and path joined with no separator; the result code is 99.
        returnIntent.putExtra("mapaName",mapSource.getCode()+mapSource.getPath());
        activity.setResult(99, returnIntent);
        activity.finish();
    }
    public void showDeleteDialog(final MapSource mapSource, final int position){
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity)getActivity();
        if(activity==null)return;
        new AlertBuilder(activity, 3)
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.confirma_borrado))
                .showCancelButton(true)
                .setCancelButton(getString(R.string.no), AlertBuilder::dismiss)
                .setConfirmButton(getString(R.string.yes), b->removeMapAt(mapSource,position, b))
                .show();
    }
    public void showToast(final int resourceId, final int errorLevel){
        Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(resourceId), 1, errorLevel);
    }
    public void showZoomDialog(MapSource mapSource){
        final View view = View.inflate(getActivity(), R.layout.dialog_set_zoom, null);
        final Spinner sp = view.findViewById(R.id.sp);
        // The spinner runs in reverse of sortOrder: sortOrder 2 selects position 4, and 6 selects
        // position 0.
        sp.setSelection(6-mapSource.sortOrder);
        new DialogFactory.Builder(getActivity())
                .setCustomView(view)
                .setConfirmButtonRes(R.string.aceptar, (b,i)->applyZoom(sp, mapSource, b,i))
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.mapselector2, null);
        final RecyclerView recyclerView = view.findViewById(R.id.list);

        // The adapter gets three callbacks: one for map selection, the no-op bind and the
        // selected-or-clicked action.
        adapter = new OverlayTreeAdapter(getContext(), node -> selectMap(node),
                (holder, node, position) -> onItemBind(holder, node, position),
                (holder, node, position) -> onItemAction(holder, node, position));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        final MapTreeNode node = getRepository().getRootNode();
        // A null root leaves the adapter empty.
        if(node!=null)
            adapter.setItems(node.getChildren());
        return view;
    }
    @Override
    public void onDestroy() {
        Aplicacion.instance.eventBus.removeListener(VisitableEvent.TYPE, eventListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The listener is added here, and the refresh is posted to the main thread so it runs
        // after resume completes.
        Aplicacion.instance.eventBus.addListener(VisitableEvent.TYPE, eventListener);
        super.onResume();
        Aplicacion.instance.postToMainThread(()->refreshList());
    }

}
