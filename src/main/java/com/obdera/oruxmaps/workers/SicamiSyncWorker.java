/*
 * Uploads local tracks that the remote service does not list yet, limited to the configured
 * folders, and reports the result. The job runs on demand or periodically, and each run needs a
 * network connection. A run searches the remote tracks, compares them with every local track by
 * server id, uploads the missing ones and counts new tracks. It then posts a notification or a
 * message. On a failed search it posts an error notification instead and stops early. A run
 * without a valid session does nothing but still returns success.
 */
package com.obdera.oruxmaps.workers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.MultiTrackUploader;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmapsIGN.R;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import unnamed.EventType;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import unnamed.ProfileUtils;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackLogger;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import unnamed.WptFolders;

public class SicamiSyncWorker extends Worker {

    /**
     * Folder names read from "sicami_sync_fol". A "---" entry selects tracks from every folder.
     */
    public final Set<String> sicamiFolders;

    public SicamiSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // When the preference is absent, the default is a one-element set holding
        // WptFolders.validFolder("--@").
        sicamiFolders = prefs.getStringSet("sicami_sync_fol", new TreeSet<>(Collections.singletonList(WptFolders.validFolder("--@"))));
    }

    public static void cancelSyncWork() {
        // Cancels only the periodic work, which carries the "sync-sicami" tag. A runSyncNow
        // request has no tag and is not affected.
        WorkManager.getInstance(Aplicacion.instance).cancelAllWorkByTag("sync-sicami");
    }

    public static void runSyncNow() {
        WorkRequest runSyncRequest = new OneTimeWorkRequest.Builder(SicamiSyncWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(0L, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(runSyncRequest);
    }

    /**
     * The period is in hours and the initial delay in minutes. With KEEP, an already-scheduled
     * periodic sync keeps its old timing, so cancelSyncWork must run first for new values to take
     * effect.
     */
    public static void schedulePeriodicSync(int delayInMinutes, int period) {
        PeriodicWorkRequest runSynRequest = new PeriodicWorkRequest.Builder(SicamiSyncWorker.class,
                period, TimeUnit.HOURS)
                .setInitialDelay(delayInMinutes, TimeUnit.MINUTES)
                .addTag("sync-sicami")
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(Aplicacion.instance).
                enqueueUniquePeriodicWork("sync-sicami", ExistingPeriodicWorkPolicy.KEEP, runSynRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        syncSicamiTracks();
        return Result.success();
    }


    /**
     * A negative id means the track was never uploaded, so it counts as missing from the server.
     * Otherwise the search result is scanned linearly for a matching id.
     */
    public final boolean isTrackNotSearched(long id, SearchTracksMessageHandler.SearchResult searchResult) {
        if (id < 0) return true;
        for (SearchTracksMessageHandler.TrackSearched ts : searchResult.tracks) {
            if (id == ts.id) return false;
        }
        return true;
    }

    private void syncSicamiTracks() {
        boolean sessionOn = Aplicacion.instance.getSession().isValid();
        // A run without a session returns here, and doWork still reports success. Unlike the
        // delete worker, this worker does not ask for a retry.
        if (!sessionOn) return;
        MultiTrackUploader mtu = new MultiTrackUploader();
        // get all tracks
        List<Track> tlocal = TrackDbOps.loadAllTracks(false, false);
        SearchTracksMessageHandler.SearchResult srr = mtu.searchTracks();
        // A null search result or a positive error code gets an error notification and stops the
        // run before any upload. No event is posted on this path.
        if (srr == null || srr.error > 0) {
            String[] err = Aplicacion.instance.getResources().getStringArray(R.array.mt_errors);
            String msgErr = "";
            // The error text is added only when the code indexes into mt_errors. A null result
            // shows the generic message alone.
            if (srr != null && srr.error < err.length) msgErr = ": " + err[srr.error];
            String msCM = Aplicacion.instance.getString(R.string.err_sync_sic) + msgErr;
            final NotificationCompat.Builder b =
                    new NotificationCompat.Builder(Aplicacion.instance, "gen_chan")
                            .setSmallIcon(R.drawable.botones_orux)
                            .setContentTitle(Aplicacion.instance.getString(R.string.auto_sync_sic))
                            .setContentText(msCM)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msCM))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(Aplicacion.instance);
            mNotificationManager.notify(666, b.build());
            return;
        }
        long curr = -1;
        if (Aplicacion.instance.settings.useCurrentTrack)
            curr = TrackLogger.getInstance().getCurrentTrack().dbId;
        // Without a current track, curr becomes -2,147,483,647, and the exclusion test below
        // compares each dbId against that value. When useCurrentTrack is off, curr starts at -1
        // and takes the same value.
        if (curr < 0) curr = -1 * Integer.MAX_VALUE;
        int nuploads = 0;
        // filter tracks not uploaded
        for (Track tr : tlocal) {
            // A track is uploaded only if all three hold: the server does not list its id, its
            // folder is selected (or "---" is), and it is not the current track.
            if (isTrackNotSearched(tr.serverId, srr)
                    && (sicamiFolders.contains("---") || sicamiFolders.contains(tr.folder)) && tr.dbId != curr) {
                // then upload
                tr.serverId = mtu.upload(tr.dbId, true);
                if (tr.serverId>-1) nuploads++;
            }
        }
        // check for new tracks
        int newt = mtu.countNewTracks(tlocal);
        // Example: 2 uploads and 3 new tracks give 5 > 0, so the notification reports both counts.
        // With 0 and 0, the same message goes to postErrorMessage instead.
        if (nuploads + newt > 0) {
            //send notification
            final NotificationCompat.Builder b =
                    new NotificationCompat.Builder(Aplicacion.instance, "gen_chan")
                            .setSmallIcon(R.drawable.botones_orux)
                            .setContentTitle(Aplicacion.instance.getString(R.string.auto_sync_sic))
                            .setContentText(Aplicacion.instance.getString(R.string.auto_sync_sic_msg,
                                    nuploads, newt))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(Aplicacion.instance.getString(R.string.auto_sync_sic_msg,
                                            nuploads, newt)))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(Aplicacion.instance);
            mNotificationManager.notify(666, b.build());
        } else {
            // nothing synced: post a message
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.auto_sync_sic_msg,
                    nuploads, newt), 0, 4);
        }
        // The event is posted only when the search succeeded, whether or not anything was
        // uploaded.
        Aplicacion.instance.eventBus.post(new EventType(1));
    }


}
