/*
 * Lets the user edit a track's name, description and type, choose privacy, plan and whether to
 * include photos, then uploads the track as a KMZ file through OruxMapsApi. startUpload shows a
 * progress dialog and runs uploadTrack on the worker pool. uploadTrack reloads the track from the
 * database, writes the upload file and hands it to the uploader, which is built with msgHandler.
 * manageHandlerMessage parses the server reply, stores the returned server id, deletes the upload
 * file and finishes with a result intent. The wake lock taken in uploadTrack is released by its
 * early failure branches, by onUploadTimeout, or in manageHandlerMessage.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import unnamed.ErrorResponseParser;
import unnamed.ImageSizeLimits;
import unnamed.KmlWriter;
import unnamed.OruxMapsApi;
import unnamed.RideSummary;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackTypes;

public class ActivitySicami extends ActivityIntegrationMain {
    public CheckBox uploadPhotosCheckBox;
    public Spinner  privacySpinner;
    public Spinner  planSpinner;
    public Spinner  typeSpinner;
    public EditText nameField;
    public EditText descriptionField;
    /**
     * Created in initViews with msgHandler, so it is null until initViews has run; onUploadTimeout
     * and uploadTrack both depend on it.
     */
    public OruxMapsApi uploader;

    public boolean uploadPhotos;
    /**
     * Spinner position restored from the profile's "up_pri" preference, with 0 as the default.
     */
    public int     privacy;
    /**
     * Holds -1 when the launching intent has no "diff" extra; uploadTrack then sends the track's
     * own difficulty instead.
     */
    public int     difficulty;

    // -------------------------------------------------------------------------
    // Auxiliares estáticos
    // -------------------------------------------------------------------------

    /** Borra el archivo y devuelve el resultado. */
    public static Boolean deleteFile(final File file) {
        return file.delete();
    }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------
    private void onUploadTimeout(DialogInterface dialog) {
        // Passed to displayProgressDialog in startUpload as the dialog's callback: it cancels
        // pending uploader requests and drops the wake lock taken in uploadTrack.
        safeToast(R.string.error_conecting, 3);
        uploader.cancelRequests();
        releaseWakeLock();
    }

    // -------------------------------------------------------------------------
    // Lógica de upload
    // -------------------------------------------------------------------------
    private void uploadTrack() {
        // Runs on the worker pool; the lock stays held until one of the failure branches below or
        // manageHandlerMessage releases it.
        acquireWakeLock();

        // Recarga el track completo desde la BD
        final Track track = TrackDbOps.loadTrack(this.track.dbId, true,true, false);
        // Error 999 marks a failed reload from the database; error 777 further down marks an
        // upload file that was not produced.
        if (track == null) {
            aplicacion.postErrorMessage(getString(R.string.om_uploaded_track_ko) + " (Error: 999)", 1, 3);
            releaseWakeLock();
            dismissProgressDialog();
            return;
        }

        // Actualiza nombre, descripción y tipo con los valores del formulario
        track.setName(nameField.getText().toString().trim());
        track.setDescription(descriptionField.getText().toString().trim());
        // The type is looked up by name because populateTypeSpinner sorts the names
        // alphabetically, so spinner positions don't match type ids.
        track.typeId = TrackTypes.getIdByName(typeSpinner.getSelectedItem().toString());

        // Refleja esos valores también en el objeto original
        this.track.setName(track.getName());
        this.track.setDescription(track.getDescription());
        // manageHandlerMessage and the result intent use this.track, not the reloaded copy, so the
        // form edits must be copied back here.
        this.track.typeId = track.typeId;

        // Genera el archivo de subida, con fotos si el checkbox está marcado
        final boolean sendPhotos   = uploadPhotosCheckBox.isChecked();
        final boolean checkKmzSize = sendPhotos && !Aplicacion.instance.settings.compressPhotos;
        // Size is checked only when photos are sent uncompressed; photosTooBig is passed to
        // writeKml and also triggers the toast below.
        final boolean photosTooBig = checkKmzSize && !ImageSizeLimits.isWithinImageSizeLimit(track);

        if (photosTooBig) {
            aplicacion.showToastResourceOnMain(R.string.om_uploaded_fc, 1, 3);
        }

        KmlWriter.writeKml(aplicacion.settings.mediaDir, track, true, true, null, sendPhotos, photosTooBig, false, true, false);
        // Copied so that manageHandlerMessage can find and delete the generated file after the
        // server replies.
        this.track.setSourcePath(track.getSourcePath());

        if (track.getSourcePath() != null && new File(track.getSourcePath()).exists()) {
            // Comprueba que el archivo no supere 100 MB
            final File kmzFile = new File(track.getSourcePath());
            // The limit is 100 × 1,048,576 = 104,857,600 bytes; a larger file is deleted and the
            // upload is abandoned.
            if (kmzFile.length() > 100L * 1_048_576L) {
                kmzFile.delete();
                aplicacion.showToastResourceOnMain(R.string.om_uploaded_track_ko_size, 1, 3);
                releaseWakeLock();
                dismissProgressDialog();
                return;
            }

            // Sube el archivo al servidor
            final RideSummary oruxTrip = aplicacion.getSession();
            // Title and notes come from the session, not from the form; difficulty -1 (no intent
            // extra) falls back to this.track.difficulty, and privacy and plan are sent as spinner
            // positions.
            uploader.uploadKmz(
                oruxTrip.title,
                oruxTrip.notes,
                Locale.getDefault().getLanguage(),
                track.serverId,
                String.valueOf(difficulty < 0 ? this.track.difficulty : difficulty),
                String.valueOf(privacySpinner.getSelectedItemPosition()),
                String.valueOf(this.track.typeId),
                String.valueOf(planSpinner.getSelectedItemPosition()),
                new File(track.getSourcePath()),
                track
            );
        } else {
            aplicacion.postErrorMessage(getString(R.string.om_uploaded_track_ko) + " (Error: 777)", 1, 3);
            releaseWakeLock();
            dismissProgressDialog();
        }
    }

    // -------------------------------------------------------------------------
    // Configuración del spinner de tipos
    // -------------------------------------------------------------------------
    private void populateTypeSpinner() {
        // Builds the name list from TrackTypes, sorts it and then selects the track's current type
        // by name; if no name matches, the spinner keeps its first entry.
        final String[] nombresTipos = new String[TrackTypes.getTypes().size()];

        int i = 0;
        for (final Object t : TrackTypes.getTypes()) {
            nombresTipos[i++] = ((TrackTypes.Entry) t).name;
        }
        Arrays.sort(nombresTipos);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.myspinnertextview,
                nombresTipos
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        // Selecciona el tipo guardado en el track
        final String nombreTipoActual = TrackTypes.getNameById(track.typeId);
        for (int j = 0; j < nombresTipos.length; j++) {
            if (nombresTipos[j].equals(nombreTipoActual)) {
                typeSpinner.setSelection(j);
                break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Ciclo de vida de la Activity
    // -------------------------------------------------------------------------

    /** Lee la dificultad pasada desde el intent. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the value is already set when the base class's setup
        // runs.
        difficulty = getIntent().getIntExtra("diff", -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadPreferences(SharedPreferences pref) {
        // Reads the profile's own preferences rather than the pref argument.
        final SharedPreferences prefsUpload = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        uploadPhotos    = prefsUpload.getBoolean  ("up_fotos", false);
        privacy         = PreferenceUtils.getInt(prefsUpload, "up_pri",  0);
    }


    @Override
    public void startUpload() {
        displayProgressDialog(
            getString(R.string.proceso_largo),
            this::onUploadTimeout,
            false
        );
        // The upload runs off the UI thread; the progress dialog stays up until uploadTrack fails
        // or manageHandlerMessage dismisses it.
        aplicacion.getWorkerPool().execute(this::uploadTrack);
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        final String resp = msg.getData().getString("RESPONSE");
        final ErrorResponseParser parser = new ErrorResponseParser();
        ErrorResponseParser.ErrorResult errorResult = null;
        boolean parseError=false;
        try {
            // A reply that fails to parse, or parses to null, takes the generic failure branch,
            // which shows msg.arg1 after the failure text.
            errorResult = parser.parseError(resp);
        } catch (final Exception e) {parseError=true;}

        if (!parseError && errorResult!=null) {
            // Error 0 means success, and errorResult.id becomes the server id. Nonzero codes index
            // the mt_errors array: with five entries, code 3 shows entry 3, while code 7 shows the
            // generic message plus msg.arg1.
            if (errorResult.error == 0) {
                track.serverId = errorResult.id;
                aplicacion.showToastResourceOnMain(R.string.om_uploaded_track_ok, 1,1);
                // Actualiza el track en la BD con el server_id asignado por el servidor
                if (track.serverId >= 0) {
                    final RideSummary oruxTrip = aplicacion.getSession();
                    track.user   = oruxTrip.category;
                    track.userId = oruxTrip.startTime;
                    TrackDbOps.saveOrInsertTrackInBackground(track);
                }
            } else {
                final String[] errors = getResources().getStringArray(R.array.mt_errors);
                if (errorResult.error < errors.length) {
                    aplicacion.postErrorMessage(errors[errorResult.error], 1, 3);
                } else {
                    aplicacion.postErrorMessage(getString(R.string.om_uploaded_track_ko) + " " + msg.arg1, 1, 3);
                }
            }
        } else {
            aplicacion.postErrorMessage(getString(R.string.om_uploaded_track_ko) + " " + msg.arg1, 1, 3);
        }

        // Limpia el archivo de subida
        if (track.getSourcePath() != null) {
            final File kmzFile = new File(track.getSourcePath());
            // Deleted on the worker pool whatever the outcome, which keeps file I/O off the
            // calling thread.
            aplicacion.getWorkerPool().submit(() -> deleteFile(kmzFile));
        }

        dismissProgressDialog();
        releaseWakeLock();

        // The caller always gets RESULT_OK; the extras carry the track's server fields, which keep
        // their earlier values when the upload failed.
        final Intent result = new Intent();
        result.putExtra("server_id",      track.serverId);
        result.putExtra("server_user",    track.user);
        result.putExtra("server_user_id", track.userId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onTrackReady() {
        dismissProgressDialog();
        releaseWakeLock();
        final boolean hasPhotos = track.hasImages();

        // The photo option is shown only when the track has images.
        uploadPhotosCheckBox.setVisibility(hasPhotos ? View.VISIBLE : View.GONE);
        nameField.setText(track.getName());
        descriptionField.setText(track.getDescription());
        populateTypeSpinner();
    }

    @Override
    public void initViews() {
        uploadPhotosCheckBox = findViewById(R.id.cb_up_fotos);
        privacySpinner             = findViewById(R.id.sp_pripub);
        planSpinner           = findViewById(R.id.sp_plan);
        // Plan defaults to position 1. The privacy and photo choices come from loadPreferences, so
        // those fields must be loaded before this runs; otherwise they are still false and 0.
        planSpinner.setSelection(1);
        uploadPhotosCheckBox.setChecked(uploadPhotos);
        privacySpinner.setSelection(privacy);
        typeSpinner                = findViewById(R.id.sp_tipos);
        nameField                  = findViewById(R.id.et_name);
        descriptionField           = findViewById(R.id.et_desc);
        uploader = new OruxMapsApi(msgHandler);
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_sicami_upload;
    }

}
