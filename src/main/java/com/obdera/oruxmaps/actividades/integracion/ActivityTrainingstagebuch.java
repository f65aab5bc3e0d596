/*
 * Uploads a track to one of two workout-diary sites, chosen by the boolean velohero intent extra.
 * After the base activity reports the track ready, it logs in with stored credentials, writes the
 * track as a temporary GPX file and uploads it with the returned SSO token. It then offers to open
 * the workout's edit page in a browser. SiteClient posts every reply to msgHandler, and
 * manageHandlerMessage parses it with ResponseParser and picks the next step by reply type.
 * velohero is set before super.onCreate, so the site choice is known to the other overrides.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmapsIGN.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.DialogWrapper;
import unnamed.GpxWriter;
import unnamed.LoginResponse;
import unnamed.ResponseParser;
import unnamed.SiteClient;
import unnamed.TagebuchResponse;
import unnamed.WorkoutResponse;

public class ActivityTrainingstagebuch extends ActivityIntegrationMain {
	/**
	 * Created in initViews with msgHandler and the site flag. Its login and upload replies come
	 * back through manageHandlerMessage, and cancel is called when the connection is cancelled or
	 * a reply fails.
	 */
	public SiteClient	uploader;
	/**
	 * Written by writeAndSendGpx on a worker thread. It is deleted and cleared on the next handler
	 * message whatever its outcome, or at once if writing fails.
	 */
	public File tempGpxFile=null;
	public ResponseParser parser;
	/**
	 * Set from the login reply, then sent with the upload and appended as the sso query parameter
	 * of the edit-page link.
	 */
	public String ssoToken;
	public boolean velohero;
	@Override
    public int getLayoutId() {
    	return 0;
    }
	@Override
	public void loadPreferences(SharedPreferences sharedPreferences) {
		// Each site keeps its own credential keys, and a missing key reads as empty.
		if(velohero) {
			user = sharedPreferences.getString("velohero_user", "");
			pass = sharedPreferences.getString("velohero_pass", "");
		}else {
			// trainingstagebuch
			user = sharedPreferences.getString("trainingstagebuch_user", "");
			pass = sharedPreferences.getString("trainingstagebuch_pass", "");

		}
		// Without both a user and a password there is nothing to log in with, so the activity
		// shows a message and closes.
		if (user.isEmpty() || pass.isEmpty()) {
			safeToast(R.string.no_user);
			finish();
		}
	}
	@Override
	public void onConnectionCancelled() {
		uploader.cancel();
	}
	@Override
	public void onTrackReady() {
		// The client runs the request on the calling thread, so it goes to the worker pool, off the UI thread.
		aplicacion.getWorkerPool().execute(() -> uploader.login(user,pass));
	}
	@Override
	public void initViews() {
		uploader = new SiteClient(msgHandler,velohero);
		try {
			// Every reply goes through this parser, so if it cannot be built the activity closes.
			parser  = new ResponseParser();
		}catch (Exception e) {
			finish();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Defaults to false, which selects the trainingstagebuch keys and edit URL.
		velohero = intent.getBooleanExtra("velohero", false);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void manageHandlerMessage(Message msg) {
		TagebuchResponse respObj = null;
		boolean failed=false;
		final Bundle b = msg.getData();
		String respuesta = b.getString("RESPONSE");
		try {
			respObj = parser.parse(respuesta);
		}catch (Exception e) {
			failed = true;
		}
		if (tempGpxFile != null && tempGpxFile.exists()) {
			tempGpxFile.delete();
		}
		tempGpxFile = null;
		// An unparsable or null reply aborts the whole flow: the client is cancelled, the user is
		// told and the activity closes.
		if (failed || respObj == null) {
			dismissProgressDialog();
			uploader.cancel();
			safeToast(R.string.error_conecting);
			releaseWakeLock();
			finish();
		} else
			switch (respObj.getType()) {
			case 5:
				// Type 5 carries the login result; its token is kept for the upload and the edit
				// link.
				LoginResponse loginResponse = (LoginResponse) respObj;
				ssoToken = loginResponse.ssoToken;
				// Writing the GPX involves file IO and the upload call, so it runs on the worker
				// pool rather than on the handler's thread.
				aplicacion.getWorkerPool()
						.execute(
								() -> writeAndSendGpx()
						);
				break;

			case 1:
				// Type 1 carries the created workout, whose id builds the edit link.
				WorkoutResponse tripJson = (WorkoutResponse) respObj;
				dismissProgressDialog();
				// Every way out of this dialog closes the activity; OK first opens the edit page.
				new DialogWrapper.DialogBuilder(this)
						.setTitle(R.string.options)
						.setPositiveButton(R.string.ok, (d,w) -> openEditPage(tripJson, d,w))
						.setNegativeButton(R.string.cancel, (d,w) -> onCancelClicked(d,w))
						.setOnCancelListener(d -> onDialogDismissed(d))
						.setMessage(R.string.edittrip)
						.create().show();
				releaseWakeLock();
				break;
			case 6:
				// error
				dismissProgressDialog();
				safeToast(R.string.error_creando_trip);
				finish();
				releaseWakeLock();
				break;
			}
	}

	/**
	 * Example: workoutId 42 on the velohero site gives the velohero edit path ending in 42?sso=
	 * followed by the stored token.
	 */
	public final void openEditPage(WorkoutResponse tripJson, DialogInterface dialogInterface, int i) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse( (velohero ? "https://app.velohero.com/workouts/edit/" : "https://trainingstagebuch.org/m/workouts/edit/") + tripJson.workoutId +"?sso="+ssoToken));
		startActivity(intent);
		finish();
	}

	public final void onCancelClicked(DialogInterface dialogInterface, int i) {
		finish();
	}

	public final void onDialogDismissed(DialogInterface dialogInterface) {
		finish();
	}

	/**
	 * Runs on a worker thread after login. It serializes the track to UTF-8 GPX in memory, writes
	 * that to a new temp file, and hands the file and token to the client, whose reply returns
	 * through manageHandlerMessage.
	 */
	private void writeAndSendGpx(){
		FileOutputStream gpxFile=null;
		try {
			tempGpxFile = File.createTempFile("omtempfile", "tmp.gpx");
			gpxFile = new FileOutputStream(tempGpxFile);
			ByteArrayOutputStream bufferedOutputStream;
			bufferedOutputStream = GpxWriter.toGpxBytes(track,"UTF-8");
			bufferedOutputStream.writeTo(gpxFile);
		} catch (Exception e) {
			Log.e("oruxmaps-->","error mandando gpx");
			// On failure the file is removed and the activity is closed on the UI thread through
			// finishIfAlive, since this code runs off that thread.
			if (tempGpxFile != null && tempGpxFile.exists()) {
				tempGpxFile.delete();
			}
			tempGpxFile = null;
			dismissProgressDialog();
			safeToast(R.string.error_creando_trip);
			releaseWakeLock();
			runOnUiThread(
					this::finishIfAlive
			);
			return;
		} finally {
			try {
				if (gpxFile!= null) gpxFile.close();
			} catch(IOException ioe) {
			}
		}
		// Reached only when the file was written and closed without an exception.
		uploader.upload(ssoToken, tempGpxFile);
	}

	public final void finishIfAlive() {
		// The posted call may run after the activity is already destroyed or finishing, and then
		// nothing is done.
		if (destroyed || isFinishing()) return;
		finish();
	}

}
