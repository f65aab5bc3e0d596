/*
 * Uploads a GPX track to VeloHero or Trainingstagebuch, chosen by the veloHero flag, in a
 * login-then-upload exchange driven by SiteClient callbacks. sendFile reads that site's user and
 * password from the profile preferences, builds a client whose callback is handleResponse, and
 * starts the login. The login reply (code 5) makes handleResponse start the upload with its token.
 * The upload reply then sets or clears the shared failed flag, deletes the file on success and
 * posts the result message.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.InputStream;

import unnamed.HttpCallQueue;
import unnamed.LoginResponse;
import unnamed.ProfileUtils;
import unnamed.ResponseParser;
import unnamed.SiteClient;
import unnamed.TagebuchResponse;
import unnamed.Track;
import okhttp3.Response;

public class TrainingSiteUploader extends TrackUploader {
    /**
     * Written by handleResponse and read by sendFile; only a code 1 reply sets it back to false,
     * and codes other than 1, 5 and 6 leave it unchanged.
     */
    public boolean failed = false;
    public final boolean veloHero;
    public String serverMessage;

    public TrainingSiteUploader(boolean veloHero) {
        super(TrackFormat.GPX);
        this.veloHero = veloHero;
    }

    @Override
    public long sendFile(Track track, File file, boolean showNotification) {
        SharedPreferences preferences = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String pref = preferences.getString(veloHero ? "velohero_user" : "trainingstagebuch_user", "");
        String pref2 = preferences.getString(veloHero ? "velohero_pass" : "trainingstagebuch_pass", "");
        client = new SiteClient((httpResponse, httpCode, msg) -> handleResponse(file, httpResponse, httpCode, msg), veloHero);
        client.login(pref, pref2);
        // The result reflects failed as it stands when login returns, so it depends on whether the
        // client has already run its callbacks by then.
        return failed ? -1 : 1;
    }

    /**
     * Kept in a field so handleResponse can call upload on the same client that performed the
     * login.
     */
    public SiteClient client;

    /**
     * Posts a result message for every response it handles, except the intermediate code 5, whose
     * upload reply posts its own.
     */
    private void handleResponse(File file, Response response, int httpResponseCode, String msg) {
        TagebuchResponse resultado = null;
        String answer = "";
        boolean loginOnly = false;
        // A missing response or body counts as a failure and still posts the ko message.
        if (response != null && response.body() != null) {
            try {
                final InputStream is = response.body().byteStream();
                answer = HttpCallQueue.readStream(is, "UTF-8");
                ResponseParser parser = new ResponseParser();
                try {
                    resultado = parser.parse(answer);
                } catch (Exception e) {
                    failed = true;
                }
                if (null != resultado) {
                    // result codes: 1 done, 5 send the file with the returned value, 6 error
                    switch (resultado.getType()) {
                        case 6:
                            failed = true;
                            break;
                        case 1:
                            // A code 1 reply means the upload is finished, so the local file is no
                            // longer needed and is deleted if present.
                            if (file != null && file.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                file.delete();
                            }
                            failed = false;
                            break;

                        case 5:
                            // A code 5 result is the login reply; its session token is passed to
                            // the upload together with the file.
                            serverMessage = ((LoginResponse) resultado).ssoToken;
                            this.client.upload(serverMessage, file);
                            loginOnly = true;
                            break;
                    }
                } else {
                    failed = true;
                }
            } catch (Exception e) {
                failed = true;
            }
        } else {
            failed = true;
        }

        // The response is closed on every path that received one, including parse failures, before
        // the message is posted.
        if (response != null) {
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
        if (loginOnly) {
            return;
        }
        Aplicacion.instance.postErrorMessage(Aplicacion.instance
                        .getString(failed ? R.string.uploaded_track_ko : R.string.uploaded_track_ok,
                                veloHero ? "VeloHero" : "Trainingstagebuch"), 0,
                failed ? 3 : 1);
    }


}
