/*
 * Uploads a track to MapMyTracks. After the base class loads the track, onTrackReady fills the
 * name and description fields; the upload button runs startUpload, which shows a progress dialog
 * and builds the GPX text on a worker pool in prepareAndUpload, then sends it from the UI thread
 * through apiClient. apiClient is built with the base handler, and manageHandlerMessage parses the
 * RESPONSE string of each reply with responseParser, shows the result, releases the wake lock and
 * finishes. Preferences supply user, password, privacy and activity type, and missing credentials
 * end the activity.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import unnamed.Countable;
import unnamed.GpxWriter;
import unnamed.MapMyTracksClient;
import unnamed.XmlResponseParser;

public class ActivityMapMyTracks extends ActivityIntegrationMain {

    public EditText nameField;
    public EditText historyField;
    public Spinner privacySpinner;
    public Spinner typeSpinner;
    public XmlResponseParser responseParser;
    public MapMyTracksClient apiClient;
    public String privacy;
    public String activityType;

    /**
     * Cancel callback of the upload dialog: it stops the client but does not finish, so the user
     * stays on the form.
     */
    public final void onUploadCancelled(DialogInterface dialog) {
        safeToast(R.string.noconectandoMT, 3);
        apiClient.cancel();
        releaseWakeLock();
    }

    public final void sendTrack(String gpxContent, String privacyValue) {
        // The upload hop runs later on the UI thread, by which time the activity may be closing.
        if (destroyed || isFinishing()) return;
        // The activity type is read from the spinner at send time, not from the activityType
        // preference; the story comes from historyField.
        apiClient.uploadActivity(user, pass, gpxContent, privacyValue, typeSpinner.getSelectedItem().toString(), historyField.getText().toString());
    }

    public final void prepareAndUpload() {
        // Acquired again because onTrackReady released the lock taken in onCreate.
        acquireWakeLock();
        track.setName(nameField.getText().toString());
        String gpx;
        try {
            // Encoding to bytes and back with the same charset gives the GPX as a string; a
            // NullPointerException is handled the same way as an encoding failure.
            gpx = GpxWriter.toGpxBytes(track, "ISO-8859-1").toString("ISO-8859-1");
        } catch (UnsupportedEncodingException | NullPointerException uee) {
            releaseWakeLock();
            dismissProgressDialog();
            safeToast(R.string.error, 3);
            return;
        }
        // Position 1 of the privacy spinner means public, matching initViews, which selects
        // position 1 when the preference is "public"; any other position sends "private".
        String privacyValue = privacySpinner.getSelectedItemPosition() == 1 ? "public" : "private";
        // Newlines become spaces, so the GPX is sent as one line.
        String content = gpx.replace('\n', ' ');
        this.runOnUiThread(() -> sendTrack(content, privacyValue));
    }

    @Override
    public void loadPreferences(SharedPreferences pref) {
        user = pref.getString("mapmytracks_user", "");
        pass = pref.getString("mapmytracks_pass", "");
        privacy = pref.getString("mapmytracks_pripub", "private");
        activityType = pref.getString("mapmytracks_act", "running");

        // Empty strings are the defaults, so an unset user or password closes the activity;
        // onCreate still runs on after this.
        if (user.isEmpty() || pass.isEmpty()) {
            safeToast(R.string.no_user, 3);
            finish();
        }
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        String response = msg.getData().getString("RESPONSE");
        Countable entry = null;
        // error stays true when parsing throws, and a null result is treated the same way below.
        boolean error = true;
        try {
            entry = responseParser.parseResponse(response);
            error = false;
        } catch (Exception e) {
            // handled below as a connection error
        }

        if (error || entry == null) {
            dismissProgressDialog();
            apiClient.cancel();
            safeToast(R.string.error_conecting, 3);
            releaseWakeLock();
            finish();
            return;
        }

        // A count of 5 reports success and 4 reports a server error; any other count closes with
        // no message.
        switch (entry.count()) {
            case 5:
                safeToast(R.string.trip_cargado_ok, 1);
                break;
            case 4: //error
                safeToast("MapMyTracks error: " + entry, 3);
                break;
            default:
        }

        // Every parsed reply ends the activity after the dialog and lock are released.
        dismissProgressDialog();
        releaseWakeLock();
        finish();
    }

    @Override
    public void onTrackReady() {
        // The lock from onCreate is released while the user edits the fields; prepareAndUpload
        // takes it again.
        dismissProgressDialog();
        releaseWakeLock();
        nameField.setText(track.getName());
        historyField.setText(track.getDescription());
    }

    @Override
    public void initViews() {
        try {
            responseParser = new XmlResponseParser();
        } catch (Exception e) {
            finish();
            return;
        }

        TextView tv = (TextView) findViewById(R.id.mapa_world_view);
        tv.setText(getString(R.string.pref_mapmytracks_selec));

        privacySpinner = (Spinner) findViewById(R.id.Sp_privadoPublico);
        typeSpinner = (Spinner) findViewById(R.id.Sp_tipoGPX);

        String[] list = getResources().getStringArray(R.array.entries_list_mapmytracks_activities);
        // The list is sorted before matching, so the saved activity type is found by name; with no
        // match the spinner stays on its first entry.
        Arrays.sort(list);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        for (int i = 0; i < list.length; i++) {
            if (activityType.equals(list[i])) {
                typeSpinner.setSelection(i);
                break;
            }
        }
        if (privacy.equals("public")) {
            privacySpinner.setSelection(1);
        }

        nameField = (EditText) findViewById(R.id.Et_nombreGPX);
        historyField = (EditText) findViewById(R.id.Et_historia);
        ((EditText) findViewById(R.id.Et_tags)).setVisibility(View.GONE);
        findViewById(R.id.Tv_03).setVisibility(View.GONE);
        apiClient = new MapMyTracksClient(msgHandler);
    }

    @Override
    public void startUpload() {
        // An empty title blocks the upload and only shows a toast.
        if (nameField.getText().toString().equals("")) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error_falta_titulo, Toast.LENGTH_LONG,3);
        } else {
            displayProgressDialog(getString(R.string.conectandoMT), this::onUploadCancelled, false);
            // GPX building runs on the worker pool; sending returns to the UI thread in
            // prepareAndUpload.
            aplicacion.getWorkerPool().execute(this::prepareAndUpload);
        }
    }
}
