/*
 * Storage settings screen that wires the folder preferences, moves existing data when a folder
 * changes, imports picked files into a chosen data folder and reloads the map list before leaving
 * once a calibration folder changed. When a folder preference reports a new path with data to
 * move, the user is offered a migration: getTask picks a CopyTask whose file filter depends on
 * which configured folder is the destination, and doMigration runs it on the app worker pool. The
 * worker and the copy task report back only through MigrationHandler messages on the main looper,
 * using the shared size, llevamos and cancelled fields for progress and cancellation. The handler
 * is created in onViewCreated, so a migration can only start after the view exists. Imports go
 * through the system document picker and hand each returned URI to DownloadWorker.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivitySDMigrator;
import com.obdera.oruxmaps.actividades.ActivitySDMigratorInvert11;
import com.obdera.oruxmaps.actividades.ActivitySDMigratorSD;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DropdownController;
import unnamed.RouteSupport;
import unnamed.ProfileUtils;
import unnamed.ProgressDialog;
import unnamed.SafFileHelper;
import unnamed.SettingsLoader;
import unnamed.StoragePermissions;
import unnamed.TrackRepository;

/**
 * Implements the back-press interceptor so leaving the screen can be held back until the map list
 * has been reloaded.
 */
public class FragmentPreferencesStorage extends FragmentPreferencesFilePickerAbstract implements ActivityPreferencesXML2.BackPressInterceptor {


    /**
     * Request code for the document picker started in openSelectFiles; onActivityResult uses it to
     * route the picked items to copiaFiles.
     */
    private static final int ACTIVITY_PICK = 3434;
    /**
     * Byte totals for the running migration: size is the matching bytes to move and llevamos the
     * bytes counted so far. Both are written on the worker thread and read by the handler on the
     * main thread to compute a percentage.
     */
    private long size, llevamos;
    /**
     * Determinate dialog shown during a migration; handler messages update and dismiss it, so it
     * must be assigned before message 0 is handled.
     */
    private ProgressDialog progressDownloadDialog;
    /**
     * Set by the progress dialog's cancel button or cancel listener, reset at the start of each
     * migration, and polled by CopyTask.copyEntry before each entry.
     */
    private boolean cancelled;
    /**
     * Target folder chosen in importData, kept until the picker result arrives in
     * onActivityResult.
     */
    private String destinationFolder;
    /**
     * True after a calibration folder changed; while set, back is intercepted so the map list is
     * reloaded first.
     */
    private boolean mapListChenged;
    /**
     * Created in onViewCreated; doMigration and CopyTask send all progress and outcome messages
     * through it.
     */
    private MigrationHandler handler;


    /**
     * Runs on the main looper, so every message from the worker touches views on the UI thread. It
     * holds the fragment weakly and ignores messages once the fragment or its activity is gone.
     * Codes: 0 start, 1 success, 2 error with the task in obj, 3 progress, 4 current file name in
     * obj, 8 cancelled with the task, 12 not enough space.
     */
    public static class MigrationHandler extends Handler {
        public final WeakReference<FragmentPreferencesStorage> fragRef;

        public MigrationHandler(final FragmentPreferencesStorage frag) {
            super(Looper.getMainLooper());
            fragRef = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            final FragmentPreferencesStorage frag = fragRef.get();
            if (frag != null && frag.getActivity() != null) {
                switch (msg.what) {
                    case 0: // inicio
                        frag.progressDownloadDialog.setMessage(frag.getString(R.string.proceso_largo));
                        break;
                    case 1: // migration success
                        Aplicacion.instance.showToastResourceOnMain(R.string.success_migration, Toast.LENGTH_SHORT, 1);
                        hideProgressDialog(frag);
                        break;
                    case 2: // migration error
                        hideProgressDialog(frag);
                        // Removes the files this task already wrote before the dialog is shown, so
                        // a failed move does not leave a partial copy behind; the deletion itself
                        // runs on the worker pool.
                        deleteTaskFiles(frag, (CopyTask) msg.obj);
                        final CopyTask task = (CopyTask) msg.obj;
                        // The error text may be empty: getError returns an empty string when no
                        // step set one, as when copyAll refuses nested paths.
                        new DialogWrapper.DialogBuilder(frag.getActivity())
                                .setTheme(1)
                                .setMessage(frag.getString(R.string.err_migration) + " " + task.getSourcePath() + "\n\n" + (task.getError() != null ? task.getError() : "") + "\n\n" + frag.getString(R.string.err_migration3))
                                .setPositiveButton(frag.getString(R.string.ok), null)
                                .create().show();
                        break;
                    case 3: // move on process
                        final ProgressDialog pd = frag.progressDownloadDialog;
                        // Skips the update when there is nothing to move, avoiding a division by
                        // zero. Example: size 2,000,000 and llevamos 500,000 give 500,000 * 100 /
                        // 2,000,000 = 25 percent; the multiply is done in long before the int
                        // cast.
                        if (frag.size > 0) {
                            pd.setProgress((int) (frag.llevamos * 100 / frag.size));
                        }
                        break;
                    case 4: // moviendo file n
                        frag.progressDownloadDialog.setMessage(frag.getString(R.string.moving_data, msg.obj));
                        break;
                    case 8: // cancel
                        // A cancelled run rolls back the copied files the same way a failure does,
                        // then reports the cancellation.
                        deleteTaskFiles(frag, (CopyTask) msg.obj);
                        new DialogWrapper.DialogBuilder(frag.getActivity())
                                .setTheme(3)
                                .setMessage(frag.getString(R.string.mig_canceled))
                                .setPositiveButton(frag.getString(R.string.ok), null)
                                .create().show();
                        break;
                    case 12: // insuffitient space for migration
                        // Sent before any copying starts, so there are no files to delete.
                        hideProgressDialog(frag);
                        new DialogWrapper.DialogBuilder(frag.getActivity())
                                .setTheme(1)
                                .setMessage(frag.getString(R.string.mig_no_space))
                                .setPositiveButton(frag.getString(R.string.ok), null)
                                .create().show();
                        break;
                }
            }
            // Drops the message's reference to the task after handling, including when the
            // fragment was already gone.
            msg.obj = null;
        }
    }

    /**
     * Shows or hides the storage-access and SD migration entries by Android version, all-files
     * access and TV mode, and attaches their click actions.
     */
    private void configureMigration() {

        final Preference authPath = findPreference("auth_path");
        final Preference fDer22 = findPreference("f_der22");
        final Preference authMngSc = findPreference("auth_mng_sc");
        final Preference authMngSc2 = findPreference("auth_mng_sc2");

        if (authMngSc != null) {
            // Below Android 11 the all-files-access route does not apply, so f_der22 is hidden.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (fDer22 != null) fDer22.setVisible(false);
            } else if (Environment.isExternalStorageManager()) {
                authMngSc.setVisible(false);
                if (authMngSc2 != null) {
                    authMngSc2.setOnPreferenceClickListener(clickedPref ->{
                        final Intent intent = new Intent(getActivity(), ActivitySDMigratorInvert11.class);
                        intent.putExtra("allow_skip", true);
                        getActivity().startActivity(intent);
                        return true;
                    });
                }
            } else {
                // Without the grant only the request entry stays; the completion callback passed
                // to requestManageStorage does nothing here.
                if (authMngSc2 != null) authMngSc2.setVisible(false);
                authMngSc.setOnPreferenceClickListener(clickedPref ->{
                    StoragePermissions.requestManageStorage(getActivity(), null, this, () -> {
                    });
                    return true;
                });
            }
            final UiModeManager um = (UiModeManager) Aplicacion.instance.getSystemService(Context.UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                if (fDer22 != null) fDer22.setVisible(false);
            }
        }

        // This branch covers Android 11 and up, the same range as the check above; auth_path is
        // hidden while the app still reports a storage migration as needed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (Aplicacion.instance.isStorageMigrationNeeded() && authPath != null)
                authPath.setVisible(false);
        } else {
            if (fDer22 != null) fDer22.setVisible(false);
        }
        if (authPath != null)
            authPath.setOnPreferenceClickListener(clickedPref ->{
                // The SD migrator is started with request code 919, and its result finishes the
                // hosting activity in onActivityResult.
                if (SafFileHelper.getExternalRootPaths(Aplicacion.instance).length > 0) {
                    final Intent intent = new Intent(getActivity(), ActivitySDMigratorSD.class);
                    startActivityForResult(intent, 919);
                } else {
                    Aplicacion.instance.showToastResourceOnMain(R.string.no_sd, Toast.LENGTH_LONG, 2);
                }
                return true;
            });
    }

    /**
     * Queues one DownloadWorker job per picked item, each carrying the MUEVE type code, the item's
     * URI string as url and the destination folder; nothing here waits for or checks their
     * outcome.
     */
    private void copiaFiles(final ArrayList<String> src, final String dstPath) {
        for (final String file : src) {
            final Intent intent = new Intent(Aplicacion.instance, DownloadWorker.class);
            intent.putExtra("tipo", DownloadWorker.DownloadType.MUEVE.code);
            intent.putExtra("url", file);
            intent.putExtra("folder", dstPath);
            DownloadWorker.startFromIntent(intent);
        }
    }

    /**
     * These static accessors give CopyTask and MigrationHandler access to the fragment's private
     * migration state.
     */
    public static boolean isCancelled(FragmentPreferencesStorage frag) {
        return frag.cancelled;
    }

    public static MigrationHandler getMigrationHandler(FragmentPreferencesStorage frag) {
        return frag.handler;
    }

    /**
     * Example: "/sd/maps" becomes "/sd/maps/", while "/sd/maps/" is returned unchanged.
     */
    private String appendFileSeparator(String path) {
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    /**
     * Deletion runs on the worker pool, so the handler calling this on the main thread does not
     * block on file I/O.
     */
    private void deleteFiles(final CopyTask task) {
        final Aplicacion context = Aplicacion.instance;
        context.getWorkerPool().execute(task::deleteCopiedFiles);
    }

    public static long getLlevamos(FragmentPreferencesStorage frag) {
        return frag.llevamos;
    }

    public static ProgressDialog getProgressDownloadDialog(FragmentPreferencesStorage frag) {
        return frag.progressDownloadDialog;
    }

    public static long getSize(FragmentPreferencesStorage frag) {
        return frag.size;
    }

    /**
     * Acts only when the dialog exists and is showing; the dismiss itself is posted to the main
     * thread and any exception it throws is swallowed.
     */
    private void dismissProgressDialog() {
        if (progressDownloadDialog != null && progressDownloadDialog.isShowing()) {
            Aplicacion.instance.runOnMainThread(() -> {
                try {
                    progressDownloadDialog.dismiss();
                } catch (Exception ignored) {
                }
            });
        }
    }

    @NonNull
    private ProgressDialog displayProgressDialog() {
        final ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.setCustomMessage(getString(R.string.generando_mapdb));
        builder.setIndeterminate3(true);
        builder.setCancelable(false);
        final ProgressDialog progress = builder.create();
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        return progress;
    }

    /**
     * Runs one folder migration: builds the task, shows the progress dialog, then on the worker
     * pool sizes the data, checks free space at the destination, copies and posts the outcome to
     * the handler.
     */
    private void doMigration(final String from, final String to) {
        final ActivitySDMigrator.MigrationItem task = getTask(from, to);
        // A destination that is not one of the configured data folders yields no task, so the
        // folder change stands with no data moved.
        if (task == null) return;
        cancelled = false;
        // Queued before the dialog exists, but this runs on the main thread and the message is
        // handled only after the current callback returns, by which time launchProgressDialog has
        // set progressDownloadDialog.
        handler.sendEmptyMessage(0);
        launchProgressDialog();
        Aplicacion.instance.getWorkerPool().execute(() -> {
            size = 0;
            llevamos = 0;
            // A task whose source equals its destination skips the size scan; size stays 0, so the
            // space check always passes.
            if (task.needsMigration()) {
                size = task.getSize();
            }
            try {
                final StatFs fsDest = new StatFs(to);
                // Casts to long before multiplying so the free-space product cannot overflow int;
                // for example 2,000,000 free blocks of 4096 bytes is 8,192,000,000 bytes. If
                // StatFs throws, the trace is printed and the move goes ahead without a space
                // check.
                if ((long) fsDest.getAvailableBlocks() * fsDest.getBlockSize() < size) {
                    handler.obtainMessage(12).sendToTarget();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed move reports 8 when the user cancelled and 2 otherwise; a task with nothing
            // to move is reported as a success straight away.
            if (task.needsMigration() && !task.move()) {
                handler.obtainMessage(cancelled ? 8 : 2, task).sendToTarget();
            } else {
                handler.obtainMessage(1, task).sendToTarget();
            }
        });
    }

    public static void setLlevamos(FragmentPreferencesStorage frag, long llevamos) {
        frag.llevamos = llevamos;
    }

    public static void deleteTaskFiles(FragmentPreferencesStorage frag, final CopyTask task) {
        frag.deleteFiles(task);
    }

    public static void hideProgressDialog(FragmentPreferencesStorage frag) {
        frag.dismissProgressDialog();
    }

    /**
     * Chooses the copy filter by comparing the destination with each configured folder in order,
     * so the first folder equal to it decides; any other destination returns null. The destination
     * always gets a trailing separator, and names are lower-cased before matching against the
     * case-insensitive patterns.
     */
    private ActivitySDMigrator.MigrationItem getTask(String from, String to) {
        String path;
        final Aplicacion app = Aplicacion.instance;
        if (app.settings.mapsDir.equals(to) || (app.settings.secondaryMapsDir != null && app.settings.secondaryMapsDir.equals(to))) {
            path = appendFileSeparator(to);
            final String tmp = path;
            // The maps pattern has no dot before its suffixes, so any name ending in those letters
            // matches, such as one ending in "map". After a full copy, a POI map path starting
            // with the old folder has that folder string replaced by the new one, is saved under
            // the profile's poi_map key, and the logger reloads with 2.
            return new CopyTask(from, tmp, "(?si).*(img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$", () -> {
                if (app.settings.poiMapPath != null && app.settings.poiMapPath.startsWith(from)) {
                    app.settings.poiMapPath = app.settings.poiMapPath.replace(from, tmp);
                    ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("poi_map", app.settings.poiMapPath).apply();
                }
                app.logger.reload(2);
            });
        } else if (app.settings.tracksDir.equals(to)) {
            path = appendFileSeparator(to);
            // Tracks, routes and overlays share one list of track, vector and image extensions.
            return new CopyTask(from, path, "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$", null);
        } else if (app.settings.stylesDir.equals(to)) {
            path = appendFileSeparator(to);
            // Styles, cursors, custom waypoints and caches use .*, so every file that is not
            // hidden is moved.
            return new CopyTask(from, path, ".*", null);
        } else if (app.settings.demDir.equals(to)) {
            path = appendFileSeparator(to);
            // Only elevation data files with these three extensions are moved to the DEM folder.
            return new CopyTask(from, path, "(?si).*\\.(hdr|dem|hgt)$", null);
        } else if (app.settings.routesDir.equals(to)) {
            path = appendFileSeparator(to);
            return new CopyTask(from, path, "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$", null);
        } else if (app.settings.overlaysDir.equals(to)) {
            path = appendFileSeparator(to);
            return new CopyTask(from, path, "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$", null);
        } else if (app.settings.cursorDir.equals(to)) {
            path = appendFileSeparator(to);
            return new CopyTask(from, path, ".*", null);
        } else if (app.settings.customWptsDir.equals(to)) {
            path = appendFileSeparator(to);
            return new CopyTask(from, path, ".*", null);
        } else if (app.settings.cachesDir.equals(to)) {
            path = appendFileSeparator(to);
            return new CopyTask(from, path, ".*", null);
        } else {
            return null;
        }
    }

    /**
     * Shows a type picker and, on confirm, maps the selected index to a data folder: 1 maps, 2
     * tracks, 3 routes, 4 DEM, 5 styles, 6 overlays, 7 cursors. The spinner starts at index 0,
     * which maps to no folder, so confirming without choosing shows the err_sel_type toast.
     */
    private void importData() {
        final View view = View.inflate(getContext(), R.layout.importer, null);
        final Resources resources = getResources();
        final String[] types = resources.getStringArray(R.array.entries_ty_r);
        final AmazingSpinner spType = view.findViewById(R.id.sp_typ);
        final DropdownController dpType = new DropdownController(spType, types, 0);
        final DialogFactory.Builder builder = new DialogFactory.Builder(getContext())
                .setCustomView(view)
                .setCancelButtonRes(R.string.cancel, null)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> {
                    final String destFolder;
                    switch (dpType.getSelectedIndex()) {
                        case 1:
                            destFolder = Aplicacion.instance.settings.mapsDir;
                            break;
                        case 2:
                            destFolder = Aplicacion.instance.settings.tracksDir;
                            break;
                        case 3:
                            destFolder = Aplicacion.instance.settings.routesDir;
                            break;
                        case 4:
                            destFolder = Aplicacion.instance.settings.demDir;
                            break;
                        case 5:
                            destFolder = Aplicacion.instance.settings.stylesDir;
                            break;
                        case 6:
                            destFolder = Aplicacion.instance.settings.overlaysDir;
                            break;
                        case 7:
                            destFolder = Aplicacion.instance.settings.cursorDir;
                            break;
                        default:
                            destFolder = null;
                            break;
                    }
                    if (destFolder == null) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.err_sel_type, Toast.LENGTH_SHORT, 3);
                    } else {
                        openSelectFiles(destFolder);
                    }
                });
        builder.create().show();
    }

    @Override
    public int getXmlResource() {
        // The lite UI loads a different preference layout for the same screen.
        return Aplicacion.instance.settings.liteUi ? R.xml.preferences_storage_lite : R.xml.preferences_storage;
    }

    @Override
    public void goPreferences() {
        // Picked once per call: the alternative folder listener is used while the app reports a
        // pending storage migration.
        final Preference.OnPreferenceClickListener clickListener2 = Aplicacion.instance.isStorageMigrationNeeded() ? changeFolderListener2 : changeFolderListener;

        configureMigration();

        final EditTextPreference dirPhotos = (EditTextPreference) findPreference("dir_fotos");
        final EditTextPreference dirCaches = (EditTextPreference) findPreference("dir_caches");
        final EditTextPreference dirCustomWpts = (EditTextPreference) findPreference("dir_customwpts");
        final EditTextPreference dirCalibration = (EditTextPreference) findPreference("dir_calibration");
        final EditTextPreference dirCalibration2 = (EditTextPreference) findPreference("dir_calibration2");
        final EditTextPreference dirOver = (EditTextPreference) findPreference("dir_over");
        final EditTextPreference dirDem = (EditTextPreference) findPreference("dir_dem");
        final EditTextPreference dirStyles = (EditTextPreference) findPreference("dir_styles");
        final EditTextPreference dirRoutes = (EditTextPreference) findPreference("dir_routes");
        final EditTextPreference dirCursor = (EditTextPreference) findPreference("dir_cursor");
        final EditTextPreference dirRA = (EditTextPreference) findPreference("dir_r_pa");

        final Preference fCheckExtLinks = findPreference("check_ext");

        final Preference and11Import = findPreference("and11_import");

        if (dirCalibration != null)
            dirCalibration.setOnPreferenceClickListener(clickListener2);
        if (dirCalibration2 != null)
            dirCalibration2.setOnPreferenceClickListener(clickListener2);
        if (dirOver != null)
            dirOver.setOnPreferenceClickListener(clickListener2);
        if (dirDem != null)
            dirDem.setOnPreferenceClickListener(clickListener2);
        if (dirStyles != null)
            dirStyles.setOnPreferenceClickListener(clickListener2);
        if (dirPhotos != null)
            dirPhotos.setOnPreferenceClickListener(clickListener2);
        if (dirCaches != null)
            dirCaches.setOnPreferenceClickListener(clickListener2);
        if (dirCustomWpts != null)
            dirCustomWpts.setOnPreferenceClickListener(clickListener2);
        if (dirRoutes != null)
            dirRoutes.setOnPreferenceClickListener(clickListener2);
        if (dirCursor != null)
            dirCursor.setOnPreferenceClickListener(clickListener2);
        if (dirRA != null)
            dirRA.setOnPreferenceClickListener(clickListener2);

        // check ext links
        if (fCheckExtLinks != null && dirPhotos != null) {
            // Wired only when both check_ext and dir_fotos exist. The message shows the photos
            // folder text at the time of the click, and confirming passes that text to
            // restauraExtensionLinks; the dialog cannot be dismissed by back or an outside touch.
            fCheckExtLinks.setOnPreferenceClickListener(clickedPref -> {
                final DialogWrapper dlg = new DialogWrapper.DialogBuilder(fCheckExtLinks.getContext())
                        .setTheme(3)
                        .setMessage(getString(R.string.upd_links, dirPhotos.getText()))
                        .setPositiveButton(R.string.ok, (dialog, which) -> restauraExtensionLinks(dirPhotos.getText()))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setCancelable(false);
                dlg.show();
                return true;
            });

        }

        if (and11Import != null) {
            // Hidden below Android 8; the click handler repeats the version test so nothing runs
            // there even if the entry is reached.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                and11Import.setVisible(false);
            and11Import.setOnPreferenceClickListener(clickedPref ->{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    importData();
                }
                return true;
            });
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        final MiSherlockFragmentActivity frag = (MiSherlockFragmentActivity) getActivity();
        if (frag == null) return;
        if (requestCode == 676) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    final Editor fs = ProfileUtils.getDefaultEditor();
                    // commit writes synchronously, so the flag is stored before the migrator
                    // starts.
                    fs.putBoolean("use_mng_f_au", true).commit();
                    final Intent intent = new Intent(getActivity(), ActivitySDMigratorInvert11.class);
                    getActivity().startActivity(intent);
                }
            }
        } else if (requestCode == ACTIVITY_PICK) {
            // Ignores the result when the picker was cancelled or no import folder had been
            // chosen.
            if (resultCode == Activity.RESULT_OK && destinationFolder != null) {
                final ClipData clipData = imageReturnedIntent.getClipData();
                final ArrayList<String> origins = new ArrayList<>();
                // A multiple selection arrives in ClipData; a single pick may come only as the
                // intent's data URI.
                if (clipData != null) { // several files selected
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        final ClipData.Item item = clipData.getItemAt(i);
                        final String origin = item.getUri().toString();
                        origins.add(origin);
                    }
                } else {
                    if (imageReturnedIntent.getData() != null)
                        origins.add(imageReturnedIntent.getData().toString());
                }
                // An empty selection starts no import jobs.
                if (!origins.isEmpty()) {
                    copiaFiles(origins, destinationFolder);
                }
            }
        } else if (requestCode == 919) {
            // Returning from the SD migrator closes the settings activity whatever its result.
            frag.finish();
        } else if (requestCode == 777) {
            // Refreshes the shown route profile folder from the current settings, only while the
            // activity is still running.
            final EditTextPreference fp777 = (EditTextPreference) getPreferenceScreen().findPreference("dir_r_pa");
            if (fp777 != null && getActivity() != null && !getActivity().isFinishing()) {
                fp777.setText(Aplicacion.instance.settings.routeProfilesDir);
            }
        } else if ("dir_r_pa".equals(tipo)) {
            final EditTextPreference fp777 = (EditTextPreference) getPreferenceScreen().findPreference("dir_r_pa");
            final String pathProf1 = fp777.getText();
            if (pathProf1 == null) return;
            final String finalPathProf = pathProf1;
            Aplicacion.instance.getWorkerPool().execute(() ->{
                RouteSupport.RouteSettings set = RouteSupport.readProfile(finalPathProf);
                if (set != null && set.weightings != null && set.vehicles != null)
                    RouteSupport.saveSettings(set);
                else {
                    Aplicacion.instance.runOnMainThread(() ->{
                        final String defaultPath = Aplicacion.instance.getStorageDir() + AppConstants.routeProfilesFolder;
                        // Only the visible preference depends on the activity being alive; the
                        // stored value is reset either way.
                        if (getActivity() != null && !((MiSherlockFragmentActivity) getActivity()).destroyed && !getActivity().isFinishing()) {
                            final EditTextPreference fpRa = (EditTextPreference) getPreferenceScreen().findPreference("dir_r_pa");
                            fpRa.setText(defaultPath);
                        }
                        final Editor fs = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
                        fs.putString("dir_r_pa", defaultPath).apply();
                    });
                    RouteSupport.saveSettings(new RouteSupport.RouteSettings());
                }
            });
        }
    }

    /**
     * Determinate 0 to 100 dialog matching the percentage the handler computes for message 3.
     * Touch outside cannot close it; the cancel button or a cancel event sets cancelled, which
     * stops copying at the next entry rather than mid-file.
     */
    private void launchProgressDialog() {
        final ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.setMax2(100);
        builder.setCancelButton(getString(R.string.cancel), (dialog, which) ->{
            cancelled = true;
        });
        builder.setCancelable(false);
        builder.setOnCancelListener(dialog ->{
            cancelled = true;
        });
        builder.setIndeterminate3(false);
        builder.setCustomMessage(getString(R.string.proceso_largo));
        progressDownloadDialog = builder.create();
        progressDownloadDialog.setCanceledOnTouchOutside(false);
        progressDownloadDialog.show();
    }

    /**
     * Declining keeps the new folder setting without moving any files.
     */
    private void offerMigration(final String from, final String to) {
        final DialogWrapper dlg = new DialogWrapper.DialogBuilder(getActivity())
                .setTitle(R.string.options)
                .setMessage(getString(R.string.do_migrate))
                .setPositiveButton(R.string.yes, (dialog, which) ->{
                    doMigration(from, to);
                })
                .setNegativeButton(getString(R.string.no), null)
                .create();
        dlg.show();
    }

    @Override
    public boolean onBackPressedShouldIntercept() {
        // Consumes back while the map list is marked changed; the flag is cleared only after the
        // reload finishes with the activity alive, so a later back goes through.
        if (mapListChenged) {
            restauraBaseDatosMapas();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onFileSelected(final String type, final String path, final String prevPath, final boolean dataToMove) {
        // Changing either calibration folder marks the map list for reload before the screen is
        // left.
        if ("dir_calibration".equals(type) || "dir_calibration2".equals(type)) {
            mapListChenged = true;
        }
        final SettingsLoader cnf = new SettingsLoader();
        cnf.loadDirs(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName));
        // Migration is offered only when there was an earlier path, it differs from the new one,
        // and the caller reports data to move.
        if (prevPath != null && !prevPath.equals(path) && dataToMove) {
            offerMigration(prevPath, path);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler exists only from here on, which doMigration and CopyTask depend on.
        handler = new MigrationHandler(this);
        // The view takes focus so its key listener sees back, a second route to the same reload as
        // onBackPressedShouldIntercept.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) ->{
            if (keyCode == KeyEvent.KEYCODE_BACK && mapListChenged) {
                restauraBaseDatosMapas();
                return true;
            }
            return false;
        });
    }

    /**
     * Reloads the logger with 2 on the worker pool behind a spinner, then on the main thread
     * clears mapListChenged and dismisses the spinner.
     */
    private void restauraBaseDatosMapas() {
        final ProgressDialog progress = displayProgressDialog();
        Aplicacion.instance.getWorkerPool().submit(() ->{
            try {
                Aplicacion.instance.logger.reload(2);
            } catch (Exception e) {
                // A failed reload only shows a toast; the flag is still cleared below.
                Aplicacion.instance.showToastResourceOnMain(R.string.err_mapdbinit, Toast.LENGTH_LONG, 3);
            }
            Aplicacion.instance.runOnMainThread(() ->{
                final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
                // If the activity is gone by then, the spinner is not dismissed and the flag stays
                // set.
                if (activity != null && !activity.destroyed && !activity.isFinishing()) {
                    try {
                        mapListChenged = false;
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
        });
    }

    /**
     * Stores the target folder for onActivityResult, then opens the system document picker for any
     * file type.
     */
    private void openSelectFiles(final String destFolder) {
        destinationFolder = destFolder;
        final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = downloadDir.getAbsolutePath();

        // The initial location is the public Downloads folder path parsed as a URI.
        final Uri selectedUri = Uri.parse(path);
        final Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Lets the user pick several files at once; they then come back in ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, selectedUri);

        startActivityForResult(intent, ACTIVITY_PICK);
    }


    /**
     * Runs TrackRepository.countWithName for the given folder on the worker pool behind a spinner,
     * then shows the count in a message if the activity is still alive.
     */
    private void restauraExtensionLinks(final String aset) {
        final ProgressDialog progress = displayProgressDialog();
        final Runnable process = () ->{
            final int num = TrackRepository.countWithName(aset);
            Aplicacion.instance.runOnMainThread(() ->{
                final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
                if (activity != null && !activity.destroyed && !activity.isFinishing()) {
                    try {
                        Aplicacion.instance.postErrorMessage(getString(R.string.ch_lks, num), Toast.LENGTH_LONG, 4);
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
        };
        Aplicacion.instance.getWorkerPool().submit(process);
    }

    /**
     * Inner rather than static because it reads the fragment's strings, cancel flag, handler and
     * llevamos. One instance copies the files under source that match pattern into destination,
     * keeping the folder structure, and records each written file so a failed or cancelled run can
     * delete them.
     */
    public class CopyTask implements ActivitySDMigrator.MigrationItem {

        public final String source, destination, pattern;
        public final Runnable onComplete;
        public final ArrayList<String> entries = new ArrayList<>();
        /**
         * Absolute paths of output files this task wrote; guarded by the task's lock, shared with
         * deleteCopiedFiles.
         */
        public final ArrayList<String> copiedPaths = new ArrayList<>();
        /**
         * Cached result of getSize; 0 means not computed yet.
         */
        public long totalSize;
        /**
         * Text of the first failure, shown by the handler's error dialog.
         */
        public String error;


        public CopyTask(final String sourcePath, final String destinationPath, final String pattern, final Runnable onComplete) {
            this.source = sourcePath;
            this.destination = destinationPath;
            this.pattern = pattern;
            this.onComplete = onComplete;
        }

        /**
         * Depth-first search that stops at the first file whose lower-cased name matches; returns
         * true only if none does. An unreadable folder counts as having no match, and unlike
         * computeSize and copyEntry it does not skip hidden names.
         */
        private boolean hasNoMatchingFiles(final File sourceFile, final String pattern) {
            boolean hasNoMatch = true;
            if (sourceFile.isDirectory()) {
                final File[] fileList = sourceFile.listFiles();
                if (fileList != null) {
                    for (final File file : fileList) {
                        if (file.isFile()) {
                            if (file.getName().toLowerCase().matches(pattern)) {
                                hasNoMatch = false;
                                break;
                            }
                        } else {
                            hasNoMatch = hasNoMatchingFiles(file, pattern);
                            if (!hasNoMatch) {
                                break;
                            }
                        }
                    }
                }
            } else {
                hasNoMatch = !sourceFile.getName().toLowerCase().matches(pattern);
            }
            return hasNoMatch;
        }

        /**
         * Sums the lengths of matching files under file, skipping any entry whose name starts with
         * a dot along with everything below it; a null pattern counts every file. Example: a
         * folder holding a.map of 100 bytes, b.txt of 50 and .cache/c.map of 30 gives 100 with the
         * maps pattern.
         */
        private long computeSize(final File file, String pattern) {
            long size = 0;
            if (file != null) {
                if (file.getName().startsWith(".")) {
                    return size;
                }
                if (file.isDirectory()) {
                    final File[] fileList = file.listFiles();
                    if (fileList != null) {
                        for (File aFileList : fileList) {
                            size += computeSize(aFileList, pattern);
                        }
                    }
                } else if (pattern == null || file.getName().toLowerCase().matches(pattern)) {
                    size += file.length();
                }
            }
            return size;
        }

        private boolean copyAll() {
            // Paths are compared as plain strings, not path components. Copying into itself, into
            // its own subfolder or out of a subfolder is refused. Both paths end with a separator
            // first, so a sibling whose name shares the prefix (for example "/sd/maps" and
            // "/sd/maps2/") is allowed. This refusal sets no error text, so the error dialog shows
            // only the source path.
            final String src = appendFileSeparator(source);
            final String dst = appendFileSeparator(destination);
            if (src.equals(dst) || src.startsWith(dst) || dst.startsWith(src)) {
                return false;
            }
            boolean correct = true;
            final File sourceFile = new File(source);
            final File destFile = new File(destination);
            // A missing source sets the error text and copies nothing.
            if (!sourceFile.exists()) {
                correct = false;
                error = sourceFile.getAbsolutePath() + " " + FragmentPreferencesStorage.this.getString(R.string.err_file_no);
            } else if (!SafFileHelper.createDirectories(Aplicacion.instance, destFile)) {
                correct = false;
                error = destFile.getAbsolutePath() + " " + FragmentPreferencesStorage.this.getString(R.string.err_file_no1);
            } else {
                final File[] fileList = sourceFile.listFiles();
                // An unreadable source folder counts as success with nothing copied.
                if (fileList == null) {
                    correct = true;
                } else {
                    for (final File file : fileList) {
                        // Stops at the first entry that fails, leaving earlier copies for the
                        // handler to delete.
                        if (!this.copyEntry(file, destFile, pattern)) {
                            correct = false;
                            break;
                        }
                    }
                }
            }
            return correct;
        }

        private boolean copyEntry(final File sourceFile, final File destFile, final String pattern) {

            // Cancellation is checked before each entry and returns false without error text, so
            // doMigration reports it as 8 rather than 2.
            if (isCancelled(FragmentPreferencesStorage.this)) {
                return false;
            }

            boolean correct = true;
            if (!sourceFile.exists()) {
                correct = false;
                error = sourceFile.getAbsolutePath() + " " + FragmentPreferencesStorage.this.getString(R.string.err_file_no);
            } else {
                // Deal with files hidden
                if (sourceFile.getName().startsWith(".")) {
                    return true;
                }
                if (sourceFile.isDirectory()) {
                    // verify if has interesting files to copy
                    if (hasNoMatchingFiles(sourceFile, pattern)) {
                        // Skipping here means no empty folder is created at the destination for a
                        // subtree without matches.
                        return true;
                    }
                    final File subDirFile = new File(destFile, sourceFile.getName());
                    if (!SafFileHelper.createDirectories(Aplicacion.instance, subDirFile)) {
                        correct = false;
                        error = subDirFile.getAbsolutePath() + " " + FragmentPreferencesStorage.this.getString(R.string.err_file_no1);
                    } else {
                        final File[] fileList = sourceFile.listFiles();
                        if (fileList != null) {
                            for (final File file : fileList) {
                                if (!this.copyEntry(file, subDirFile, pattern)) {
                                    correct = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    if (sourceFile.getName().toLowerCase().matches(pattern)) {

                        final File outputFile = new File(destFile, sourceFile.getName());

                        // Copies only when the target is missing or the source is strictly newer;
                        // an equal or newer target is kept. Example: source modified at 2000 ms
                        // and target at 1500 ms triggers delete and copy, while equal times skip.
                        if (!outputFile.exists() || sourceFile.lastModified() > outputFile.lastModified()) {
                            if (outputFile.exists()) {
                                // The older target is deleted first; if that fails the file is not
                                // copied and the task fails.
                                if (!SafFileHelper.deleteFile(Aplicacion.instance, outputFile)) {
                                    correct = false;
                                    error = outputFile.getAbsolutePath() + " " + FragmentPreferencesStorage.this.getString(R.string.err_file_no2);
                                }
                            }
                            if (correct) {

                                // Tells the handler which file is in progress before the copy
                                // begins.
                                FragmentPreferencesStorage.getMigrationHandler(FragmentPreferencesStorage.this).obtainMessage(4, sourceFile.getName()).sendToTarget();

                                // Only a successful copy records its output, so rollback never
                                // removes a target that was kept because it was up to date.
                                correct = SafFileHelper.copyFile(Aplicacion.instance, sourceFile, outputFile, null, 0L);
                                if (!correct)
                                    error = sourceFile.getAbsolutePath() + " " + FragmentPreferencesStorage.this.getString(R.string.err_file_no3);
                                else
                                    addCopiedPath(outputFile.getAbsolutePath());
                            }
                        }
                        if (correct) {
                            // Also runs when the target was already up to date and nothing was
                            // copied. The existing file's length still counts toward progress; only
                            // files copied here are recorded in copiedPaths.
                            llevamos += outputFile.length();
                            FragmentPreferencesStorage.getMigrationHandler(FragmentPreferencesStorage.this).sendEmptyMessage(3);
                        }
                    }
                }
            }
            return correct;
        }

        @Override
        public String getSourcePath() {
            return source;
        }

        @Override
        public boolean move() {
            // onComplete runs only after every entry copied, so settings such as the POI map path
            // change only for a complete move.
            final boolean ok = copyAll();
            if (ok) {
                if (onComplete != null) {
                    onComplete.run();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public long getSize() {
            // A tree with no matching bytes leaves 0, so it is scanned again on every call.
            if (totalSize == 0) {
                totalSize = computeSize(new File(source), pattern);
            }
            return totalSize;
        }

        @Override
        public ArrayList<String> getCopiedSources() {
            return entries;
        }

        @Override
        public boolean needsMigration() {
            // Compares the path strings exactly; getTask always adds a trailing separator to the
            // destination, so a source given without one differs here even when it names the same
            // folder, and copyAll then refuses it.
            return !source.equals(destination);
        }

        /**
         * Shares the task's lock with deleteCopiedFiles, so a rollback does not iterate the list
         * while a path is being added.
         */
        public synchronized void addCopiedPath(final String path) {
            copiedPaths.add(path);
        }

        @Override
        public String getError() {
            // Never returns null, so the handler can append it to the dialog text directly.
            return error == null ? "" : error;
        }

        /**
         * Deletes every path recorded in copiedPaths, which holds only files this task copied.
         * Runs on the worker pool after a failed or cancelled migration.
         */
        public synchronized void deleteCopiedFiles() {
            for (String path : copiedPaths) {
                SafFileHelper.deleteFile(Aplicacion.instance, new File(path));
            }
        }
    }


}
