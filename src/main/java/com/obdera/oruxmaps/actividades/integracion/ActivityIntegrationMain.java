/*
 * Uploads a stored track to an outside service. onCreate builds the views, reads profile
 * preferences, takes the track id from the intent, acquires a partial wake lock and starts loading
 * the track on a background pool. When loading returns, onDownloadFinished runs on the UI thread
 * and either ends with an error toast or hands over to onTrackReady. Subclasses fill the empty
 * hooks (loadPreferences, initViews, onTrackReady, startUpload, onConnectionCancelled), and the
 * shared wake lock is released on the error, timeout and destroy paths.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import unnamed.ProfileUtils;
import unnamed.Track;
import unnamed.TrackDbOps;

public abstract class ActivityIntegrationMain extends MiSherlockFragmentActivity {

	/**
	 * Stays -1 when the intent carries no "track_id", and that value is passed to loadTrack as is.
	 */
	public long trackId = -1;
	public Track track;
	public Handler msgHandler;
	public String user;
	public String pass;
	public PowerManager.WakeLock wakeLock;

	private void onQuitButtonClick(View view) {
		finish();
	}

	private void onUploadButtonClick(View v) {
		startUpload();
	}

	/**
	 * The isHeld check keeps acquire and release paired, so repeated calls from subclasses and
	 * from onCreate do not stack holds on the lock.
	 */
	public void acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void loadPreferences(SharedPreferences pref) {}

	public void onConnectionCancelled() {}

	public void onTrackReady() {}

	/**
	 * Releasing a wake lock that is not held throws, so the check lets this run from onDestroy
	 * even after an earlier path has released it.
	 */
	public void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public void startUpload() {}

	public void initViews() {}

	/**
	 * Passed to the connecting dialog in startConnecting; the subclass is told before the lock is
	 * released and the activity closes.
	 */
	public final void onConnectTimeout(DialogInterface dialog) {
		safeToast(R.string.noconectando_);
		onConnectionCancelled();
		releaseWakeLock();
		finish();
	}

	public final void onDownloadFinished() {
		// The load finishes on a pool thread and may arrive after the activity is gone, so all UI
		// work is skipped then.
		if (destroyed || isFinishing()) return;
		// A null track means the load failed.
		if (this.track == null) {
			releaseWakeLock();
			dismissProgressDialog();
			safeToast(R.string.msg_trck_ko);
			finish();
		} else {
			onTrackReady();
		}
	}

	public final void downloadTrack() {
		// Runs off the UI thread; track is written here and read only after the hop to the UI
		// thread below.
		this.track = TrackDbOps.loadTrack(this.trackId, true, true, false);
		this.runOnUiThread(this::onDownloadFinished);
	}

	public final void startConnecting() {
		// The dialog is shown before the load is queued, so a dismiss from onDownloadFinished or
		// onTrackReady always has a dialog to close.
		displayProgressDialog(getString(R.string.conectando_), this::onConnectTimeout, false);
		Aplicacion.instance.getBackgroundPool().execute(this::downloadTrack);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Aplicacion.instance.settings.activityTheme);
		msgHandler = new ActivityHandler(this);

		int layoutResID = getLayoutId();
		if (layoutResID != 0) {
			setContentView(layoutResID);
		}
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		getWindow().setLayout(-1, -2);
		wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());

		SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
		// Runs before initViews so subclasses can use the loaded values there; a finish() called
		// inside does not stop the rest of onCreate.
		loadPreferences(pref);

		trackId = getIntent().getLongExtra("track_id", -1);

		Button bt = (Button) findViewById(R.id.Bt_uploadGPX);
		if (bt != null) {
			bt.setOnClickListener(this::onUploadButtonClick);
		}

		bt = (Button) findViewById(R.id.bt_quit);
		if (bt != null) {
			bt.setOnClickListener(this::onQuitButtonClick);
		}

		initViews();
		acquireWakeLock();
		startConnecting();
	}

	@Override
	public void onDestroy() {
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false reports the back key as not handled after finishing.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public int getLayoutId() {
		// Subclasses may override this; returning 0 skips setContentView.
		return R.layout.main_everytrail;
	}

}
