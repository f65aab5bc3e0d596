/*
 * Settings screen for the offline map list, built on MapSelectorFragment. Picking a map opens an
 * options list for delete, zoom levels or large-map upload. Clicking a folder asks to enable or
 * disable it; the change runs on the worker pool behind a progress dialog and then updates the
 * node and adapter on the UI thread. clearAllMapsAsync rebuilds the offline map database in a
 * cancellable task, relays progress events into the activity's progress dialog, and then shows any
 * problems on the main thread. All of these act on the offline map list held by
 * Aplicacion.instance.logger.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

public class MapDbSettingsFragment extends MapSelectorFragment {

    public MapDbSettingsFragment() {
        super("prf_nm_off");
    }

    /**
     * Static relay that lets the anonymous task's onResult reach reportMapDbResult on the fragment
     * it captured.
     */
    public static void deliverResult(MapDbSettingsFragment fragment, MapDbResult.Errors report) {
        fragment.reportMapDbResult(report);
    }

    /**
     * The listener captures mapSource and position, so onItemOptionSelected knows which map the
     * chosen index applies to; nothing is shown if the fragment is detached.
     */
    @Override
    public void onMapItemSelected(final MapSource mapSource, final int position) {
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        ListDialogBuilder creator = new ListDialogBuilder();
        final DialogInterface.OnClickListener clickListener = (dialog, which) -> onItemOptionSelected(mapSource, position, dialog, which);

        creator.show(activity, clickListener, R.array.entries_onl_select, getString(R.string.options));
    }

    @Override
    public void onMapItemClicked(RecyclerView.ViewHolder viewHolder, final MapTreeNode node2, final int position) {
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(getContext());

        // On this screen the expanded flag marks a disabled folder: true offers enabling,
        // onFolderEnabled clears it and onFolderDisabled sets it.
        boolean enable = node2.isExpanded();

        int resId = enable ? R.string.enable_folder : R.string.disable_folder;
        builder.setMessage(resId).setTheme(3)
                .setPositiveButton(R.string.yes, (dialog, which) -> toggleFolder(node2, viewHolder, position, activity, dialog, which))
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When settings lock map folders, the adapter gets setEnabled(false) after the superclass
        // has built the view.
        if (Aplicacion.instance.settings.mapFoldersLocked) {
            adapter.setEnabled(false);
        }

        return view;
    }

    @Override
    public MapSourceList getRepository() {
        // The same list that clearAllMapsAsync reloads and that the folder actions change.
        return Aplicacion.instance.logger.getOfflineMaps();
    }

    @Override
    public void clearAllMapsAsync() {
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Progress events of KeyedEvent.TYPE reach updateProgress only while the task sits between
        // subscribe and unsubscribe.
        KeyedEventListener progressCallback = this::updateProgress;
        CancellableTask cancellableTask = new CancellableTask() {

            @Override
            public int onRun(boolean canceled) {
                Aplicacion.instance.eventBus.subscribe(KeyedEvent.TYPE, progressCallback);

                // errorDetected is cleared only after both load and save succeed, so any exception
                // skips the result step below.
                boolean errorDetected = true;
                MapDbResult.Errors report = new MapDbResult.Errors();

                try {
                    Aplicacion.instance.logger.getOfflineMaps().load(true, true, report);
                    Aplicacion.instance.logger.save();
                    errorDetected = false;
                }
                catch (Exception e) {
                    showToast(R.string.err_mapdbinit, 3);
                }

                // Reached on both the success and the failure path, because the catch above
                // swallows the exception.
                Aplicacion.instance.eventBus.unsubscribe(KeyedEvent.TYPE, progressCallback);

                // Fetched again because the fragment may have detached during the load; if so, the
                // task ends without dismissing the dialog or reporting.
                MiSherlockFragmentActivity currentActivity = (MiSherlockFragmentActivity) MapDbSettingsFragment.this.getActivity();
                if (currentActivity == null) {
                    return 0;
                }
                currentActivity.dismissProgressDialog();

                if (errorDetected) {
                    return 0;
                }

                // An empty list after a successful rebuild still goes on to onResult, after the
                // toast.
                if (Aplicacion.instance.logger.getOfflineMaps().getMaps().isEmpty()) {
                    showToast(R.string.no_mapas_db, 3);
                }

                // Reporting opens dialogs and refreshes the list, so it is posted to the main
                // thread.
                Aplicacion.instance.runOnMainThread(() -> onResult(report));
                return 0;
            }

            // A cancel that lands before this posted call runs suppresses the report, even when
            // the load itself finished.
            public final void onResult(MapDbResult.Errors report) {
                // cancel() sets the state to 0.
                if (state != 0) {
                    deliverResult(MapDbSettingsFragment.this, report);
                }
            }

        };

        // The dialog's cancel action runs cancelMapDb; showing the dialog before submitting the
        // task gives updateProgress a dialog to write into.
        activity.displayProgressDialog(getString(R.string.generando_mapdb), dialog -> cancelMapDb(cancellableTask, dialog), false);

        // Read again after the dialog is shown; if the fragment has detached, the task is never
        // submitted.
        activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog instanceof AlertBuilder) {
            ((AlertBuilder)progressDialog).setMax(1);
        }

        Aplicacion.instance.getWorkerPool().submit(cancellableTask);
    }

    /**
     * Nothing happens while the activity is finishing. Otherwise the list is refreshed, and
     * messages take precedence: they are joined after the problems_maps header, each followed by a
     * blank line, so "A" and "B" give header + "A\n\nB\n\n". Datum problems are shown only when
     * there are no messages.
     */
    public final void reportMapDbResult(MapDbResult.Errors report) {

        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (!activity.isFinishing()) {
            refreshList();
            if (!report.messages.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                errorBuilder.append(getString(R.string.problems_maps));
                for (String problem : report.messages) {
                    errorBuilder.append(problem);
                    errorBuilder.append("\n\n");
                }
                MessageDialogFragment.newInstanceWithType(null, errorBuilder.toString(), false, 1).showDialog(activity.getSupportFragmentManager(), "creator", true);
            }
            else if (!report.datums.isEmpty()) {
                showProblemsDialog(report);
            }
        }
    }

    public final void showProblemsDialog(MapDbResult.Errors report) {
        // Passing clearAllMapsAsync lets that dialog start another full rebuild.
        MapDbReportDialogs.show(getActivity(), report, this::clearAllMapsAsync);
    }

    /**
     * The dialog gets no cancel action, so the runnable must dismiss it itself, as the folder
     * tasks do through onFolderEnabled and onFolderDisabled; when detached, the runnable never
     * runs.
     */
    public final void runWithProgress(Runnable runnable) {
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();

        if (activity == null) {
            return;
        }

        activity.displayProgressDialog(getString(R.string.generando_mapdb), null, false);

        Aplicacion.instance.getWorkerPool().submit(runnable);
    }

    public final void updateProgress(KeyedEvent keyedEvent) {
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The event value becomes the dialog message only when the progress dialog is an
        // AlertBuilder.
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog instanceof AlertBuilder) {
            ((AlertBuilder)progressDialog).setMessage(keyedEvent.value);
        }
    }

    /**
     * After cancel(), the task's onResult skips delivering the report.
     */
    public final void cancelMapDb(CancellableTask cancellableTask, DialogInterface dialogInterface) {
        cancellableTask.cancel();
        showToast(R.string.mapdbinit, 2);
    }

    public final void onItemOptionSelected(MapSource mapSource, int position, DialogInterface dialog, int which) {
        // which indexes R.array.entries_onl_select: 0 delete, 1 zoom levels, 2 large-map upload;
        // any other index is ignored.
        switch (which) {
            case 0 -> showDeleteDialog(mapSource, position);
            case 1 -> showZoomDialog(mapSource);
            case 2 -> confirmLargeMap(mapSource.getPath());
        }
    }

    /**
     * UI-thread end of enableFolderAsync; when the activity is finishing, even the progress dialog
     * is left alone.
     */
    public final void onFolderEnabled(MiSherlockFragmentActivity activity, final MapTreeNode node) {
        if (activity.isFinishing()) {
            return;
        }
        node.setExpanded(false);
        activity.dismissProgressDialog();
        showToast(R.string.folder_en, 4);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker pool and persists the change with logger.save() before posting back to
     * the UI thread.
     */
    public final void enableFolderAsync(final MapTreeNode node, final MiSherlockFragmentActivity activity) {
        // True when the folder description starts with the path of the app's internal files
        // directory.
        boolean isAbsolute = node.getDescription().startsWith(activity.getFilesDir().getAbsolutePath());
        Aplicacion.instance.logger.getOfflineMaps().setFolderEnabled(node, true, isAbsolute);
        Aplicacion.instance.logger.save();
        activity.runOnUiThread(() -> onFolderEnabled(activity, node));
    }

    /**
     * UI-thread end of disableFolderAsync; it marks the node visible and expanded before
     * dismissing the dialog.
     */
    public final void onFolderDisabled(final MiSherlockFragmentActivity activity, final MapTreeNode node) {
        if (activity.isFinishing()) {
            return;
        }
        node.setVisible(true);
        node.setExpanded(true);
        activity.dismissProgressDialog();
        showToast(R.string.folder_dis, 4);
        adapter.notifyDataSetChanged();
    }

    public final void disableFolderAsync(final MapTreeNode node, final MiSherlockFragmentActivity activity) {
        Aplicacion.instance.logger.getOfflineMaps().setFolderDisabled(node, true);
        activity.runOnUiThread(() -> onFolderDisabled(activity, node));
    }

    /**
     * A disabled folder whose parent is also disabled cannot be enabled and only gets a toast; in
     * every other case the row is refreshed and the enable or disable work runs behind a progress
     * dialog.
     */
    public final void toggleFolder(final MapTreeNode node2, RecyclerView.ViewHolder viewHolder, final int position, final MiSherlockFragmentActivity activity, DialogInterface dialog, int which) {
        if (node2.isExpanded()) {
            if (node2.getParent().isExpanded()) {
                showToast(R.string.no_activo, 4);
            }
            else {
                adapter.notifyItemChanged(position);
                runWithProgress(() -> enableFolderAsync(node2, activity));
            }
        }
        else {
            adapter.notifyItemChanged(position);
            runWithProgress(() -> disableFolderAsync(node2, activity));
        }
    }

    public final void confirmLargeMap(final String filePath) {
        File baseFile = new File(filePath);

        if (baseFile.exists()) {
            final int MAX_SIZE_MB = 100;
            final int MEGABYTE_SIZE = 1048576;

            // The limit is 100 × 1048576 = 104857600 bytes, so a 150 MB file posts err_size_map
            // and gets no dialog; a missing file skips the check and still gets the warning.
            if (baseFile.length() > MAX_SIZE_MB * MEGABYTE_SIZE) {
                String errorMessage = getString(R.string.err_size_map, MAX_SIZE_MB);
                Aplicacion.instance.postErrorMessage(errorMessage, 0, 3);
                return;
            }
        }

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(getContext());
        builder.setMessage(R.string.very_large_proc)
                .setTitle(R.string.warning)
                .setTheme(3)
                .setPositiveButton(R.string.ok, (dialog, which) -> startWearMapDownload(filePath, dialog, which))
                .create()
                .show();
    }

    /**
     * The local file path goes in the "url" extra and "tipo" selects WEAR_UP_MAP; dialogInterface
     * and which are not used.
     */
    public static void startWearMapDownload(String path, DialogInterface dialogInterface, int which) {
        Intent intent = new Intent();
        intent.putExtra("url", path);
        intent.putExtra("tipo", DownloadWorker.DownloadType.WEAR_UP_MAP.code);
        DownloadWorker.startFromIntent(intent);
    }

}
