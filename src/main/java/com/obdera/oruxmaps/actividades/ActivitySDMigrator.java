/*
 * Provides the shared machinery for moving app data folders to another storage volume, leaving the
 * UI, storage roots, item list and final steps to subclasses. start picks a root directly or
 * through a chooser, and migrateTo, a subclass method, leads to startMigration. startMigration
 * runs runMigration on a worker thread: it sums item sizes, checks free space, then moves items in
 * order and stops at the first failure. Worker progress is posted as numbered handler messages
 * that manageHandlerMessage turns into dialog updates. A partial wake lock is held from onCreate
 * to onDestroy, and a volatile cancel flag is checked between files.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogWrapper;
import unnamed.DialogWrapper;
import unnamed.IconUtil;
import unnamed.ProfileUtils;
import unnamed.ProgressDialog;
import unnamed.SafFileHelper;

public abstract class ActivitySDMigrator extends MiSherlockFragmentActivity {


    /**
     * Target root chosen for the migration. It is kept across instance-state saves, used for the
     * free-space check, and reused in onActivityResult to resume after access is granted.
     */
    public String selectedPath;
    /**
     * Tree URI granted by the user in the document picker; set only in onActivityResult.
     */
    public Uri treeUri;
    /**
     * Set by the UI thread from the progress dialog and read by the worker between files, hence
     * volatile.
     */
    public volatile boolean cancelled;
    public ProgressDialog progressDialog;
    public PowerManager.WakeLock wakeLock;
    /**
     * The worker writes these counters and the UI thread reads them to compute the progress
     * percentage.
     */
    public volatile long totalBytes;
    public volatile long copiedBytes;

    public abstract void prepareUi();

    public abstract void finalizeMigration();

    public abstract void migrateTo(String selectedPath);

    public abstract void showHelp();
    public abstract String[] getStorageRoots();
    public abstract void onMigrationComplete(Object completedData);

    public abstract ArrayList getMigrationItems();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (finishIfAppNotStarted()) {
            return;
        }
        setContentView(R.layout.migrator);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off during a long copy. It
        // is taken without a timeout and released in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
        wakeLock.acquire();

        prepareUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi;
        mi = menu.add(0, 4, 0, "");
        mi.setIcon(IconUtil.tint(R.drawable.botones_ayuda, aplicacion.settings.iconColor));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == 4) {
            showHelp();
            return true;
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Stays null when no selection was saved, which makes onActivityResult restart the root
        // choice.
        selectedPath = savedInstanceState.getString("selected");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedPath != null) {
            outState.putString("selected", selectedPath);
        }
    }

    /**
     * No roots shows a toast and finishes the screen, one root migrates straight away, and several
     * roots open the chooser (state 1). The cancel flag is reset first, so a previous cancellation
     * does not stop the new run.
     */
    public void start(View v) {
        cancelled = false;
        String[] roots = getStorageRoots();
        if (roots.length == 0) {
            aplicacion.showShortToastResource(R.string.no_sd, Toast.LENGTH_LONG);
            finish();
        } else if (roots.length == 1) {
            migrateTo(roots[0]);
        } else {

            showMigrationState(1, roots);
        }
    }


    /**
     * runMigration first calls needsMigration and getSize on each item to total the bytes. In a
     * second pass it calls needsMigration and move, stopping at the first move that returns false
     * and reporting that item through getSourcePath and getError.
     */
    public interface MigrationItem {
        boolean move();
        boolean needsMigration();
        String getError();
        String getSourcePath();
        long getSize();
        List<String> getCopiedSources();
    }

    /**
     * Copies files whose lower-cased names match the filter regex from source to target. On
     * success it stores the target path under preferenceKey and runs onSuccess. Source files are
     * not deleted here; their paths are collected in copiedSources for the caller.
     */
    public class MoveTask implements MigrationItem {
        public final String source;
        public final String target;
        public final String filter;
        public String error;
        public final boolean skipHidden;
        /**
         * When false, a failed move deletes the whole target tree; the six-argument constructor
         * leaves it false.
         */
        public boolean keepTarget;
        public final String preferenceKey;
        public final Runnable onSuccess;
        public final ArrayList<String> copiedTargets = new ArrayList<>();
        public final ArrayList<String> copiedSources = new ArrayList<>();
        /**
         * Zero means "not yet computed", so a source that really holds 0 bytes is walked again on
         * every call.
         */
        public long cachedSize;

        public MoveTask(String source, String target, String filter, String preferenceKey, Runnable onSuccess, boolean skipHidden) {
            this.source = source;
            this.target = target;
            this.filter = filter;
            this.preferenceKey = preferenceKey;
            this.onSuccess = onSuccess;
            this.skipHidden = skipHidden;
        }

        public MoveTask(String source, String target, String filter, String preferenceKey, Runnable onSuccess, boolean skipHidden, boolean keepTarget) {
            this.source = source;
            this.target = target;
            this.filter = filter;
            this.preferenceKey = preferenceKey;
            this.onSuccess = onSuccess;
            this.skipHidden = skipHidden;
            this.keepTarget = keepTarget;
        }

        @Override
        public String getSourcePath() {
            return source;
        }

        @Override
        public boolean move() {
            // A successful copy updates the stored path and then runs the callback. On failure,
            // the target is removed unless keepTarget is set, and error explains the failure.
            if (copySourceTree()) {
                storeRelocatedPath(preferenceKey, target);
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return true;
            }
            if (!keepTarget) {
                SafFileHelper.deleteRecursive(aplicacion, new File(target), true);
            }
            return false;
        }

        @Override
        public long getSize() {
            if (cachedSize == 0) {
                cachedSize = sizeOf(new File(source), filter);
            }
            return cachedSize;
        }

        @Override
        public boolean needsMigration() {
            // Plain string comparison, so "/data/maps" and "/data/maps/" count as different and
            // would be migrated.
            return !source.equals(target);
        }

        /**
         * Walks the tree recursively and skips dot-named entries when skipHidden is set. A null
         * filter counts every file; otherwise the whole lower-cased name must match. For example,
         * ".*\\.db" matches "Track.DB".
         */
        public final long sizeOf(File file, String filter) {
            long total = 0;
            if (file != null) {
                if (skipHidden && file.getName().startsWith(".")) {
                    return total;
                }
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            total += sizeOf(child, filter);
                        }
                    }
                } else if (filter == null || file.getName().toLowerCase().matches(filter)) {
                    total += file.length();
                }
            }
            return total;
        }

        @Override
        public ArrayList<String> getCopiedSources() {
            return copiedSources;
        }

        @Override
        public String getError() {
            return (error == null) ? "" : error;
        }

        // True when no file below this one matches the filter
        public final boolean noneMatch(File file, String filter) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile()) {
                            if (child.getName().toLowerCase().matches(filter)) {
                                return false;
                            }
                        } else if (!noneMatch(child, filter)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return !file.getName().toLowerCase().matches(filter);
        }

        public final boolean copySourceTree() {
            // Same source and target counts as success with nothing copied.
            if (source.equals(target)) {
                return true;
            }
            File fsource = new File(source);

            File ftarget = new File(target);

            if (!fsource.exists()) {
                error = fsource.getAbsolutePath() + " " + getString(R.string.err_file_no);
                return false;
            }
            // Creates the target root through SafFileHelper before anything is copied; if that
            // fails, nothing is copied.
            if (!SafFileHelper.createDirectories(aplicacion, ftarget)) {
                error = ftarget.getAbsolutePath() + " " + getString(R.string.err_file_no1);
                return false;
            }

            File[] files = fsource.listFiles();

            if (files != null) {
                for (File file : files) {
                    // Stops at the first entry that fails, leaving its message in error.
                    // Cancellation is checked after each top-level entry as well as inside
                    // copyEntry.
                    if (!copyEntry(file, ftarget, filter)) {
                        return false;
                    }
                    if (cancelled) {
                        return false;
                    }
                }
            }
            return true;

        }


        public final boolean copyEntry(File fsource, File targetRoot, String filter) {
            if (cancelled) {
                return false;
            }
            if (!fsource.exists()) {
                error = fsource.getAbsolutePath() + " " + getString(R.string.err_file_no);
                return false;
            }
            if (skipHidden && fsource.getName().startsWith(".")) {
                return true;
            }
            if (fsource.isDirectory()) {
                // Directories holding no matching file are not created in the target at all.
                if (noneMatch(fsource, filter)) {
                    return true;
                }
                File ftarget = new File(targetRoot, fsource.getName());
                if (!SafFileHelper.createDirectories(aplicacion, ftarget)) {
                    error = ftarget.getAbsolutePath() + " " + getString(R.string.err_file_no1);
                    return false;
                }
                File[] files = fsource.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!copyEntry(file, ftarget, filter)) {
                            return false;
                        }
                    }
                }
            } else {
                if (fsource.getName().toLowerCase().matches(filter)) {
                    File ftarget = new File(targetRoot, fsource.getName());
                    // An up-to-date target is kept and not copied again
                    boolean targetExists = false;
                    if (ftarget.exists()) {
                        // If the source is not newer, the target is kept. For example, a source
                        // modified at 100 and a target at 200 keeps the target, while a source at
                        // 300 deletes and re-copies it.
                        if (fsource.lastModified() <= ftarget.lastModified()) {
                            targetExists = true;
                        } else if (!SafFileHelper.deleteFile(aplicacion, ftarget)) {
                            error = ftarget.getAbsolutePath() + " " + getString(R.string.err_file_no2);
                            return false;
                        }
                    }
                    // Message 4 updates the dialog with the name of the file being processed.
                    handler.obtainMessage(4, fsource.getName()).sendToTarget();

                    if (!targetExists && !SafFileHelper.copyFile(aplicacion, fsource, ftarget, null, 0)) {
                        error = fsource.getAbsolutePath() + " " + getString(R.string.err_file_no3);
                        return false;
                    }
                    // Kept files are counted too, so progress covers the same matching files that
                    // getSize totalled.
                    copiedBytes += ftarget.length();
                    copiedTargets.add(ftarget.getAbsolutePath());
                    copiedSources.add(fsource.getAbsolutePath());
                    // Message 3 makes the UI thread recompute the percentage.
                    handler.sendEmptyMessage(3);
                }
            }
            return true;
        }

    }

    /**
     * Worker code posts its status through this handler, using the codes listed above
     * manageHandlerMessage.
     */
    public final Handler handler = new ActivityHandler(this);


    public final void dismissProgress() {
        // Any exception from dismissing is caught, so this can be called even when no progress
        // dialog exists.
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {

        }
    }

    /**
     * A null key stores nothing. The path is saved with a trailing separator in the current
     * profile's preferences, for example "/sdcard/x" becomes "/sdcard/x/".
     */
    public void storeRelocatedPath(String preferenceKey, String target) {
        if (preferenceKey == null) {
            return;
        }
        target = withTrailingSeparator(target);
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putString(preferenceKey, target).apply();
    }

    public void startMigration() {
        // The dialog is shown before the worker starts, so its cancel button is available for the
        // whole run.
        showCalculatingDialog();

        aplicacion.getWorkerPool().execute(() -> {
            runMigration();
        });
    }

    // 0: started, 1: finished, 2: failed, 3: progress, 4: current file, 8: cancelled, 12: no space
    @Override
    public void manageHandlerMessage(Message msg) {
        switch (msg.what) {
            case 0:
                progressDialog.setMessage(getString(R.string.proceso_largo));
                break;
            case 4:
                progressDialog.setMessage(getString(R.string.moving_data, msg.obj));
                break;
            case 2:
                dismissProgress();
                showMigrationState(3, msg.obj);
                break;
            case 8:
                showMigrationState(8, null);
                break;
            case 1:
                safeToast(R.string.success_migration);
                dismissProgress();
                showMigrationState(5, msg.obj);
                break;
            case 12:
                showMigrationState(12, null);
                dismissProgress();
                break;
            case 3:
                // The guard avoids dividing by zero when nothing needs moving. For example, 250
                // copied of 1,000 total bytes sets the progress to 25.
                if (totalBytes > 0) {
                    progressDialog.setProgress((int) ((copiedBytes * 100) / totalBytes));
                }
                break;
        }
    }

    // 1: choose target, 2: ask for SD access, 3: error, 5: done, 8: cancelled, 12: no space
    public void showMigrationState(int what, Object data) {
        if (what == 1) {
            String[] roots = (String[]) data;
            // Picking a root calls migrateTo through onStorageSelected; cancelling the chooser
            // finishes the activity.
            new AlertDialogWrapper.Builder(this)
                    .setItems(roots, (dialog, which) -> onStorageSelected(roots, dialog, which))
                    .setTitle(getString(R.string.selec_dev))
                    .setNegativeButton(R.string.cancel, null)
                    .setOnCancelListener(dialog -> finishOnCancel(dialog))
                    .create().styleAndShow();
        } else if (what == 2) {
            // The dialog cannot be cancelled. Authorizing opens the document picker at the volume
            // given in data, and refusing finishes the activity.
            new DialogWrapper.DialogBuilder(this)
                    .setMessage(getString(R.string.auth_sd5))
                    .setPositiveButton(getString(R.string.auth), (dialog, which) -> requestSdAccess(data, dialog, which))
                    .setTheme(3)
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> onAuthDenied(dialog, which))
                    .setCancelable(false)
                    .create().show();
        } else if (what == 3) {
            // The message combines the failing item's source path with its error text; dismissing
            // it finishes the activity.
            MigrationItem item = (MigrationItem) data;
            DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(this);
            StringBuilder message = new StringBuilder().append(getString(R.string.err_migration)).append(" ")
                    .append(item.getSourcePath()).append("\n\n");
            String error = item.getError() != null ? item.getError() : "";
            builder.setMessage(message.append(error).toString())
                    .setPositiveButton(getString(R.string.ok), null)
                    .setTheme(1)
                    .setOnDismissListener(dialog -> onMigrationErrorDismissed(dialog))
                    .create().show();
        } else if (what == 5) {
            // data is the full item list sent with message 1.
            onMigrationComplete(data);
        } else if (what == 8) {
            new DialogWrapper.DialogBuilder(this).setMessage(getString(R.string.mig_cancel))
                    .setPositiveButton(getString(R.string.ok), null).setTheme(1).create().show();
        } else if (what == 12) {
            new DialogWrapper.DialogBuilder(this).setMessage(getString(R.string.mig_no_space)).setTheme(1)
                    .setPositiveButton(getString(R.string.ok), null).create().show();
        }
    }

    public final void runMigration() {
        // The items are walked twice: once to total the bytes, then again to move them.
        ArrayList<MigrationItem> items = getMigrationItems();
        handler.sendEmptyMessage(0);
        totalBytes = 0;
        copiedBytes = 0;

        for (MigrationItem item : items) {
            if (!item.needsMigration()) {
                continue;
            }
            totalBytes += item.getSize();
        }
        try {
            StatFs stat = new StatFs(selectedPath);
            // Both values are widened before multiplying to avoid int overflow; for example,
            // 1,000,000 blocks of 4,096 bytes is 4,096,000,000, beyond the int range. If StatFs
            // throws, for example on a bad path, the check is skipped and the move goes ahead.
            if ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize() < totalBytes) {
                handler.obtainMessage(12).sendToTarget();
                return;
            }
        } catch (Exception ex) {
        }
        for (MigrationItem item : items) {
            if (!item.needsMigration()) {
                continue;
            }
            if (!item.move()) {
                // Reports 8 if the user cancelled, otherwise 2 with the failing item. Items
                // already moved keep their copies and updated preferences.
                handler.obtainMessage(cancelled ? 8 : 2, item).sendToTarget();
                return;
            }
        }
        // finalizeMigration runs on the worker thread, before the success message is posted.
        finalizeMigration();
        handler.obtainMessage(1, items).sendToTarget();
    }

    /**
     * Replaces every occurrence of source inside the stored value. For example,
     * "/old/styles/a.xml" with source "/old/" and target "/new/" becomes "/new/styles/a.xml". A
     * missing key is left untouched.
     */
    public final void replaceInPreference(String key, String source, String target) {
        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String value = pref.getString(key, null);
        if (value != null) {
            value = value.replace(source, target);
            pref.edit().putString(key, value).apply();
        }
    }

    /**
     * Rewrites the two stored style paths that begin under the current base directory.
     */
    public void updateMapStyles(String newBasePath) {
        replaceInPreference("mapstyle", aplicacion.settings.baseDir, newBasePath);
        replaceInPreference("mf_vtm_th", aplicacion.settings.baseDir, newBasePath);
    }

    private void showCalculatingDialog() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        // A maximum of 100 matches the percentage computed for message 3.
        builder.setMax2(100);
        builder.setCancelButton(getString(R.string.cancel), (dlg, which) -> cancelMigration(dlg, which));
        builder.setCancelable(true);
        // Both cancelling the dialog and its cancel button only set the flag. The worker stops at
        // its next check and posts message 8.
        builder.setOnCancelListener((dlg) -> cancelOnDismiss(dlg));
        builder.setCustomMessage(getString(R.string.calculating));
        progressDialog = builder.create();
        progressDialog.setIndeterminate2(false);
        progressDialog.show();
    }

    public final void finishOnCancel(DialogInterface dialog) {
        finish();
    }

    public final void cancelOnDismiss(DialogInterface dialog) {
        cancelled = true;
    }

    public final void cancelMigration(DialogInterface dialog, int which) {
        cancelled = true;
    }

    public final void onAuthDenied(DialogInterface dialog, int which) {
        finish();
    }

    public final void onMigrationErrorDismissed(DialogInterface dialog) {
        finish();
    }

    public final void requestSdAccess(Object data, DialogInterface dialog, int i) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (data != null) {
            // The volume path becomes a file URI for the picker's starting location.
            // EXTRA_INITIAL_URI is only supported from API 26, so older versions open the picker
            // at its default place.
            Uri volume = Uri.fromFile(new File(data.toString()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, volume);
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // The result arrives in onActivityResult under request code 42. If no app handles the
            // picker, a toast is shown instead.
            startActivityForResult(intent, 42);
        } catch (Exception eaa) {
            aplicacion.showShortToastResource(R.string.no_activity, Toast.LENGTH_LONG);
        }
    }

    public final void onStorageSelected(String[] data, DialogInterface dialog, int i) {
        String selectedItem = data[i];
        migrateTo(selectedItem);
    }

    public void maybelater(View v) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 42 takes the URI and tries to persist read and write
        // access to it; a missing URI or a refused permission shows a toast.
        if (resultCode == RESULT_OK && requestCode == 42) {
            Uri uri = data.getData();
            if (uri == null) {
                aplicacion.showShortToastResource(R.string.err_permission, Toast.LENGTH_LONG);
            } else {
                treeUri = uri;
                try {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ex) {
                    aplicacion.showShortToastResource(R.string.err_permission, Toast.LENGTH_LONG);
                }
            }
        }
        // This runs for every result, including a cancelled picker: without a selection the root
        // choice restarts, otherwise migrateTo is retried with the saved path.
        if (selectedPath == null) {
            start(null);
        } else {
            migrateTo(selectedPath);
        }
    }

    public String withTrailingSeparator(String path) {
        // Adds a separator only when it is missing, for example "/a/b" becomes "/a/b/" and "/a/b/"
        // stays the same.
        return (!path.endsWith(File.separator)) ? path + File.separator : path;
    }

    /**
     * Points the routing folder setting from oldPath (ending in a separator) to newPath, whether
     * it is the moved folder itself or one inside it, and stores it.
     */
    public final void relocateRoutingDir(String oldPath, String newPath) {
        String routingDir = aplicacion.settings.routingDir;
        // For example, with oldPath "/a/old/" and newPath "/a/new/": a routing dir of "/a/old"
        // becomes "/a/new/", and "/a/old/r/" becomes "/a/new/r/".
        aplicacion.settings.routingDir = withTrailingSeparator(routingDir).equals(oldPath) ? newPath : routingDir.replace(oldPath, newPath);
        storeRelocatedPath("dir_r_pa", aplicacion.settings.routingDir);
    }
}
