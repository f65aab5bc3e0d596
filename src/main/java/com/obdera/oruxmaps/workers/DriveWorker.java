/*
 * Backs up the tracks folder and the tracks database to Google Drive, or restores them, as a
 * WorkManager job. The input "type" picks an immediate backup (0), a restore (1) or a delayed
 * backup (2). doWork posts a progress notification, starts a silent sign-in and then blocks on
 * doneLatch. Meanwhile a chain of Task callbacks and blocking Drive calls, run on the Drive
 * client's executor, finds or creates the oruxmaps_bk and oruxmaps_tracks_bk folders and uploads
 * or downloads files. The chain's paths end by counting the latch down, and failure paths first
 * set success to false. After that, a done notification replaces the progress one, and a delayed
 * backup schedules its own next run.
 */
package com.obdera.oruxmaps.workers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.drive.DriveManager;
import com.obdera.oruxmapsIGN.R;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AppConstants;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import unnamed.SafFileHelper;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class DriveWorker extends Worker {
    /**
     * Stamps DB backup names on upload and parses them back when old backups are pruned and when
     * the newest backup is chosen for restore, so all three steps depend on this one pattern.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
    /**
     * Holds doWork until the callback chain finishes. The count is 1, so the first countDown
     * releases the wait and any later countDown has no effect.
     */
    public final CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Starts true and is cleared only by failure paths, just before they count the latch down.
     * doWork reads it after the wait to pick the done notification.
     */
    public boolean success = true;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set once sign-in succeeds. Every later Drive step in the chain calls through it.
     */
    public DriveManager driveClient;
    /**
     * Loaded from "ldr_bku" and advanced only after a successful DB upload. A track file older
     * than this that is already named in the Drive folder is not uploaded again.
     */
    public long lastBackupTime;
    public long retentionMillis;
    /**
     * True only for type 1. It picks the icons and texts of both notifications.
     */
    public boolean restMode;

    public DriveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Settings are read when WorkManager builds the worker, so each run sees the current
        // profile values.
        loadSettings();
    }

    public static void cancelBackupDelay() {
        // Removes only pending delayed backups. Immediate backups tagged "drive_bk" are untouched.
        WorkManager.getInstance(Aplicacion.instance).cancelAllWorkByTag("drive_bk_delay");
    }

    public static void scheduleBackup() {
        Data inputData = new Data.Builder()
                .putInt("type", 0).build();
        // Cancelling by tag first leaves at most this latest immediate backup request under the
        // tag.
        WorkManager.getInstance(Aplicacion.instance).cancelAllWorkByTag("drive_bk");
        WorkRequest driveBkRequest = new OneTimeWorkRequest.Builder(DriveWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag("drive_bk")
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(driveBkRequest);
    }

    public static void scheduleDelayedBackup() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        int hod = PreferenceUtils.getInt(prefs, "drv_hod", 0);
        int bdays = Math.max(1, PreferenceUtils.getInt(prefs, "dr_bk_d", 7));

        Calendar now = Calendar.getInstance();
        Calendar startTime = Calendar.getInstance();
        // Targets today at the configured hour, minute and second zero. The milliseconds are
        // inherited from the current time, which keeps the later difference whole seconds.
        startTime.set(Calendar.HOUR_OF_DAY, hod);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        // If that hour has already passed today, the start moves to tomorrow.
        if (startTime.before(now)) startTime.add(Calendar.HOUR_OF_DAY, 24);
        // Example: now 15:30, hod 3, bdays 7. Today's 03:00 is past, so the start becomes tomorrow
        // 03:00, plus 6 × 24 h. The delay is 11.5 h + 144 h = 155.5 h.
        if (bdays > 1) startTime.add(Calendar.HOUR_OF_DAY, 24 * (bdays - 1));


        Data inputData = new Data.Builder()
                .putInt("type", 2).build();
        // Only one delayed backup stays pending: each reschedule replaces the previous one.
        WorkManager.getInstance(Aplicacion.instance).cancelAllWorkByTag("drive_bk_delay");
        // The network constraint follows useUnmeteredNetwork, unlike the immediate backup and
        // restore requests, which accept any connection.
        WorkRequest driveBkDelRequest = new OneTimeWorkRequest.Builder(DriveWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(Aplicacion.instance.settings.useUnmeteredNetwork ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(startTime.getTimeInMillis() - now.getTimeInMillis(), TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("drive_bk_delay")
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(driveBkDelRequest);
    }

    public static void scheduleRestore() {
        Data inputData = new Data.Builder()
                .putInt("type", 1).build();
        // Replaces any earlier restore request still under the "drive_rest" tag.
        WorkManager.getInstance(Aplicacion.instance).cancelAllWorkByTag("drive_rest");
        WorkRequest driveBkRequest = new OneTimeWorkRequest.Builder(DriveWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag("drive_rest")
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(driveBkRequest);
    }

    private String getStringResource(int r) {
        return Aplicacion.instance.getString(r);
    }

    /**
     * The first flag goes to setAutoCancel and the second to setOnlyAlertOnce. The builder always
     * uses channel "channel_09".
     */
    public final NotificationCompat.Builder createNotification(final boolean ongoing, final boolean unlimited, final int smallIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Aplicacion.instance, "channel_09");
        builder.setAutoCancel(ongoing);
        builder.setSmallIcon(smallIcon);
        builder.setShowWhen(true);
        builder.setOnlyAlertOnce(unlimited);

        // On API 26+ a notification needs its channel to exist, so the channel is created here
        // before the builder is used. Its sound is removed so the notifications post silently.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "channel_09",
                    getStringResource(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(getStringResource(R.string.working));
            mChannel.setSound(null, null);
            NotificationManager mNotificationManager =
                    (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        return builder;
    }

    /**
     * Reads the retention and the last backup time from the current profile's preferences.
     */
    public final void loadSettings() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        int retentionDays = PreferenceUtils.getInt(prefs, "dr_bk_r", 32);
        // The retention is clamped to at least one day. The long cast must come before the
        // multiplication: the default 32 days gives 32 × 86,400,000 = 2,764,800,000 ms, which
        // would overflow an int.
        retentionMillis = (long) Math.max(1, retentionDays) * 24L * 3600L * 1000L;
        lastBackupTime = prefs.getLong("ldr_bku", 0L);
    }

    /**
     * With end set, this drops the progress builder and posts the result notification. Otherwise
     * it posts or refreshes the progress notification.
     */
    public final void updateNotification(final boolean end, final boolean result) {
        if (end) {
            notificationBuilder = null;
            showDoneNotification(result);
        } else {
            // The builder is created once per run with an indeterminate progress bar. Later calls
            // only refresh the title and texts.
            if (notificationBuilder == null) {
                notificationBuilder = createNotification(true, true,
                        restMode ? R.drawable.ic_stat_notify_restore : R.drawable.ic_stat_notify_backup);
                notificationBuilder.setProgress(100, 0, true);
            }
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            notificationBuilder.setContentTitle(getStringResource(R.string.working));
            notificationBuilder.setContentText(restMode ? getStringResource(R.string.working_drive_rest) : getStringResource(R.string.working_drive));
            style.bigText(restMode ? getStringResource(R.string.working_drive_rest) : getStringResource(R.string.working_drive));
            notificationBuilder.setStyle(style);
            NotificationManager notificationManager =
                    (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Id 29 is also used by showDoneNotification, so the result notification replaces
                // this progress one.
                notificationManager.notify(29, notificationBuilder.build());
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing "type" reads as 0, an immediate backup.
        int type = getInputData().getInt("type", 0);
        restMode = type == 1;
        updateNotification(false, false);
        // Each branch only starts the asynchronous sign-in and returns at once. The work itself
        // continues in callbacks until the latch is counted down.
        switch (type) {
            case 0:
                //backup
                signInAndBackup(retentionMillis);
                break;
            case 1:
                //restore
                signInAndRestore();
                break;
            case 2: {
                //delayed backup
                signInAndBackup(retentionMillis);
                break;
            }
            default: {
                // Any other type throws before the wait, so this run ends without a done
                // notification.
                throw new RuntimeException("error!");
            }
        }

        try {
            // There is no timeout. An interrupt ends the wait early, and the run goes on with
            // whatever success holds at that moment.
            doneLatch.await();
        } catch (InterruptedException ignored) {
        }

        updateNotification(true, success);
        // A delayed backup re-enqueues itself here, so delayed backups keep repeating only while
        // runs reach this line.
        if (type == 2) {
            // schedule the next delayed backup
            scheduleDelayedBackup();
        }
        // Success is returned even after a failed transfer. The outcome shows only in the
        // notification and the log.
        return Result.success();
    }

    /**
     * Runs on the Drive client's executor. When no oruxmaps_bk folder exists, one is created.
     * Otherwise only the first folder listed is searched, because of the break.
     */
    public final void onBackupFolderListed(long delError, FileList files) {
        if (files.getFiles() == null || files.getFiles().isEmpty()) {
            backupToOruxFolder(delError);
        } else {
            for (File f : files.getFiles()) {
                searchTracksFolder(f.getId(), delError);
                break;
            }
        }
    }

    /**
     * This failure listener has no executor, so it runs on the main thread. It starts
     * DriveManager.revokeAccess2 without waiting for the result, then ends the run as failed.
     */
    public final void onFolderError(Exception e) {
        DriveManager.revokeAccess2(Aplicacion.instance)
                .addOnSuccessListener(DriveWorker::onRetryFoldersOk)
                .addOnFailureListener(DriveWorker::onRetryFoldersError);
        Log.e("om-dr", "error reading folders");
        success = false;
        doneLatch.countDown();
    }

    public static void onRetryFoldersOk(Void avoid) {
    }

    public static void onRetryFoldersError(Exception e) {
    }

    /**
     * Every matching oruxmaps_tracks_bk folder is backed up in turn. The latch opens when the
     * first of these backups finishes, while any following ones still run on this thread.
     */
    public final void searchTracksFolder(String idOrux, long delError) {
        try {
            FileList fileList = driveClient.queryFolders(idOrux, "oruxmaps_tracks_bk");

            if (fileList.getFiles() == null || fileList.getFiles().isEmpty()) {
                backupToTracksFolder(idOrux, delError);
            } else {
                for (File f : fileList.getFiles()) {
                    backupTracksFolderFiles(f.getId(), delError);
                }
            }
        } catch (IOException e) {
            Log.e("om-dr", "exception searching Tracks folder");
            success = false;
            doneLatch.countDown();
        }
    }

    /**
     * The folder is created with a null parent. A null id from createFolder is treated as a
     * failure, just like an IOException.
     */
    public final void backupToOruxFolder(long bdel) {
        try {
            String folderId = driveClient.createFolder(null, "oruxmaps_bk");
            if (folderId != null) {
                backupToTracksFolder(folderId, bdel);
            } else {
                Log.e("om-dr", "doDriveBackupCreateOruxFolder");
                success = false;
                doneLatch.countDown();
            }
        } catch (IOException e1) {
            Log.e("om-dr", "exception doDriveBackupCreateOruxFolder");
            success = false;
            doneLatch.countDown();
        }
    }

    /**
     * Creates the tracks subfolder under the given folder id, then continues exactly as if the
     * subfolder had been found.
     */
    public final void backupToTracksFolder(String folderId, long bdel) {
        try {
            String folderTId = driveClient.createFolder(folderId, "oruxmaps_tracks_bk");
            if (folderTId != null) {
                backupTracksFolderFiles(folderTId, bdel);
            } else {
                Log.e("om-dr", "doDriveBackupCreateTracksFolder");
                success = false;
                doneLatch.countDown();
            }
        } catch (IOException e1) {
            Log.e("om-dr", "exception doDriveBackupCreateTracksFolder");
            success = false;
            doneLatch.countDown();
        }
    }

    /**
     * The listing taken here is used twice: to skip unchanged track files and to find old DB
     * backups to prune.
     */
    public final void backupTracksFolderFiles(String folderTId, long bdel) {
        try {
            FileList fileList = driveClient.listFiles(folderTId, null);
            uploadLocalFiles(folderTId, fileList, bdel);
        } catch (IOException e1) {
            Log.e("om-dr", "exception doDriveBackupSearchFilesInTracksFolder");
            success = false;
            doneLatch.countDown();
        }
    }

    /**
     * Uploads every regular file in tracksDir except those already backed up and unchanged, then
     * always continues with the DB upload.
     */
    public final void uploadLocalFiles(String folderId, FileList fileList, long bdr) {
        java.io.File storage = new java.io.File(Aplicacion.instance.settings.tracksDir);
        java.io.File[] files = storage.listFiles();
        // A null listing (missing or unreadable tracksDir) skips the track uploads, but the DB is
        // still backed up.
        if (files != null) {
            for (java.io.File f : files) {
                boolean skip = false;
                String orname = f.getName();
                // The database is left out here because uploadDbBackup sends it under a dated
                // name.
                if (f.isDirectory() || orname.startsWith("oruxmapstracks.db")) {
                    continue;
                }
                // files unchanged since the last backup are skipped if already on Drive
                if (lastBackupTime > f.lastModified()) {
                    // The check is an exact, case-sensitive name match against the Drive listing
                    // taken before any upload in this run.
                    for (File fi : fileList.getFiles()) {
                        if (orname.equals(fi.getName())) {
                            skip = true;
                            break;
                        }
                    }
                    if (skip) {
                        continue;
                    }
                }
                try {
                    // A failed track upload is ignored per file and does not clear success.
                    driveClient.uploadFile(f, null, folderId, "text/plain");
                } catch (IOException e) {
                    // ignored, continue with the next file
                }
            }
        }
        uploadDbBackup(folderId, fileList, bdr);
    }

    public final void uploadDbBackup(String folderId, FileList fileList, long bdr) {
        // The database is read from the storage directory, not from tracksDir.
        java.io.File orig = new java.io.File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
        if (orig.exists()) {
            // The name is the 17-character prefix "oruxmapstracks.db" followed by a yyyy_MM_dd
            // stamp. Pruning and restore strip that prefix with substring(17) to parse the date
            // back.
            String name = "oruxmapstracks.db" + dateFormat.format(new Date());
            try {
                driveClient.uploadFile(orig, name, folderId, "application/vnd.sqlite3");
                // Only a successful DB upload advances the last backup time, so track uploads
                // alone never move it.
                lastBackupTime = System.currentTimeMillis();
                // update prefs
                ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName)
                        .putLong("ldr_bku", lastBackupTime).apply();
                // Pruning uses the listing taken before this upload, so the file just uploaded is
                // never a candidate.
                deleteOldDbBackups(fileList, bdr);
            } catch (IOException e) {
                Log.e("om-dr", "exception doDriveBackupUploadDB");
                success = false;
                doneLatch.countDown();
            }
        } else {
            Log.e("om-dr", "doDriveBackupUploadDB");
            success = false;
            doneLatch.countDown();
        }
    }

    /**
     * Deletes DB backups whose stamp is older than the retention, then counts the latch down as
     * the normal end of a backup.
     */
    public final void deleteOldDbBackups(FileList files, long bdr) {
        for (File f : files.getFiles()) {
            if (f.getName().startsWith("oruxmapstracks.db")) {
                // 17 is the length of "oruxmapstracks.db", so strDate is the stamp part alone.
                String strDate = f.getName().substring(17);
                Date date;
                try {
                    date = dateFormat.parse(strDate);
                    // The stamp parses to local midnight of its day. With the default 32-day
                    // retention, a backup stamped 40 days ago is more than 32 × 86,400,000 ms old
                    // and is deleted. Names that fail to parse, and failed deletes, are skipped.
                    if (date != null && System.currentTimeMillis() - date.getTime() > bdr) {
                        driveClient.deleteFile(f.getId());
                    }
                } catch (Exception ignored) {
                }
            }
        }
        doneLatch.countDown();
    }

    /**
     * The success callback runs on the main thread. It only builds the client and hands the folder
     * listing to the client's executor.
     */
    public final void signInAndBackup(final long bdr) {
        DriveManager.silentSignIn2(Aplicacion.instance)
                .addOnSuccessListener(googleSignInAccount -> onSignedInForBackup(bdr, googleSignInAccount))
                .addOnFailureListener(this::onSignInError);
    }

    /**
     * A failed sign-in ends the run as failed, before any Drive call is made.
     */
    public final void onSignInError(Exception e) {
        Log.e("om-dr", "error signin");
        success = false;
        doneLatch.countDown();
    }

    public final void onSignedInForBackup(long bdr, GoogleSignInAccount googleSignInAccount) {
        driveClient = DriveManager.fromAccount(Aplicacion.instance, googleSignInAccount);
        // Passing the client's executor makes the whole success chain, with its blocking Drive
        // calls, run off the main thread.
        driveClient.listFoldersAsync(null, "oruxmaps_bk")
                .addOnSuccessListener(driveClient.getExecutor(), list -> this.onBackupFolderListed(bdr, list))
                .addOnFailureListener(this::onFolderError);
    }

    /**
     * Uses the same sign-in as backup but branches to the restore callbacks.
     */
    public final void signInAndRestore() {
        DriveManager.silentSignIn2(Aplicacion.instance)
                .addOnSuccessListener(this::onSignedInForRestore)
                .addOnFailureListener(this::onRestoreSignInError);
    }

    /**
     * Unlike the backup sign-in error, this path writes no log line.
     */
    public final void onRestoreSignInError(Exception e) {
        success = false;
        doneLatch.countDown();
    }

    /**
     * As in backup, the listing's success callback runs on the client's executor.
     */
    public final void onSignedInForRestore(GoogleSignInAccount googleSignInAccount) {
        driveClient = DriveManager.fromAccount(Aplicacion.instance, googleSignInAccount);
        driveClient.listFoldersAsync(null, "oruxmaps_bk")
                .addOnSuccessListener(driveClient.getExecutor(), this::onRestoreFolderListed)
                .addOnFailureListener(this::onRestoreFolderError);

    }

    /**
     * Finding no backup folder ends the restore with success still true. Otherwise only the first
     * folder listed is used.
     */
    public final void onRestoreFolderListed(FileList files) {
        if (files.getFiles() == null || files.getFiles().isEmpty()) {
            doneLatch.countDown();
        } else {
            for (File f : files.getFiles()) {
                restoreTracksFolder(f.getId());
                break;
            }
        }
    }

    /**
     * Mirrors onFolderError, except that it writes no log line.
     */
    public final void onRestoreFolderError(Exception e) {
        DriveManager.revokeAccess2(Aplicacion.instance)
                .addOnSuccessListener(DriveWorker::onRetryFoldersOk)
                .addOnFailureListener(DriveWorker::onRetryFoldersError);
        success = false;
        doneLatch.countDown();
    }

    /**
     * An empty search ends the restore with success unchanged. With several matching folders, each
     * is restored in turn, and the latch opens after the first.
     */
    public final void restoreTracksFolder(String folderId) {
        try {
            FileList fileList = driveClient.queryFolders(folderId, "oruxmaps_tracks_bk");
            if (fileList.getFiles() == null || fileList.getFiles().isEmpty()) {
                doneLatch.countDown();
            } else {
                for (File f : fileList.getFiles()) {
                    restoreFromFolder(f.getId());
                }
            }
        } catch (IOException e) {
            success = false;
            doneLatch.countDown();
        }
    }

    /**
     * Lists the folder's files once and passes the listing to the download step.
     */
    public final void restoreFromFolder(String folderId) {
        try {
            FileList fileList = driveClient.listFiles(folderId, null);
            downloadBackupFiles(folderId, fileList);

        } catch (IOException e) {
            success = false;
            doneLatch.countDown();
        }
    }


    /**
     * Downloads the track files that are missing locally, then restores the newest DB backup from
     * the same listing.
     */
    public final void downloadBackupFiles(String folderId, FileList list) {
        java.io.File storage = new java.io.File(Aplicacion.instance.settings.tracksDir);
        java.io.File[] files = storage.listFiles();
        if (files != null) {
            // If tracksDir can't be listed, no track files are downloaded, but the DB restore
            // still runs.
            next:
            for (File f : list.getFiles()) {
                String fileName = f.getName();
                if (fileName.startsWith("oruxmapstracks.db")) {
                    continue;
                }
                // only files missing locally are downloaded
                for (java.io.File lf : files) {
                    if (fileName.equals(lf.getName())) {
                        continue next;
                    }
                }
                java.io.File target = new java.io.File(Aplicacion.instance.settings.tracksDir, fileName);
                // A Drive name such as "../x" resolves outside tracksDir and is skipped, so
                // downloads only create files inside it.
                if (!isInsideFolder(storage, target)) continue;
                // When no output stream can be opened, this file is skipped silently and success
                // is not touched.
                OutputStream os = SafFileHelper.openOutputStreamFor(Aplicacion.instance, target, false);
                if (os == null) continue;
                driveClient.downloadFile(f, os);
            }
        }
        // The DB step runs whether or not any track file was downloaded.
        downloadLatestDb(list);
    }

    /**
     * Returns true only when target's canonical path lies inside base's. IO errors count as
     * outside.
     */
    private static boolean isInsideFolder(java.io.File base, java.io.File target) {
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps a sibling from matching: without it, base "/a/tracks"
            // would accept "/a/tracks2/x".
            if (!basePath.endsWith(java.io.File.separator)) {
                basePath = basePath + java.io.File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks the backup with the latest parsable stamp and makes it the local database. If no
     * backup parses, local files are left unchanged.
     */
    public final void downloadLatestDb(FileList list) {
        java.io.File dest = null;
        File origin = null;
        long lastDate = 0;
        for (File f : list.getFiles()) {
            String name = f.getName();
            if (name.startsWith("oruxmapstracks.db")) {
                String str = name.substring(17);
                Date date;
                try {
                    date = dateFormat.parse(str);
                    // The strict comparison keeps the first file listed when two share the same
                    // stamp.
                    if (date != null && date.getTime() > lastDate) {
                        lastDate = date.getTime();
                        origin = f;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (origin != null) {
            dest = new java.io.File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
            // Before downloading, the current DB is renamed to the "_old" name, replacing any
            // previous "_old". Only one previous copy is kept, and the rename results are not
            // checked.
            if (dest.exists()) {
                java.io.File old = new java.io.File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db" + "_old");
                if (old.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    old.delete();
                }
                //noinspection ResultOfMethodCallIgnored
                dest.renameTo(old);
            }
            OutputStream osdb = SafFileHelper.openOutputStreamFor(Aplicacion.instance, dest, false);
            if (osdb != null) {
                driveClient.downloadFile(origin, osdb);
            }
        }
        // This is the normal end of a restore, whether or not a DB backup was found.
        doneLatch.countDown();
    }

    /**
     * Posted with id 29, so it replaces the progress notification. With both flags false, it
     * neither auto-cancels nor limits its alert to once.
     */
    public final void showDoneNotification(final boolean success) {
        NotificationCompat.Builder b = createNotification(false, false,
                success ? R.drawable.ic_stat_notify_backup_restore_done : R.drawable.ic_stat_notify_backup_restore_language);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        b.setContentTitle(getStringResource(R.string.done));
        int idstr;
        if (success) {
            if (restMode) idstr = R.string.working_drive_rest_done_ok;
            else idstr = R.string.working_drive_done_ok;
        } else {
            if (restMode) idstr = R.string.working_drive_rest_done_ko;
            else idstr = R.string.working_drive_done_ko;
        }
        // The content text appends the current date and time. The expanded text below repeats the
        // same message without it.
        b.setContentText(getStringResource(idstr) + " " + new Date());
        if (success) {
            if (restMode) idstr = R.string.working_drive_rest_done_ok;
            else idstr = R.string.working_drive_done_ok;
        } else {
            if (restMode) idstr = R.string.working_drive_rest_done_ko;
            else idstr = R.string.working_drive_done_ko;
        }
        style.bigText(getStringResource(idstr));
        b.setStyle(style);
        NotificationManager mNotificationManager =
                (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            mNotificationManager.notify(29, b.build());
        }
    }
}
