/*
 * Uploads the current track to OpenStreetMap as a GPX trace, then offers to open the new trace's
 * page in a browser. loadPreferences reads the stored OSM token and visibility choice, and
 * initViews binds the form and creates the uploader around the activity's message handler.
 * startUpload checks the description, shows a progress dialog and runs writeGpxAndUpload on the
 * background pool. That method writes the track to a temp file, then posts uploadTrace to the UI
 * thread. The uploader's reply arrives in manageHandlerMessage, which deletes the temp file,
 * releases the wake lock and shows either the open-trace dialog or the reply as an error toast.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.BearerToken;
import unnamed.DialogWrapper;
import unnamed.GpxUploader;
import unnamed.GpxWriter;
import unnamed.OsmAuthHelper;
import unnamed.PreferenceUtils;

public class ActivityOsm2 extends ActivityIntegrationMain {
    private String userName;
    private GpxUploader uploader;
    private File fichero;
    private EditText dist;
    private EditText tags;
    private int pripub;
    private Spinner pripubico;
    /**
     * Filled with the user name first and the trace id second, e.g. user "u1" and id "123" give
     * .../user/u1/traces/123.
     */
    private final String URLTRACES = "https://www.openstreetmap.org/user/%s/traces/%s";
    @Override
    public void loadPreferences(SharedPreferences prefs) {
        // Without a stored token under this preference name, the activity toasts and closes before
        // any upload can start.
        TokenStore.StoredToken osmToken = TokenStore.loadToken(this, "OSM_STATS_PREFERENCES");
        if(osmToken != null) {
            // Despite its name, userName holds the bearer token's string form, and it is the first
            // argument uploadTrace passes to uploadGpx.
            userName =  new BearerToken(osmToken.accessToken).toString();
            user = osmToken.userName;
            // The user name is only needed to build the trace URL, so an empty stored name falls
            // back to the one OsmAuthHelper supplies.
            if(user==null || user.isEmpty()) {
                user = OsmAuthHelper.consumeOsmUsername();
            }
        } else {
            safeToast(R.string.no_user);
            finish();
        }
        // Index into the visibility spinner; initViews selects it, and 0 is used when nothing was
        // saved.
        pripub = PreferenceUtils.getInt(prefs, "osm_pripub", 0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_osm;
    }

    @Override
    public void startUpload() {
        // A description is required: with an empty one nothing is shown and no background work
        // starts.
        if(dist.getText().toString().isEmpty()) {
            safeToast(R.string.error_falta_desc);
            return;
        }
        displayProgressDialog(getString(R.string.conectando_), this::onUploadCancelled, false);
        // Writing the GPX runs off the UI thread; the upload itself is started back on the UI
        // thread by writeGpxAndUpload.
        Aplicacion.instance.getBackgroundPool().execute(this::writeGpxAndUpload);
    }


    private void onUploadCancelled(DialogInterface dialog) {
        safeToast(R.string.noconectando_);
        // Relies on initViews having created the uploader before the dialog could be cancelled.
        uploader.onCancel();
        releaseWakeLock();
    }

    @Override
    public void onConnectionCancelled() {
        uploader.onCancel();
    }

    @Override
    public void onTrackReady() {
        dismissProgressDialog();
        releaseWakeLock();
    }

    private void openTraceInBrowser(String traceId, DialogInterface dialog, int which) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse(String.format(URLTRACES, this.user, traceId)));
        startActivity(launchIntent);
        // Closes the activity once the browser is launched, as the cancel and dismiss handlers do.
        finish();
    }

    private void onOptionsCancelled(DialogInterface dialog, int which) {
        finish();
    }

    private void onOptionsDismissed(DialogInterface dialog) {
        finish();
    }


    private void finishIfNotDestroyed() {
        // Runs via runOnUiThread after a failed write, so the activity may already be gone by
        // then.
        if(!destroyed&&!isFinishing()) finish();
    }

    private void uploadTrace() {
        // If the activity closed while the GPX was being written, the temp file and wake lock are
        // dropped and nothing is uploaded.
        if(destroyed || isFinishing()) {
            if(fichero!=null) fichero.delete();
            fichero = null;
            releaseWakeLock();
            return;
        }
        // The spinner position indexes this array, so it needs at least as many entries as the
        // spinner shows.
        String[] visib = getResources().getStringArray(R.array.osm_pri_pub_val);
        uploader.uploadGpx(userName, tags.getText().toString(), dist.getText().toString(), visib[pripubico.getSelectedItemPosition()], fichero);
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        // -1 means no numeric trace id was returned.
        long traceid = -1;
        String result = (String)msg.obj;
        // Cleanup happens first, so the temp file is deleted and the wake lock released whether
        // the upload succeeded or not.
        dismissProgressDialog();
        releaseWakeLock();
        if(fichero!=null) {
            fichero.delete();
            fichero = null;
        }
        // A numeric reply such as "4711" is taken as the new trace id; any other text fails to
        // parse, leaves traceid at -1 and is shown as the error toast.
        if(result != null && !result.isEmpty()) {
            try {
                traceid = Long.parseLong(result);
            } catch (NumberFormatException ignored) {
            }
        }
        if(traceid > -1) {
            new DialogWrapper.DialogBuilder(this)
                    .setTitle(R.string.options)
                    .setPositiveButton(R.string.ok, (dialog, which) -> openTraceInBrowser(result, dialog, which ))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onOptionsCancelled(dialog, which))
                    .setOnDismissListener(dialog -> onOptionsDismissed(dialog))
                    .setMessage(R.string.edittrip)
                    .create()
                    .show();
        } else {
            safeToast(result);
            finish();
        }
    }

    private void writeGpxAndUpload() {
        // Held from here until the upload reply, a cancel or a failure releases it.
        acquireWakeLock();
        FileOutputStream fos = null;
        try {
            // createTempFile can itself throw, which is why the catch checks fichero for null
            // before deleting.
            fichero = File.createTempFile("omtempfile", "tmp");
            fos = new FileOutputStream(fichero);
            GpxWriter.toGpxBytes(track, "UTF-8").writeTo(fos);
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error mandando gpx");
            if(fichero!=null && fichero.exists()) {
                fichero.delete();
            }
            fichero = null;
            releaseWakeLock();
            safeToast(R.string.error);
            runOnUiThread(this::finishIfNotDestroyed);
            return;
        } finally {
            // The stream is closed on both the success and the failure path; a close error is
            // ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }

        }
        // uploadTrace reads the form views, so it must run on the UI thread.
        runOnUiThread(this::uploadTrace);
    }

    @Override
    public void initViews() {
        // An optional "descr" extra prefills the description field.
        String descrip = getIntent().getStringExtra("descr");
        pripubico = findViewById(R.id.Sp_privadoPublico);
        // The selection comes from the pripub value that loadPreferences read.
        pripubico.setSelection(pripub);
        dist = findViewById(R.id.Et_historia);
        tags = findViewById(R.id.Et_tags);
        if(descrip!=null) dist.setText(descrip);
        TextView tv = findViewById(R.id.mapa_world_view);
        tv.setText(getString(R.string.osm));
        // The uploader gets the activity's message handler, so its reply comes back as a handler
        // message.
        uploader = new GpxUploader(this.msgHandler);
    }

}
