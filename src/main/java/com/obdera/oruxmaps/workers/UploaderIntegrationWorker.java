/*
 * Uploads one track to each of a list of named services in the background, once a network is
 * available. enqueueUploadToServers stores the track id and the service names as work input.
 * doWork reads them back and hands each trimmed name, in array order, to the matching uploader on
 * the worker thread. Names with no matching case are skipped; the work fails only when the name
 * array is missing.
 */
package com.obdera.oruxmaps.workers;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.JsonTrackUploader;
import com.obdera.oruxmaps.actividades.integracion.MapMyTracksUploader;
import com.obdera.oruxmaps.actividades.integracion.MultiTrackUploader;
import com.obdera.oruxmaps.actividades.integracion.OsmGpxUploader;
import com.obdera.oruxmaps.actividades.integracion.StravaUploader;
import com.obdera.oruxmaps.actividades.integracion.TrainingSiteUploader;
import com.obdera.oruxmapsIGN.R;

import unnamed.ProfileUtils;

public class UploaderIntegrationWorker extends Worker {

    public UploaderIntegrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    /**
    *  Enqueue the upload to Servers in background
    *
    *  @param servers String[] with servers to upload
    *  @param trackId Track id to upload.
    */
    public static void enqueueUploadToServers(String[] servers, long trackId) {
        // The keys "trackid" and "servers" must match the ones read in doWork.
        Data inputData = new Data.Builder()
                .putLong("trackid", trackId)
                .putStringArray("servers", servers)
                .build();
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(UploaderIntegrationWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();

        WorkManager.getInstance(Aplicacion.instance).enqueue(workRequest);

    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        // A missing track id is read as -1 and passed on to the uploaders unchanged.
        long lid = inputData.getLong("trackid",-1);
        String[] servidores = inputData.getStringArray("servers");

        if (servidores == null) return Result.failure();

        for (int i=0;i<servidores.length; i++) {
            String serv = servidores[i];
            servidores[i] = "";

            // Trimming lets entries with surrounding spaces match, but matching is case-sensitive:
            // "strava" reaches default and is skipped.
            switch (serv.trim()) {
                case "SICAMI":
                case "OruxMaps/SICAMI":
                case "OruxMaps":
                    // All three names take this path. A valid session is required; otherwise a
                    // toast is shown and nothing is uploaded.
                    if (Aplicacion.instance.getSession().isValid())
                        new MultiTrackUploader().upload(lid, false);
                    else {
                        Aplicacion.instance.showToastResourceOnMain(R.string.om_error_login_sicami,
                                Toast.LENGTH_SHORT, 3);
                    }

                    break;
                case "Strava":
                    // The Strava file format comes from the current profile's "str_t_fi"
                    // preference, and is "GPX" when that preference is unset.
                    String formato = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("str_t_fi", "GPX");
                    StravaUploader stravaUploader = new StravaUploader(formato);
                    stravaUploader.upload(lid, true);
                    break;
                case "MapMyTracks":
                    MapMyTracksUploader mmtu = new MapMyTracksUploader();
                    mmtu.upload(lid,true);
                    break;
                case "OpenStreetMaps":
                    OsmGpxUploader oo = new OsmGpxUploader();
                    oo.upload(lid,true);
                    break;
                case "Trainingstagebuch":
                    // One uploader class serves two services: the constructor gets false here for
                    // Trainingstagebuch and true below for VeloHero.
                    TrainingSiteUploader tsu = new TrainingSiteUploader(false);
                    tsu.upload(lid,true);
                    break;
                case "VeloHero":
                    TrainingSiteUploader tsu2 = new TrainingSiteUploader(true);
                    tsu2.upload(lid,true);
                    break;
                case "IBP index":
                    JsonTrackUploader jtu = new JsonTrackUploader();
                    jtu.upload(lid,true);
                    // no break
                default:
                    break;

            }
        }
        // Success is reported even when names were unknown or a login was missing, since the
        // results of the upload calls are not checked.
        return Result.success();
    }
}
