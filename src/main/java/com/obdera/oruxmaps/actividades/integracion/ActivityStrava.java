/*
 * Uploads a track to Strava as a gzipped TCX file, a gzipped GPX file or a FIT file, using a
 * stored login that is refreshed or replaced when it is missing or expired. startTraining checks
 * the login, saves the chosen sport position and runs a LoadTask on the background pool. The task
 * writes the file, uploads it as a private Workout, and queues StravaUpdaterWorker when another
 * sport was chosen. onActivityResult handles the login screen's authorization code, and
 * onTrackReady checks the login once the track is loaded. The file format comes from the profile
 * preference read in loadUploadType, which initViews calls.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.StravaUpdaterWorker;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.activity.model.ActivitySportType;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.authenticaton.ui.StravaLoginButton;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import unnamed.FileExporter;
import unnamed.GpxWriter;
import unnamed.LoadTask;
import unnamed.ProfileUtils;
import unnamed.StravaAuth;
import unnamed.TcxWriter;
import unnamed.Track;
import unnamed.TrackDbOps;

public class ActivityStrava extends ActivityIntegrationMain {

    /**
     * Format selector: "FIT" and "GPX" pick those writers, and any other value picks TCX.
     * loadUploadType overwrites it from the "str_t_fi" preference.
     */
    public String  fileType = "GPX";
    public Spinner typeSpinner;
    public EditText nameField;
    public EditText descriptionField;

    static {
        // Enables vector drawables loaded from resources for the whole process, before any
        // instance is created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // -------------------------------------------------------------------------
    // Preferencias
    // -------------------------------------------------------------------------

    private void saveUploadType() {
        final SharedPreferences.Editor edit =
                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit();
        // Stored per profile so the next upload starts on the same sport; loadUploadType reads it
        // back.
        edit.putInt("stv_tippos3", typeSpinner.getSelectedItemPosition());
        edit.apply();
    }

    /** Carga el tipo usado en la última subida y devuelve su posición en el spinner. */
    private int loadUploadType() {
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // Also refreshes fileType as a side effect, keeping the current value when the preference
        // is absent.
        fileType = prefs.getString("str_t_fi", fileType);
        return prefs.getInt("stv_tippos3", 0);
    }

    public final void onProgressCancelled(LoadTask task, DialogInterface dialog) {
        // Cancels the task and closes the screen; the task's run method checks cancelled at
        // several points and then returns without finishing again.
        task.cancel();
        finish();
    }

    public final void launchLogin() {
        StravaAuth.startLoginActivity(this);
    }

    public final void refreshLogin(LoginData data) {
        StravaAuth.refreshLogin(this, data, null);
    }

    private void startTraining() {
        final Track currentTrack = track;
        if (currentTrack == null) return; // Track aún no cargado

        // Intenta restaurar sesión previa
        final LoginData data = StravaAuth.loadStoredLogin(this);
        if (data == null) {
            launchLogin();
            return;
        }
        // expires is in seconds and is scaled to milliseconds for the comparison. An expired login
        // is refreshed when a refresh token exists and otherwise reopens the login screen; in
        // either case the upload does not start.
        if ((data.expires * 1000L) < System.currentTimeMillis()) {
            if (data.refreshToken != null) refreshLogin(data);
            else launchLogin();
            return;
        }

        // Saved before the upload starts, so the choice is kept even if the upload fails.
        saveUploadType();

        // Genera el archivo y lo sube a Strava en un hilo secundario
        final LoadTask loadTask = new LoadTask() {
            @Override
            public void run() {
                // Runs on the background pool; each exit path below releases this wake lock.
                acquireWakeLock();
                OutputStream os = null;
                File uploadFile = null;
                UploadStatus uploadStatus = null;
                final DataType dataType;

                try {
                    // For example, "FIT" exports into the temp dir and uploads the track's source
                    // path, while "GPX" or any other value is written gzip-compressed into a new
                    // temp file.
                    switch (fileType) {
                        default:
                            dataType = DataType.TCX_GZ;
                            uploadFile = File.createTempFile("omtempfile", "." + dataType);
                            os = new GZIPOutputStream(new FileOutputStream(uploadFile));
                            TcxWriter.toByteStream(currentTrack, "UTF-8").writeTo(os);
                            os.flush();
                            break;
                        case "FIT":
                            dataType = DataType.FIT;
                            FileExporter.exportPlainFit(
                                    aplicacion.getTempDir().getAbsolutePath() + File.separator, currentTrack);
                            if(currentTrack.getSourcePath()!=null) uploadFile = new File(currentTrack.getSourcePath());
                            break;
                        case "GPX":
                            dataType = DataType.GPX_GZ;
                            uploadFile = File.createTempFile("omtempfile", "." + dataType);
                            os = new GZIPOutputStream(new FileOutputStream(uploadFile));
                            GpxWriter.toGpxBytes(currentTrack, "UTF-8").writeTo(os);
                            os.flush();
                            break;
                    }
                    // Closing here finishes the gzip stream, so its trailer is on disk before the
                    // file is uploaded; the finally block also closes it when an exception stops
                    // the write.
                    if (os != null) os.close();
                } catch (final Exception e) {
                    // A failed write removes any partial file and finishes the screen on the UI
                    // thread, unless the screen is already finishing or destroyed.
                    if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
                    releaseWakeLock();
                    safeToast(R.string.error_subiendo_trip, 3);
                    dismissProgressDialog();
                    runOnUiThread(() -> {
                        if(destroyed || isFinishing()) return;
                        ActivityStrava.this.finish();
                    });
                    return;
                } finally {
                    if (os != null) {
                        try { os.close(); } catch (final IOException ignored) {}
                    }
                }

                // A cancel during file generation drops the file without uploading;
                // onProgressCancelled has already finished the screen.
                if (cancelled) {
                    if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
                    releaseWakeLock();
                    return;
                }

                // Always uploaded as Workout; StravaUpdaterWorker applies the chosen sport
                // afterwards.
                final UploadActivityType uploadActivityType = UploadActivityType.Workout;
                final int itype = typeSpinner.getSelectedItemPosition();
                final String[] tipos_list = Aplicacion.instance
                        .getResources()
                        .getStringArray(R.array.entries_list_strava_tracks);
                // The spinner position indexes entries_list_strava_tracks. For example, position 4
                // with only three entries falls back to "Workout", which then needs no follow-up
                // job.
                final ActivitySportType activitySportType = ActivitySportType.fromRawValue(
                        tipos_list.length > itype ? tipos_list[itype] : "Workout");
                final StravaConfig stravaConfig = StravaConfig.withToken(data.token).build();
                final UploadAPI uploadAPI = new UploadAPI(stravaConfig);

                try {
                    // Marked private, not trainer and not commute, with a fixed external id. A
                    // thrown error only shows a toast and leaves uploadStatus null.
                    uploadStatus = uploadAPI
                            .uploadFile(uploadFile)
                            .withDataType(dataType)
                            .withActivityType(uploadActivityType)
                            .withName(nameField.getText().toString())
                            .withDescription(descriptionField.getText().toString())
                            .isPrivate(true)
                            .hasTrainer(false)
                            .isCommute(false)
                            .withExternalID("orux_track")
                            .execute();
                } catch (final Exception e) {
                    safeToast(getString(R.string.error_subiendo_trip), 3);
                }

                // Only an upload with a positive id and a sport other than Workout queues the
                // worker that changes the activity's sport.
                if (uploadStatus!=null && uploadStatus.getId() > 0 && !activitySportType.equals(ActivitySportType.WORKOUT)) {
                    final long stravaId = uploadStatus.getId();
                    StravaUpdaterWorker.enqueueUpload(
                        currentTrack.dbId,
                        stravaId,
                        activitySportType.toString(),
                        1
                    );
                }

                // The upload file is removed after every upload attempt, including the FIT file
                // taken from the track's source path.
                if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
                if (cancelled) {
                    releaseWakeLock();
                    return;
                }
                releaseWakeLock();

                // On success the Strava id is stored on the track, saved in the background and
                // returned in the result intent; otherwise the server's error text, if any, is
                // shown.
                if (uploadStatus != null) {
                    if (uploadStatus.getId() > 0) {
                        final String st = uploadStatus.getStatus() != null ? uploadStatus.getStatus() : "";
                        safeToast(getString(R.string.trip_cargado_ok) + " " + st, 1);
                        currentTrack.stravaId = uploadStatus.getId();
                        TrackDbOps.saveOrInsertTrackInBackground(currentTrack);
                        final Intent result = new Intent();
                        result.putExtra("strava_id", currentTrack.stravaId);
                        setResult(RESULT_OK, result);
                    } else {
                        final String error_msg = uploadStatus.getError() != null
                                ? uploadStatus.getError() : "";
                        safeToast(getString(R.string.error_subiendo_trip) + " " + error_msg, 3);
                    }
                } else {
                    safeToast(getString(R.string.error_subiendo_trip), 3);
                }

                // Checked again so that a cancel during the upload does not finish the screen a
                // second time.
                if (cancelled) {
                    releaseWakeLock();
                    return;
                }
                dismissProgressDialog();
                runOnUiThread(() -> ActivityStrava.this.finish());
            }
        };
        displayProgressDialog(getString(R.string.conectando_), dialog -> onProgressCancelled(loadTask, dialog), false);
        Aplicacion.instance.getBackgroundPool().execute(loadTask);
    }

    private void onLoginClicked(View view) {
        launchLogin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Resultado de la pantalla de login de Strava
        if (requestCode == 33 && resultCode == RESULT_OK && data != null) {
            // Request code 33 is the login screen. A missing authorization code shows an error and
            // closes the screen, and any other request code or result also closes it.
            final String authorizationCode = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
            if (authorizationCode != null) {
                StravaAuth.authorizeInBackground(this, authorizationCode, null, true);
            } else {
                safeToast(R.string.error_auth_strava, 3);
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.main_strava;
    }


    @Override
    public void onTrackReady() {
        dismissProgressDialog();
        releaseWakeLock();

        // Only checks the login, using the same expiry rule as startTraining; with a valid stored
        // login nothing more happens here.
        LoginData data = StravaAuth.loadStoredLogin(this);
        if (data == null) {
            launchLogin();
            return;
        }
        if ((data.expires * 1000L) < System.currentTimeMillis()) {
            if (data.refreshToken != null) refreshLogin(data);
            else launchLogin();
        }
    }

    @Override
    public
    void initViews() {
        // The intent extras "title" and "descr" prefill the form when present.
        final String title = getIntent().getStringExtra("title");
        final String desc = getIntent().getStringExtra("descr");
        descriptionField = (EditText) findViewById(R.id.Et_historia);
        if (desc != null) descriptionField.setText(desc);

        nameField = (EditText) findViewById(R.id.Et_nombreGPX);
        if (title != null) nameField.setText(title);

        final TextView strv = findViewById(R.id.mapa_world_view);
        strv.setText("STRAVA");

        typeSpinner = (Spinner) findViewById(R.id.Sp_tipoGPX);
        // loadUploadType also sets fileType here, alongside restoring the spinner position.
        typeSpinner.setSelection(loadUploadType());

        StravaLoginButton stravaLoginButton = findViewById(R.id.login_button);
        stravaLoginButton.setOnClickListener(this::onLoginClicked);

    }
    @Override
    public void startUpload() {
        // startTraining returns without uploading when the track is not loaded yet or the login
        // must first be obtained or refreshed.
        startTraining();
    }

}
