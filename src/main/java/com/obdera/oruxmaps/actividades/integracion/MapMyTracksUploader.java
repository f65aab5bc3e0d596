/*
 * Reads account, privacy and activity-type settings from the current profile and converts the
 * track to an ISO-8859-1 GPX string. It sends that string with MapMyTracksClient; the exported
 * upload file is only deleted after a reply. onUploadResponse parses the XML reply, sets the
 * shared error flag from its status count and posts a result message. sendFile returns -1 when the
 * GPX cannot be built, and otherwise -1 or 1 from that flag.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import unnamed.Countable;
import unnamed.GpxWriter;
import unnamed.HttpCallQueue;
import unnamed.MapMyTracksClient;
import unnamed.ProfileUtils;
import unnamed.Track;
import unnamed.XmlResponseParser;
import okhttp3.Response;

/**
 * Uploads tracks to MapMyTracks (GPX format).
 */
public class MapMyTracksUploader extends TrackUploader {

    public boolean error = false;

    public MapMyTracksUploader() {
        super(TrackFormat.GPX);
    }

    @Override
    public long sendFile(Track track, File uploadFile, boolean async) {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String user = prefs.getString("mapmytracks_user", "");
        String password = prefs.getString("mapmytracks_pass", "");
        // Visibility defaults to private and the activity type to running when unset.
        String onlySelfTmp = prefs.getString("mapmytracks_pripub", "private");
        String type = prefs.getString("mapmytracks_act", "running");

        MapMyTracksClient uploadFunc = new MapMyTracksClient(
            (response, nBytes, originalBytes) -> onUploadResponse(uploadFile, response, nBytes, originalBytes));

        String sGPX = null;
        try {
            // The GPX is built from the track in memory, not read from uploadFile. An unsupported
            // charset or a NullPointerException in the writer returns -1 before any request is
            // made.
            sGPX = GpxWriter.toGpxBytes(track, "ISO-8859-1").toString("ISO-8859-1");
        } catch (UnsupportedEncodingException | NullPointerException e) {
            return -1;
        }

        uploadFunc.uploadActivity(user, password, sGPX, onlySelfTmp, type, track.getDescription());
        return error ? -1 : 1;
    }

    /**
     * The third and fourth callback parameters are not used here.
     */
    public final void onUploadResponse(File uploadFile, Response response, int responseCode, String url) {
        if (response == null || response.body() == null) {
            error = true;
        } else {
            try {
                InputStream stream = response.body().byteStream();
                String responseBody = HttpCallQueue.readStream(stream, "UTF-8");
                XmlResponseParser xmlParser = new XmlResponseParser();
                Countable responseCount = null;
                try {
                    responseCount = xmlParser.parseResponse(responseBody);
                } catch (Exception e) {
                    error = true;
                }
                // Deleted once the body was read, whatever the parse result.
                if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
                // Status 4 means failure and 5 success. Any other status leaves the flag as it
                // was, so it keeps its value from construction or from an earlier upload on this
                // instance.
                if (responseCount == null) error = true;
                else {
                    int status = responseCount.count();
                    if (status == 4) error = true;
                    else if (status == 5) error = false; // ok
                }
            } catch (Exception e) {
                error = true;
            }
        }
        if (response != null) {
            try { response.close(); } catch (Exception e) { /* ignore */ }
        }
        Aplicacion.instance.postErrorMessage(
            Aplicacion.instance.getString(
                error ? R.string.uploaded_track_ko : R.string.uploaded_track_ok,
                "MapMyTracks"),
            0,
            error ? 3 : 1);
    }
}
