/*
 * Runs a Google Drive backup or restore of the track files and the tracks database as queued
 * background work, with the intent action choosing which. onHandleWork shows a foreground
 * notification, starts a silent sign-in, then blocks on a one-count latch while Drive callbacks
 * walk a chain. The chain finds or creates the oruxmaps_bk folder, then its oruxmaps_tracks_bk
 * folder, then uploads or downloads files. Each terminal step, success or error, counts the latch
 * down, and the shared result flag then picks the final notification. Backups store their time in
 * the profile preference ldr_bku, which AlarmReceiver reads to decide when to queue the next one.
 */
package com.obdera.oruxmaps.actividades;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import com.obdera.oruxmaps.drive.DriveManager;
import unnamed.SafFileHelper;
import unnamed.NetworkUtils;
import unnamed.AppConstants;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;


public class DriveJobIntent extends JobIntentService {


    /**
     * Built from the signed-in account in onBackupSignedIn or onRestoreSignedIn. Every later Drive
     * step uses it, so those steps only run after sign-in succeeds.
     */
    public DriveManager dc;
    /**
     * Channel id for every notification this service posts; on Android O and later,
     * createNotificationBuilder registers it before use.
     */
    private static final String CHANNEL_DR = "channel_06";
    /**
     * Kept between updateForegroundState calls so the same builder, progress bar and alert-once
     * setting are reused; it is cleared when a run finishes.
     */
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Loaded from ldr_bku in onCreate and advanced after each database upload; uploadLocalFiles
     * compares file modification times against it.
     */
    public long lastBackupTime;
    /**
     * Age limit for database copies on Drive: deleteOldBackups removes copies whose date suffix is
     * older than this.
     */
    public long repeatTimeMillis;
    /**
     * Set from the intent action at the start of each run; it picks the download or upload icon
     * for the foreground notification.
     */
    public boolean restoring;
    /**
     * Formats and parses the date suffix of database copy names; with day precision, two backups
     * on the same day get the same name.
     */
    public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
    /**
     * Released by whichever step ends a run. onHandleWork replaces it with a fresh one-count latch
     * before each run, because a counted-down latch cannot be reset.
     */
    public CountDownLatch doneSignal = new CountDownLatch(1);
    /**
     * Backup failures and a failed database restore set this to false. It is reset at the start
     * of each run.
     */
    public boolean result = true;

    /**
     * All work uses job id 1009, as JobIntentService needs one id for every enqueue of this class;
     * a null intent is dropped.
     */
    public static void enqueue(Intent intent) {
        if (intent != null)
            JobIntentService.enqueueWork(Aplicacion.instance, DriveJobIntent.class, 1009, intent);
    }

    /**
     * Only the first oruxmaps_bk folder Drive returns is searched; with none, a new root folder is
     * created and the tracks folder is built inside it.
     */
    private void handleBackupFolders(FileList result) {
        if (result.getFiles() == null || result.getFiles().size() == 0) {
            createBackupFolder();
        } else {
            for (File f : result.getFiles()) {
                searchTracksFolders(f.getId());
                break;
            }
        }
    }

    private void onBackupFolderReadError(Exception e) {
        Log.e("om-dr", "error reading folders");
        doneSignal.countDown();
        result = false;
    }

    private void onBackupSignedIn(GoogleSignInAccount googleSignInAccount) {
        dc = DriveManager.fromAccount(this, googleSignInAccount);
        // The success listener is given the manager's executor, so the synchronous Drive calls
        // chained from it run there rather than on the Tasks API's default thread.
        dc.listFoldersAsync(null, "oruxmaps_bk")
                .addOnSuccessListener(dc.getExecutor(), (result) -> {
                    handleBackupFolders(result);
                })
                .addOnFailureListener((e) -> {
                    onBackupFolderReadError(e);
                });

    }

    private void onBackupSignInError(Exception e) {
        Log.e("om-dr", "error signin");
        doneSignal.countDown();
        result = false;
    }

    /**
     * Restore needs an existing backup: with no oruxmaps_bk folder the run ends without
     * downloading, and only the first folder found is searched.
     */
    private void handleRestoreFolders(FileList result) {
        if (result.getFiles() == null || result.getFiles().size() == 0) {
            doneSignal.countDown();
        } else {
            for (File f : result.getFiles()) {
                searchRestoreTracksFolders(f.getId());
                break;
            }
        }
    }

    private void onRestoreFolderReadError(Exception e) {
        doneSignal.countDown();
    }

    private void onRestoreSignedIn(GoogleSignInAccount googleSignInAccount) {
        dc = DriveManager.fromAccount(this, googleSignInAccount);
        dc.listFoldersAsync(null, "oruxmaps_bk")
                .addOnSuccessListener(dc.getExecutor(), (result) -> {
                    handleRestoreFolders(result);
                })
                .addOnFailureListener((e) -> {
                    onRestoreFolderReadError(e);
                });

    }

    /**
     * A sign-in failure during restore only releases the latch; result is left as it is.
     */
    private void onRestoreSignInError(Exception e) {
        doneSignal.countDown();
    }

    /**
     * Returning true asks JobIntentService to reschedule this work if the system stops it before
     * onHandleWork returns.
     */
    @Override
    public boolean onStopCurrentWork() {
        return true;
    }

    /**
     * Posted under id 999, separate from foreground id 21, so it stays after stopForeground. The
     * short text adds the current time; the expanded text leaves it out.
     */
    public final void showResultNotification(boolean result) {
        NotificationCompat.Builder mBuilder = createNotificationBuilder( false, false,
                result? R.drawable.ic_cloud_done : R.drawable.ic_cloud_error);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        mBuilder.setContentTitle(getString(R.string.done));
        mBuilder.setContentText(getString(result?R.string.working_drive_done_ok:R.string.working_drive_done_ko) + " " + (new Date()).toString());
        bigTextStyle.bigText(getString(result? R.string.working_drive_done_ok:R.string.working_drive_done_ko));
        mBuilder.setStyle(bigTextStyle);
        /*  Sendar notificacion */
        NotificationManager notificationManager = (NotificationManager)Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager!=null) notificationManager.notify(999, mBuilder.build());
    }

    /**
     * Uses the same id 999 as the result notification, so a network refusal replaces an earlier
     * result message.
     */
    public final void showWifiErrorNotification() {
        NotificationCompat.Builder mBuilder = createNotificationBuilder( false, false,
                R.drawable.ic_cloud_error);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        mBuilder.setContentTitle(getString(R.string.done));
        mBuilder.setContentText(getString(R.string.drive_err_wifi) + " " + (new Date()).toString());
        bigTextStyle.bigText(getString(R.string.drive_err_wifi));
        mBuilder.setStyle(bigTextStyle);
        /*  Sendar notificacion */
        NotificationManager notificationManager = (NotificationManager)Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager!=null) notificationManager.notify(999, mBuilder.build());
    }


    public final void loadPreferences(){

        SharedPreferences preferences = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);

        // Retention in days is raised to at least one and defaults to 32.
        int intervalDays = Math.max(1, PreferenceUtils.getInt(preferences,"dr_bk_r", 32));
        // The L suffixes keep the product in long: 32 days gives 2,764,800,000 ms, which is past
        // the int maximum of 2,147,483,647.
        this.repeatTimeMillis = intervalDays*24L*60*60*1000L;

        this.lastBackupTime = preferences.getLong("ldr_bku",0);

    }

    /**
     * With finished false, it posts or refreshes the ongoing foreground notification. With
     * finished true, it leaves foreground but keeps that notification, drops the builder so the
     * next run builds a new one, and posts the result notification.
     */
    public final void updateForegroundState(boolean finished, boolean isOk){

        if (finished) {
            // Set finish notification
            stopForeground(false);
            notificationBuilder = null;
            showResultNotification(isOk);
            return;
        }

        // Set foreground notification
        if (this.notificationBuilder == null) {
            notificationBuilder = createNotificationBuilder( true, true,
                    restoring ? R.drawable.ic_down : R.drawable.ic_upload);
            // Indeterminate bar: the max of 100 and the progress of 0 are ignored while
            // indeterminate.
            notificationBuilder.setProgress(100, 0, true);
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

        notificationBuilder.setContentTitle(getString(R.string.working));
        notificationBuilder.setContentText(getString(R.string.working_drive));

        style.bigText(getString(R.string.working_drive));
        notificationBuilder.setStyle(style);

        // Puts the service in the foreground under id 21 while the Drive work runs.
        startForeground(21, notificationBuilder.build());
    }





    @Override
    public void onHandleWork(Intent intent) {

        String action = intent.getAction();

        // Set before updateForegroundState so the foreground icon matches the action.
        this.restoring = "drive_restore".equals(intent.getAction());

        // A null action also ends here with the Wi-Fi message. This return happens before the
        // latch or the foreground notification are touched.
        if (!isNetworkAllowed() || action == null ) {
            Log.e("om-dr", "no wifi");
            showWifiErrorNotification();
            return;
        }

        // A fresh latch and result for this run are set before sign-in starts, because its
        // callbacks count down and write these fields.
        this.doneSignal = new CountDownLatch(1);
        this.result = true;
        updateForegroundState(false, false);

        switch (action) {

            case "drive_backup":
                startBackupSignIn();
                break;

            case "drive_restore":
                startRestoreSignIn();
                break;

            // Only the two actions above are handled; any other throws before the wait.
            default:
                throw new RuntimeException("error!");
        }

        // Blocks this worker thread until a step counts the latch down; an interrupt ends the wait
        // early and the run finishes with the current result.
        try {
            this.doneSignal.await();
        } catch (InterruptedException ignored) {
        }

        updateForegroundState(true, this.result);
    }

    /**
     * Allowed when the Wi-Fi-only setting is off, or when it is on and Wi-Fi is connected.
     */
    public final boolean isNetworkAllowed() {
        return !Aplicacion.instance.settings.driveWifiOnly || NetworkUtils.isWifiConnected();
    }

    @NonNull
    public final NotificationCompat.Builder createNotificationBuilder(boolean ongoing, boolean onlyFirst, int iconId){

        // Ongoing notifications cannot be swiped away and do not auto-cancel; finished ones do the
        // reverse. onlyFirst stops repeated foreground updates from alerting again.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_DR);
        mBuilder.setOngoing(ongoing);
        mBuilder.setAutoCancel(!ongoing);
        mBuilder.setSmallIcon(iconId);
        mBuilder.setShowWhen(true);
        mBuilder.setOnlyAlertOnce(onlyFirst);

        // On O and later, a channel must exist before posting. Registering the same id again only
        // updates it, and its sound is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_DR, getString(R.string.app_name),  NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.working));
            channel.setSound(null,null);
            NotificationManager notificationManager = (NotificationManager)Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager!=null) notificationManager.createNotificationChannel(channel);
        }

        return mBuilder;
    }

    /**
     * Creates the root folder at Drive root (null parent), then moves on to the tracks folder; a
     * null id or an IOException ends the run as failed.
     */
    public final void createBackupFolder() {

        try {
            String fid = dc.createFolder(null, "oruxmaps_bk");
            if (fid != null) {
                createTracksFolder(fid);
            } else {
                Log.e("om-dr", "doDriveBackupCreateOruxFolder");
                doneSignal.countDown();
                result = false;
            }
        } catch (IOException e) {
            Log.e("om-dr", "exception doDriveBackupCreateOruxFolder");
            doneSignal.countDown();
            result = false;
        }
    }

    /**
     * The tracks folder is created inside parentId; on success the new, empty folder goes straight
     * to listing and upload.
     */
    public final void createTracksFolder(String parentId) {
        try {
            String fid = dc.createFolder(parentId, "oruxmaps_tracks_bk");
            if (fid != null) {
                searchTracksFolder(fid);
            } else {
                Log.e("om-dr", "doDriveBackupCreateTracksFolder");
                doneSignal.countDown();
                result = false;
            }
        } catch (IOException e) {
            Log.e("om-dr", "exception doDriveBackupCreateTracksFolder");
            doneSignal.countDown();
            result = false;
        }
    }

    /**
     * Ends a successful backup: the latch is released after the loop, whatever was deleted.
     */
    public final void deleteOldBackups(FileList fl) {
        for (File f : fl.getFiles()) {
            if (f.getName().startsWith("oruxmapstracks.db")) {
                // The prefix oruxmapstracks.db is 17 characters, so substring(17) leaves the
                // yyyy_MM_dd suffix; a suffix that does not parse is skipped by the empty catch.
                String fdate = f.getName().substring(17);
                try {
                    Date stamp = sdf.parse(fdate);
                    if (stamp == null) continue;
                    // With the 32-day default, a copy dated 40 days ago is deleted and one dated
                    // 10 days ago is kept.
                    if ((System.currentTimeMillis() - stamp.getTime()) > repeatTimeMillis) {
                        dc.deleteFile(f.getId());
                    }
                } catch (Exception ignored) {
                }
            }
        }
        doneSignal.countDown();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        loadPreferences();
    }

    /**
     * Lists the tracks folder's contents and hands them to the upload so local names can be
     * compared with what Drive already holds.
     */
    public final void searchTracksFolder(String id) {
        try {
            FileList fl = dc.listFiles(id,null);
            uploadLocalFiles(id, fl);
        } catch (IOException e) {
            Log.e("om-dr", "exception doDriveBackupSearchFilesInTracksFolder");
            doneSignal.countDown();
            result = false;
        }
    }

    public final void startBackupSignIn(){
        DriveManager.silentSignIn2(this)
                .addOnSuccessListener((result) -> {
                    onBackupSignedIn(result);
                })
                .addOnFailureListener((e) -> {
                    onBackupSignInError(e);
                });
    }

    /**
     * Every matching oruxmaps_tracks_bk folder is listed and uploaded into, unlike the root
     * lookup, which stops at the first.
     */
    public final void searchTracksFolders(String id) {
        try {
            FileList fl = dc.queryFolders(id, "oruxmaps_tracks_bk");
            if (fl.getFiles() == null || fl.getFiles().size() == 0) {
                createTracksFolder(id);
            } else {
                for (File f : fl.getFiles()) {
                    searchTracksFolder(f.getId());
                }
            }
        } catch (IOException e) {
            Log.e("om-dr", "exception searching Tracks folder");
            doneSignal.countDown();
            result = false;
        }
    }

    /**
     * The upload name is the base name plus today's date; ldr_bku is saved only after the upload
     * call returns without an exception.
     */
    public final void uploadDatabase(String id, FileList fl) {

        java.io.File bdFile = new java.io.File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
        if (bdFile.exists()) {
            String fileName = "oruxmapstracks.db" + sdf.format(new Date());
            try {
                dc.uploadFile(bdFile, fileName, id, "application/vnd.sqlite3");
                lastBackupTime = System.currentTimeMillis();
                ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName).putLong("ldr_bku", lastBackupTime).apply();
                // Pruning uses the listing taken before this upload, so the copy just sent is not
                // in it.
                deleteOldBackups(fl);
            } catch (IOException e) {
                Log.e("om-dr", "exception doDriveBackupUploadDB");
                doneSignal.countDown();
                result = false;
            }

        } else {
            Log.e("om-dr", "doDriveBackupUploadDB");
            doneSignal.countDown();
            result = false;
        }
    }

    /**
     * If the local tracks directory gives a null listing, no files are uploaded and the run goes
     * straight to the database upload.
     */
    public final void uploadLocalFiles(String id, FileList fl) {
        java.io.File[] userDir = new java.io.File(Aplicacion.instance.settings.tracksDir).listFiles();
        if (userDir != null)
            for (java.io.File storedFile : userDir) {
                boolean ya=false;
                String filename = storedFile.getName();
                if (storedFile.isDirectory() || filename.startsWith("oruxmapstracks.db")) {
                    continue; // directory or database
                }

                // A file last changed before the last backup is uploaded again only if Drive has
                // no file with the same name; newer files are always uploaded.
                if (lastBackupTime > storedFile.lastModified()) { // not modified since last backup: skip file if already in Drive
                    for (File f : fl.getFiles()) {
                        if (filename.equals(f.getName())) {
                            ya = true;
                            break;
                        }
                    }
                    if (ya) continue;
                }
                // A failed single-file upload is ignored and does not change result.
                try {
                    dc.uploadFile(storedFile, null, id, "text/plain");
                } catch (IOException e) {
                }
            }

        uploadDatabase(id, fl);

    }

    /**
     * Restores the newest dated database copy from the listing.
     */
    public final void downloadDatabase(FileList fl) {

        File found = null;
        long foundStamp = 0;

        for (File f : fl.getFiles()) {
            String finalFileName = f.getName();
            if(finalFileName.startsWith("oruxmapstracks.db")){
                String fdate = finalFileName.substring(17);
                try {
                    Date stamp = sdf.parse(fdate);
                    if (stamp == null) continue;
                    // foundStamp starts at 0, so each parsed date must be strictly later than the
                    // best so far; on equal dates the first one listed is kept.
                    if (stamp.getTime()<=foundStamp) continue;
                    foundStamp = stamp.getTime();
                    found = f;
                }catch (Exception ignored) {}
            }
        }

        if (found != null) {

            java.io.File bdFileOld = new java.io.File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
            java.io.File bdFileBk = new java.io.File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db_old");
            boolean moved = false;
            // The current database is moved to oruxmapstracks.db_old, replacing any earlier _old
            // copy, so a failed download can put it back.
            if (bdFileOld.exists()) {
                if (bdFileBk.exists()) bdFileBk.delete();
                moved = bdFileOld.renameTo(bdFileBk);
            }
            OutputStream fop = SafFileHelper.openOutputStreamFor(Aplicacion.instance, bdFileOld, false);
            // A null stream counts as failure without calling Drive.
            boolean ok = fop != null && dc.downloadFile(found, fop).booleanValue();
            // On failure, the written file is deleted and the saved copy renamed back, but only if
            // the earlier move succeeded.
            if (!ok) {
                if (moved) {
                    bdFileOld.delete();
                    bdFileBk.renameTo(bdFileOld);
                }
                result = false;
            }

        }
        // Ends the restore whether or not a dated copy was found.
        doneSignal.countDown();
    }

    /**
     * An IOException while listing ends the restore without changing result.
     */
    public final void searchRestoreTracksFolder(String id) {
        try {
            FileList fl = dc.listFiles(id,null);
            downloadFiles(id, fl);
        } catch (IOException e) {
            doneSignal.countDown();
        }
    }

    public final void startRestoreSignIn(){
        DriveManager.silentSignIn2(this)
                .addOnSuccessListener((result) -> {
                    onRestoreSignedIn(result);
                })
                .addOnFailureListener((e) -> {
                    onRestoreSignInError(e);
                });
    }

    /**
     * Each tracks folder found is downloaded from; with none, the restore ends.
     */
    public final void searchRestoreTracksFolders(String id) {
        try {
            FileList fl = dc.queryFolders(id, "oruxmaps_tracks_bk");

            if (fl.getFiles() == null || fl.getFiles().size() == 0) {
                doneSignal.countDown();
            } else {
                for (File f : fl.getFiles()) {
                    searchRestoreTracksFolder(f.getId());
                }
            }

        } catch (IOException e) {
            doneSignal.countDown();
        }
    }

    /**
     * Downloads only names absent from the local tracks directory, so local files are not
     * overwritten. Database copies are skipped here and left to downloadDatabase, and a null local
     * listing skips all track downloads.
     */
    public final void downloadFiles(String id, FileList fl) {
        java.io.File[] uDir = new java.io.File(Aplicacion.instance.settings.tracksDir).listFiles();
        if (uDir != null)
            for (File f : fl.getFiles()) {
                String finalFileName = f.getName();
                if (finalFileName.startsWith("oruxmapstracks.db")) continue;
                boolean ya = false;
                for (java.io.File j : uDir) {
                    if (finalFileName.equals(j.getName())) {
                        ya = true;
                        break;
                    }
                }
                if (ya) continue;
                java.io.File bf = new java.io.File(Aplicacion.instance.settings.tracksDir, finalFileName);
                // A file whose stream cannot be opened is skipped, and the download's return value
                // is not checked.
                OutputStream fos = SafFileHelper.openOutputStreamFor(Aplicacion.instance, bf, false);
                if (fos == null) continue;
                dc.downloadFile(f, fos);
            }
        downloadDatabase(fl);
    }

}
