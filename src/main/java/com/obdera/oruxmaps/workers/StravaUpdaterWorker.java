/*
 * Follows up an upload to Strava in the background: it checks whether the upload has become an
 * activity, records the activity id on the local track and sets the sport type. enqueueUpload
 * packs the ids, delay and sport type into the work input, and doWork reads them back and calls
 * syncUpload. syncUpload first checks the stored login and may go through refreshToken, which
 * saves a new token and calls syncUpload once more with refreshing disabled. Later attempts are
 * scheduled as new work requests with a longer delay, not as WorkManager retries.
 */
package com.obdera.oruxmaps.workers;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.ActivitySportType;
import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.authenticaton.model.LoginResult;
import com.teldarix.stravazpot.common.api.AuthenticationConfig;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.UploadStatus;

import java.util.concurrent.TimeUnit;

import unnamed.StravaAuth;
import unnamed.Track;
import unnamed.TrackDbOps;

public class StravaUpdaterWorker extends Worker {

    public StravaUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * waitMinutes is both the initial delay and the stored "minutes" value, so the next run knows
     * how long it waited and can grow the delay from it. The request runs only while a network is
     * connected.
     */
    public static void enqueueUpload(long trackID, long stravaUploadId, @Nullable String sportType, int waitMinutes) {
        Data inputData = new Data.Builder()
                .putLong("uploadId", stravaUploadId)
                .putLong("trackId", trackID)
                .putInt("minutes", waitMinutes)
                .putString("sportType", sportType)
                .build();
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(StravaUpdaterWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(waitMinutes, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(workRequest);

    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        // A missing "minutes" value is read as 1 and missing ids as -1. Success is returned
        // whatever happened, so WorkManager never reruns this request itself.
        syncUpload(true, inputData.getLong("uploadId",-1),inputData.getString("sportType"), inputData.getInt("minutes",1), inputData.getLong("trackId", -1));
        return Result.success();
    }

    /**
     * Trades the stored refresh token for a new access token, using app credentials from string
     * resources; the client id resource must parse as an int. If the call throws, result stays
     * null and nothing more happens.
     */
    public final void refreshToken(LoginData log) {
        AuthenticationConfig config = AuthenticationConfig.create().build();
        AuthenticationAPI api = new AuthenticationAPI(config);
        LoginResult result = null;
        try {
            result = api.refreshToken(AppCredentials.with(Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli)), Aplicacion.instance.getString(R.string.strava_sec))).with(log.refreshToken).execute();
        } catch (Exception e) {
        }

        if (result != null) {
            log = new LoginData(result.getToken(), result.getRefresh_token(), result.getExpires_at());

            // The display name joins the first and last names where present, e.g. "Ana" and "Ruiz"
            // give "Ana Ruiz". With only a last name the result is " Ruiz", with a leading space.
            String userFirstName = (result.getAthlete() != null && result.getAthlete().getFirstName() != null) ? result.getAthlete().getFirstName() : "";
            if (result.getAthlete() != null && result.getAthlete().getLastName() != null)
                userFirstName += " " + result.getAthlete().getLastName();
            String nombre = userFirstName;
            TokenStore.saveToken(getApplicationContext(), "STRAVA_STATS_PREFERENCES", log.token.toString(), result.getRefresh_token(), result.getExpires_at(), nombre);

            Data inputData = getInputData();
            // Passing false means that if the reloaded login is still expired, syncUpload returns
            // instead of refreshing again, so each run refreshes at most once.
            syncUpload(false, inputData.getLong("uploadId",-1),inputData.getString("sportType"), inputData.getInt("minutes",1), inputData.getLong("trackId", -1));

        }
    }

    public final void syncUpload(boolean canRefresh, long uploadId, String sportTypeString, int estimatedTime, long trackId) {
        LoginData log = StravaAuth.loadStoredLogin(getApplicationContext());
        if (log == null) return;
        // expires is multiplied by 1000 and compared with the millisecond clock, so it is treated
        // as seconds. An expired login always returns here: either the refresh re-runs the check
        // itself, or the run ends silently when there is no refresh token or refreshing is not
        // allowed.
        if (log.expires * 1000L < System.currentTimeMillis()) {
            if (log.refreshToken != null) {
                if (!canRefresh) {
                    return;
                }
                refreshToken(log);
            }
            return;
        }


        StravaConfig config = StravaConfig.withToken(log.token).build();
        UploadAPI api = new UploadAPI(config);
        try {
            ActivitySportType sportType = ActivitySportType.fromRawValue(sportTypeString);
            UploadStatus status = api.checkUploadStatus(uploadId).execute();
            // A non-null activity id means the upload has been processed. The local track is
            // updated and the sport type is changed only in this case.
            if (status != null && status.getActivityID() != null) {
                long activityId = status.getActivityID();
                Track track = TrackDbOps.loadTrack(trackId, false,false,false);
                if (track != null) {
                    track.stravaId = activityId;
                    TrackDbOps.removeTrackInBackground(track);
                }
                // WORKOUT is left alone; any other parsed sport type is sent as an update to the
                // new activity.
                if (!sportType.equals(ActivitySportType.WORKOUT)) {
                    ActivityAPI activityAPI = new ActivityAPI(config);
                    activityAPI.updateActivity(activityId).changeSportType(sportType).execute();
                }
            } else {
                // the upload is not processed yet: retry later with a longer wait
                if (estimatedTime < 16) {
                    enqueueUpload(trackId, uploadId, sportTypeString, estimatedTime * 4);
                } else {
                    Aplicacion.instance.showToastResourceOnMain(R.string.cant_update_strava, Toast.LENGTH_SHORT, 3);
                }
            }
        } catch (Exception e) {
            // a network or server error: retry later in the same way as an unprocessed upload
            if (estimatedTime < 16) {
                enqueueUpload(trackId, uploadId, sportTypeString, estimatedTime * 4);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.cant_update_strava, Toast.LENGTH_SHORT, 3);
            }
        }
    }
}
