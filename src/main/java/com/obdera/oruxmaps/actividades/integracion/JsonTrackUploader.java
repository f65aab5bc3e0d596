/*
 * Uploads a GPX file to IbpIndex through IbpClient. When the reply parses to data that has a
 * modality, that data is stored on the track and the track is saved in the background. The
 * callback onUploadResponse sets the shared error flag, deletes the upload file once a body was
 * read, and posts a success or failure message. sendFile returns -1 or 1 from that flag.
 */
package com.obdera.oruxmaps.actividades.integracion;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import unnamed.HttpCallQueue;
import unnamed.IbpClient;
import unnamed.IbpResponseParser;
import unnamed.ModalityData;
import unnamed.Track;
import unnamed.TrackDbOps;
import okhttp3.Response;

/**
 * Uploader that sends tracks as GPX to IbpIndex.
 */
public class JsonTrackUploader extends TrackUploader {

    public boolean error = false;

    public JsonTrackUploader() {
        super(TrackFormat.GPX);
    }

    @Override
    public long sendFile(Track track, File uploadFile, boolean async) {
        IbpClient uploader = new IbpClient(
            (response, nBytes, originalBytes) -> onUploadResponse(uploadFile, track, response, nBytes, originalBytes));
        uploader.upload(null, uploadFile);
        return error ? -1 : 1;
    }

    /**
     * Both a parse exception and a reply without a modality count as failure; only a parsed reply
     * that has a modality clears the flag.
     */
    public final void onUploadResponse(File uploadFile, Track track, Response callResponse, int contentLength, String originalBytes) {
        // Parse the response and store the index
        if (callResponse == null || callResponse.body() == null) {
            error = true;
        } else {
            try {
                InputStream stream = callResponse.body().byteStream();
                String responseBody = HttpCallQueue.readStream(stream, "UTF-8");
                IbpResponseParser jsonParser = new IbpResponseParser();
                ModalityData orInfo = null;
                try {
                    orInfo = jsonParser.parse(responseBody);
                } catch (Exception e) {
                    error = true;
                }
                // The file is removed once the body was read, whether or not parsing worked; with
                // no response body it stays on disk.
                if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
                if (orInfo == null || orInfo.modality == null) {
                    error = true;
                } else {
                    track.setModalityData(orInfo);
                    // The modality data is persisted with the track, so it survives beyond this
                    // upload.
                    TrackDbOps.saveOrInsertTrackInBackground(track);
                    error = false;
                }
            } catch (Exception e) {
                error = true;
            }
        }
        if (callResponse != null) {
            // The response is closed on every path once it exists, including after a read failure.
            try { callResponse.close(); } catch (Exception e) { /* ignore */ }
        }
        Aplicacion.instance.postErrorMessage(
            Aplicacion.instance.getString(
                error ? R.string.uploaded_track_ko : R.string.uploaded_track_ok,
                "IbpIndex"),
            0,
            error ? 3 : 1);
    }
}
