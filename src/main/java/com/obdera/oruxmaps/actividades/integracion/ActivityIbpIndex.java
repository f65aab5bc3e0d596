/*
 * Uploads the current track as a GPX file through IbpClient and hands back the parsed reply.
 * onTrackReady writes the track to a temporary file on the background pool, and onTempFileReady
 * then starts the upload there. The reply reaches manageHandlerMessage through msgHandler; that
 * method deletes the temporary file, stores the parsed data on the track and sets RESULT_OK with
 * an "ibpdata" extra, or RESULT_CANCELED with a toast, before finishing.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.ModalityData;
import unnamed.GpxWriter;
import unnamed.IbpClient;
import unnamed.IbpResponseParser;
import unnamed.TrackDbOps;

public class ActivityIbpIndex extends ActivityIntegrationMain {

    /**
     * Created in initViews around the inherited message handler; its replies arrive in
     * manageHandlerMessage.
     */
    public IbpClient gpxUploader;
    public IbpResponseParser responseParser;
    /**
     * Set by writeTempGpx, and reset to null on write failure or once the reply has been handled.
     */
    public File tempFile;

    @Override
    public void loadPreferences(SharedPreferences settings) {
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        String xmlResponse = msg.getData().getString("RESPONSE");
        ModalityData responseParsed = null;
        try {
            // A parse exception is swallowed and leaves the result null, which counts as a failed
            // upload.
            responseParsed = responseParser.parse(xmlResponse);
        } catch (Exception ignore) {
        }
        // The temporary file is removed before either outcome is handled, so it never outlives the
        // reply.
        if (tempFile != null && tempFile.exists()) tempFile.delete();
        tempFile = null;
        dismissProgressDialog();
        releaseWakeLock();
        // Success needs a non-null modality. Any error text from the parser is appended after ": "
        // to the toast.
        if (responseParsed == null || responseParsed.modality == null) {
            String error = "";
            if (responseParsed != null && responseParsed.error != null) {
                error = ": " + responseParsed.error;
            }
            safeToast(getString(R.string.error_subiendo_trip) + error, 3);
            setResult(Activity.RESULT_CANCELED);
        } else {
            track.setModalityData(responseParsed);
            // The modality data is attached to the track and saved in the background before the
            // result is returned.
            TrackDbOps.saveOrInsertTrackInBackground(track);
            Intent output = new Intent();
            output.putExtra("ibpdata", responseParsed);
            setResult(Activity.RESULT_OK, output);
        }
        finish();
    }

    @Override
    public void onConnectionCancelled() {
        gpxUploader.cancel();
    }

    @Override
    public void onTrackReady() {
        Aplicacion.instance.getBackgroundPool().execute(this::writeTempGpx);
    }

    public final void writeTempGpx() {
        OutputStream os = null;
        try {
            tempFile = File.createTempFile("omtempfile", "tmp.gpx");
            os = new FileOutputStream(tempFile);
            GpxWriter.toGpxBytes(this.track, "UTF-8").writeTo(os);
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error mandando gpx");
            // On failure the field is nulled, so onTempFileReady takes its error branch.
            if (tempFile != null && tempFile.exists()) tempFile.delete();
            tempFile = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        // Always hops back to the UI thread, whether the write succeeded or failed.
        runOnUiThread(this::onTempFileReady);
    }

    public final void onTempFileReady() {
        if (tempFile != null) {
            // The reply comes back through messageHandler to manageHandlerMessage. The client runs the
            // request on the calling thread, so it goes to the background pool, off the UI thread.
            File gpx = tempFile;
            Aplicacion.instance.getBackgroundPool().execute(() -> gpxUploader.upload(null, gpx));
        } else {
            dismissProgressDialog();
            releaseWakeLock();
            safeToast(R.string.error_subiendo_trip, 3);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void initViews() {
        gpxUploader = new IbpClient(msgHandler);
        responseParser = new IbpResponseParser();
    }

    @Override
    public int getLayoutId() {
        return 0;
    }
}
