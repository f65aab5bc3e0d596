/*
 * Uploads a track file to Strava through the stravazpot client, using the stored login and
 * refreshing it first when its expiry time has passed. sendFile checks the token, calls
 * refreshAccessToken when needed and rereads the stored login. It then posts the file as a
 * Workout. When the upload id is positive, it queues a StravaUpdaterWorker job with the profile's
 * chosen sport type and records the id on the track. Every outcome is reported through showResult,
 * and each failure path returns -1.
 */
package com.obdera.oruxmaps.actividades.integracion;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.StravaUpdaterWorker;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.activity.model.ActivitySportType;
import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.authenticaton.model.LoginResult;
import com.teldarix.stravazpot.common.api.AuthenticationConfig;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;

import java.io.File;

import unnamed.ProfileUtils;
import unnamed.StravaAuth;
import unnamed.Track;
import unnamed.TrackDbOps;

public class StravaUploader extends TrackUploader {

    /**
     * Any string other than exactly "GPX" or "TCX" selects FIT, so lower-case "gpx" or "KML" both
     * give FIT; a null string throws NullPointerException on equals.
     */
    public StravaUploader(String stringFormat) {
        super(
                stringFormat.equals("GPX") ?
                        TrackFormat.GPX : stringFormat.equals("TCX")
                        ? TrackFormat.TCX : TrackFormat.FIT);
    }

    @Override
    public long sendFile(Track track, File file, boolean privacy) {
        LoginData loginData = StravaAuth.loadStoredLogin(Aplicacion.instance);
        if (loginData == null) {
            showResult(true, ": null token");
            return -1;

        } else if (loginData.expires * 1000L < System.currentTimeMillis()) {
            if (loginData.refreshToken == null) {
                showResult(true, ": no refresh token");
                return -1;
            }

            boolean isRefreshed = refreshAccessToken(loginData);
            if (!isRefreshed) {
                showResult(true, "error refresh token");
                return -1;
            }

            // refreshAccessToken reports only success or failure, so the login is read from
            // storage again to pick up the new token it saved.
            loginData = StravaAuth.loadStoredLogin(Aplicacion.instance);
            if (loginData == null) {
                showResult(true, "null token refresh");
                return -1;
            }

        }

        // This reverses the constructor's mapping: FIT and GPX map directly, and any other format
        // is sent as TCX.
        DataType dataType = format == TrackFormat.FIT ? DataType.FIT : format == TrackFormat.GPX ? DataType.GPX : DataType.TCX;
        UploadActivityType activityType = UploadActivityType.Workout;

        // The sport type comes from the profile's "strava_act_typ" preference, default "Workout";
        // it is not sent with the upload itself but handed to the worker queued below.
        ActivitySportType sportType = ActivitySportType.fromRawValue(
                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("strava_act_typ", "Workout"));

        StravaConfig config = StravaConfig.withToken(loginData.token).build();

        UploadAPI api = new UploadAPI(config);
        UploadStatus uploadStatus;
        try {
            uploadStatus = api.uploadFile(file)
                    .withDataType(dataType)
                    .withActivityType(activityType)
                    .withName(track.getName())
                    .withDescription(track.getDescription())
                    .isPrivate(true)
                    .hasTrainer(false)
                    .isCommute(false)
                    .withExternalID("orux_track")
                    .execute();
        } catch (Exception e) {
            showResult(true, e.getMessage() != null ? e.getMessage() : e.toString());
            return -1;
        }


        // The worker job is queued only for a positive upload id, the same condition under which
        // the id is stored on the track below.
        if (uploadStatus != null && uploadStatus.getId() > 0) {
            //programar upt por workManager
            StravaUpdaterWorker.enqueueUpload(
                    track.dbId, uploadStatus.getId(),
                    sportType.toString(), 1);
        }

        if (uploadStatus != null) {
            if (uploadStatus.getId() > 0) {
                // Storing the server id and saving the track in the background keeps the local
                // track linked to its Strava upload.
                track.serverId = uploadStatus.getId();
                TrackDbOps.saveOrInsertTrackInBackground(track);
                showResult(false, "");
                return track.serverId > 0 ? track.serverId : -1;
            } else {
                showResult(true, ": id == 0");
                return -1;
            }
        }
        showResult(true, ": null uploadStatus");
        return -1;
    }


    /**
     * Formats the ok or ko string resource with "Strava" plus msg, so ": null token" passes
     * "Strava: null token"; errors are posted with level 3 and successes with 1.
     */
    public final void showResult(boolean error, String msg) {
        Aplicacion.instance.postErrorMessage(Aplicacion.instance
                        .getString(error ? R.string.uploaded_track_ko : R.string.uploaded_track_ok, "Strava" + msg),
                0, error ? 3 : 1);
    }

    /**
     * Exchanges the stored refresh token for a new login, using the app id and secret from string
     * resources. A bad id string, a network error or any other exception is swallowed and ends as
     * false.
     */
    public final boolean refreshAccessToken(LoginData loginData) {
        AuthenticationConfig config = AuthenticationConfig.create().build();
        AuthenticationAPI authAPI = new AuthenticationAPI(config);
        LoginResult loginResult = null;
        try {
            loginResult =
                    authAPI.refreshToken(AppCredentials.with(Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli)),
                                    Aplicacion.instance.getString(R.string.strava_sec)))
                            .with(loginData.refreshToken)
                            .execute();
        } catch (Exception ignored) {
        }
        if (loginResult == null) {
            return false;
        }

        LoginData data = new LoginData(loginResult.getToken(), loginResult.getRefresh_token(),
                loginResult.getExpires_at());

        // The display name is the first name, then a space and the last name; with only a last
        // name "Doe" the result is " Doe", and with neither it stays empty.
        String athleteName = "";
        if (loginResult.getAthlete() != null && loginResult.getAthlete().getFirstName() != null) {
            athleteName = loginResult.getAthlete().getFirstName();
        }
        if (loginResult.getAthlete() != null && loginResult.getAthlete().getLastName() != null) {
            athleteName = athleteName + " " + loginResult.getAthlete().getLastName();
        }
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", data.token.toString(),
                loginResult.getRefresh_token(), loginResult.getExpires_at(), athleteName);
        return true;
    }

}
