/*
 * Uploads the current track as a GPX file to the wiki routes service and reports the result.
 * loadPreferences reads the stored user and password and closes the activity if either is blank.
 * initViews creates a WikiUploader that replies through msgHandler, and a WikiResponseParser.
 * onTrackReady runs sendGpxTrip on the background pool: it writes a temporary GPX file and starts
 * the upload. The reply arrives in manageHandlerMessage, which deletes the file, parses the text,
 * and then either offers to open the new trip page or shows the server's error. tempGpxFile is
 * shared between the worker thread and the handler.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import androidx.appcompat.app.AlertDialog;
import unnamed.GpxWriter;
import unnamed.MessageKind;
import unnamed.WikiError;
import unnamed.WikiResponse;
import unnamed.WikiResponseParser;
import unnamed.WikiTripResponse;
import unnamed.WikiUploader;

public class ActivityWikiRutas extends ActivityIntegrationMain {

    public WikiUploader wikiUploader;
    public File tempGpxFile;
    public WikiResponseParser responseParser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null bundle is replaced with an empty one so putInt has somewhere to write; the value
        // is stored before super.onCreate so the superclass receives it in its bundle.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putInt("mi_layout", 0);
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on a background thread. Any write failure removes the partial file, shows an error,
     * releases the wake lock and closes the activity; return then skips the upload.
     */
    private void sendGpxTrip() {
        FileOutputStream fos = null;
        try{

            tempGpxFile = File.createTempFile("omtempfile", "tmp.gpx");
            fos = new FileOutputStream(tempGpxFile);
            // The track is encoded as UTF-8 GPX and streamed straight into the temporary file.
            GpxWriter.toGpxBytes(track, "UTF-8").writeTo(fos);
        }catch (Exception e){
            Log.e("oruxmaps-->", "error mandando gpx");
            if(tempGpxFile!=null && tempGpxFile.exists()) tempGpxFile.delete();
            tempGpxFile =   null;
            safeToast(R.string.error_creando_trip, MessageKind.ERROR);
            releaseWakeLock();
            finish();
            return;
        }finally {
            // Closes the stream on both the success and the failure paths; an error while closing
            // is ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        // The activity may have closed while the file was being written; in that case the file is
        // thrown away instead of being uploaded.
        if(destroyed || isFinishing()){
            if(tempGpxFile!=null && tempGpxFile.exists()) tempGpxFile.delete();
            tempGpxFile =   null;
            releaseWakeLock();
        }else{
            // The uploader posts its reply to msgHandler, which passes it on to
            // manageHandlerMessage.
            wikiUploader.upload(user,pass,tempGpxFile);
        }
    }

    @Override
    public void initViews() {
        wikiUploader = new WikiUploader(msgHandler);
        try {
            // If the parser cannot be built, the activity closes, because no reply could be read.
            responseParser = new WikiResponseParser();

        } catch (Exception e) {
            finish();
        }

    }

    @Override
    public void onConnectionCancelled() {
        wikiUploader.cancel();
    }

    @Override
    public void onTrackReady() {
        // File writing and the network call stay off the calling thread.
        Aplicacion.instance.getBackgroundPool().execute(() -> {
            sendGpxTrip();
        });
    }

    @Override
    public void loadPreferences(SharedPreferences prefs) {
        user = prefs.getString("wikirutas_user", "");
        pass = prefs.getString("wikirutas_pass", "");
        // An empty default means a missing preference counts as blank.
        if (user == null || pass == null || "".equals(user) || "".equals(pass)) {
            safeToast(R.string.no_user, MessageKind.ERROR);
            safeToast(R.string.no_user, MessageKind.ERROR);
            finish();
        }
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        Bundle bundle = msg.getData();
        // The raw reply text travels under the "RESPONSE" key. A parse exception is recorded in a
        // flag rather than rethrown.
        String responseString = bundle.getString("RESPONSE");
        WikiResponse wikiResponse = null;
        boolean exception = false;
        try {
            wikiResponse = responseParser.parse(responseString);
        } catch (Exception e) {
            exception = true;
        }
        // The upload is over, so the temporary file is removed whatever the outcome.
        if (tempGpxFile != null && tempGpxFile.exists()) tempGpxFile.delete();
        tempGpxFile = null;
        if (exception || wikiResponse == null) {
            dismissProgressDialog();
            safeToast(R.string.error_conecting, MessageKind.ERROR);
            releaseWakeLock();
            finish();
            return;
        }

        // Type 1 is a stored trip and type 6 is a server error. Any other type leaves the progress
        // dialog and the wake lock as they are.
        switch (wikiResponse.getType()) {
            case 1: // trip uploaded
                final WikiTripResponse tripResponse = (WikiTripResponse) wikiResponse;
                dismissProgressDialog();
                // Every way out of the dialog closes the activity: OK first opens the trip page,
                // while Cancel or dismissing it simply finish.
                new AlertDialog.Builder(this, aplicacion.settings.dialogTheme).setPositiveButton(R.string.ok, (dialog, which) -> {
                    openTripUrl(tripResponse, dialog, which);

                })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            onCancelClicked(dialog, which);
                        })
                        .setOnCancelListener((overlay) -> {
                            onDialogDismissed(overlay);
                        })
                        .setMessage(R.string.edittrip)
                        .create().show();
                releaseWakeLock();
                break;
            case 6: // error response
                dismissProgressDialog();
                final WikiError wikiError = (WikiError) wikiResponse;
                safeToast(wikiError.message, MessageKind.ERROR);
                finish();
                releaseWakeLock();
                break;
        }
    }

    /**
     * Hands the trip URL to whichever app handles ACTION_VIEW, then closes this screen.
     */
    private void openTripUrl(final WikiTripResponse tripResponse, DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(tripResponse.url));
        startActivity(i);
        finish();
    }


    private void onCancelClicked(DialogInterface overlay, int which) {
        finish();
    }

    private void onDialogDismissed(DialogInterface overlay) {
        finish();
    }
}
