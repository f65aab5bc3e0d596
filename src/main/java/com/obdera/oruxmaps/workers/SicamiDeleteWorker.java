/*
 * Deletes tracks on the remote service by their server ids, in one WorkManager job per batch of at
 * most 500 ids. Each job needs a network connection. While the session is invalid the job asks to
 * be retried. Otherwise it removes the ids carried in its input and posts a notification when at
 * least one track was removed.
 */
package com.obdera.oruxmaps.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.MultiTrackUploader;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.OneTimeWorkRequest;
import unnamed.Track;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class SicamiDeleteWorker extends Worker {

    public SicamiDeleteWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Only tracks with a server id of 0 or more are queued. The return value is the number of ids
     * queued, not how many were deleted. Example: 1,203 ids become batches of 500, 500 and 203,
     * which means three enqueued jobs.
     */
    public static int deleteInBatches(List<Track> tracks) {
        List<Long> list = new ArrayList<>();
        for (Track tr : tracks) {
            final long id = tr.serverId;
            if (id > -1) list.add(id);
        }
        final int total = list.size();
        while (!list.isEmpty()) {
            // enqueue the remote ids in batches of 500
            List<Long> sub = list.subList(0, Math.min(500, list.size()));
            long[] extractedTracks = new long[sub.size()];
            for (int i = 0; i < sub.size(); i++) {
                extractedTracks[i] = sub.get(i);
            }
            // The remainder is kept as a subList view of the original list, and an empty list ends
            // the loop.
            if (list.size()<=500) list = Collections.emptyList();
            else list = list.subList(500, list.size());
            enqueueDelete(extractedTracks);
        }
        return total;
    }

    /**
     * The request has no tag or unique name, so every batch runs independently and none replaces
     * another.
     */
    public static void enqueueDelete(long[] deletedTracks) {
        Data inputData = new Data.Builder()
                .putLongArray("tracks", deletedTracks).build();
        WorkRequest genBkRequest = new OneTimeWorkRequest.Builder(SicamiDeleteWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(0L, TimeUnit.MINUTES)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(genBkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Result.retry makes WorkManager run the job again later, so the ids in the input are not
        // lost while the session is invalid.
        if (!Aplicacion.instance.getSession().isValid()) return Result.retry();
        deleteQueuedTracks();
        return Result.success();
    }

    public final void deleteQueuedTracks() {
        boolean sessionOn = Aplicacion.instance.getSession().isValid();
        // Without a session this returns without deleting; doWork checks the session first and
        // asks for a retry so the ids are kept.
        if (!sessionOn) return;
        MultiTrackUploader mtu = new MultiTrackUploader();
        long[] tracks = getInputData().getLongArray("tracks");
        int rr = 0;
        if (tracks != null) {
            rr = mtu.removeRemoteTracks(tracks);
        }
        // No notification appears when nothing was removed or when the input had no id array.
        // Priority 0 is NotificationCompat.PRIORITY_DEFAULT.
        if (rr > 0) {
            final NotificationCompat.Builder b =
                    new NotificationCompat.Builder(Aplicacion.instance, "gen_chan")
                            .setSmallIcon(R.drawable.botones_orux)
                            .setContentTitle(Aplicacion.instance.getString(R.string.delete_sic))
                            .setContentText(Aplicacion.instance.getString(R.string.delete_sic_msg,
                                    rr))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(Aplicacion.instance.getString(R.string.delete_sic_msg,
                                            rr)))
                            .setAutoCancel(true)
                            .setPriority(0);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(Aplicacion.instance);
            mNotificationManager.notify(666, b.build());
        }
    }
}
