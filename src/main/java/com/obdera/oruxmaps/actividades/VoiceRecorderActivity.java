/*
 * Lets the user record a voice note into the folder given by the "path" extra, play it back and
 * return it. Record starts a MediaRecorder writing a file named by the current milliseconds, and
 * stop ends it and switches the UI to playback mode. Play toggles a MediaPlayer whose position
 * drives the seek bar through a handler loop that runs every 100 ms. OK returns the file URI with
 * RESULT_OK only if a recording exists, cancel returns RESULT_CANCELED, and both are ignored while
 * recording. outputPath, recording and playing are the state that the click handlers read.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;

import androidx.core.content.ContextCompat;

public class VoiceRecorderActivity extends MiSherlockFragmentActivity implements View.OnClickListener {

	public ImageView recordButton, playButton, stopButton;
	public Button cancelButton, okButton;
	public LinearLayout playLayout;
	public String outputPath = null;
	public boolean recording;
	public MediaRecorder recorder;
	public MediaPlayer player;
	public Chronometer timer;
	public String folderPath;
	public SeekBar seekBar;
	/**
	 * Last playback offset in milliseconds, taken from the player or from a user seek.
	 */
	public int position = 0;
	public final Handler handler = new MiSherlockFragmentActivity.ActivityHandler(this);
	/**
	 * Must match the case 123 in onRequestPermissionsResult.
	 */
	public final int 	REQUEST_CODE_RECORD_AUDIO = 123;

	private void initViews() {
		timer = (Chronometer) findViewById(R.id.chronometerTimer);
		timer.setBase(SystemClock.elapsedRealtime());
		recordButton = (ImageView) findViewById(R.id.imageViewRecord);
		stopButton = (ImageView) findViewById(R.id.imageViewStop);
		playButton = (ImageView) findViewById(R.id.imageViewPlay);
		playLayout = (LinearLayout) findViewById(R.id.linearLayoutPlay);
		seekBar = (SeekBar) findViewById(R.id.seekBar);

		recordButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		// Los botones que se presentan abajo
		cancelButton = (Button) findViewById(R.id.cancel_action);
		okButton = (Button) findViewById(R.id.ok_action);

	}

	/**
	 * A single Runnable instance is kept so that removeCallbacks can cancel exactly the posted
	 * update loop.
	 */
	public final Runnable progressUpdater = this::updateProgress;


	public final void stopRecording() {
		recording = false;
		boolean ok = false;
		// MediaRecorder.stop throws when no valid audio was captured, so reaching ok = true means
		// a usable file exists.
		try {
			recorder.stop();
			ok = true;
		} catch (Exception e) {
		}
		releaseRecorder();
		timer.stop();
		timer.setBase(SystemClock.elapsedRealtime());
		if (ok) {
			aplicacion.showToastResourceOnMain(R.string.record_ok, 0, 4);
		} else {
			// A failed stop leaves an unusable file. Deleting it and clearing outputPath makes OK
			// and play report that nothing was recorded.
			if (outputPath != null) {
				new File(outputPath).delete();
			}
			outputPath = null;
			aplicacion.showToastResourceOnMain(R.string.err_nothing_recorded, 0, 4);
		}
	}

	private void releaseRecorder() {
		try {
			// Errors from release are swallowed, so this also runs after a failed start.
			recorder.release();
		} catch (Exception e) {
		}
		recorder = null;
		recording = false;
	}

	public final void stopPlayback() {
		handler.removeCallbacks(progressUpdater);
		seekBar.setProgress(0);
		try {
			// When player is null this throws and the catch swallows it, so stopPlayback can be
			// called when nothing is playing.
			player.release();

		} catch (Exception e) {
		}
		playing = false;
		player = null;
		playButton.setImageResource(R.drawable.ic_play);
		timer.stop();

	}
	public boolean playing	= false;
	@Override
	public void onClick(View v) {
		if (v == recordButton) {
			showRecordingUi();
			startRecording();
		} else if (v == stopButton) {
			showPlaybackUi();
			stopRecording();
		} else if (v == playButton) {
			// Without a recording the play button only resets playback, so nothing is loaded from
			// a null path.
			if (playing ||  (outputPath == null)) {
				playing = false;
				stopPlayback();
			} else {
				playing = true;
				startPlayback();
			}
		} else if (v.getId() == R.id.cancel_action) {
			// The bottom buttons do nothing mid-recording; showRecordingUi also disables them.
			if (recording)
				return;
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.ok_action) {
			if (recording)
				return;
			if (outputPath != null) {
				File f = new File(outputPath);
				// The file is checked on disk because a non-null outputPath alone does not prove a
				// recording was written.
				if (f.exists()) {
					Intent i = new Intent();
					i.setData(Uri.fromFile(f));
					setResult(Activity.RESULT_OK, i);
					finish();
					return;
				}
			}
			safeToast(R.string.err_nothing_recorded, 3);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(Aplicacion.instance.settings.themeId);
		setContentView(R.layout.activity_vr);
		setTitle(null);

		Intent iin = getIntent();
		folderPath = iin.getStringExtra("path");
		// Without a target folder there is nowhere to record, so the activity closes at once.
		if (folderPath == null) {
			finish();
			return;
		}

		requestAudioPermission();
		initViews();

	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(progressUpdater);
		if (recorder != null) releaseRecorder();
		if (player != null) stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 123 :
				// A denied or empty result closes the whole task, since this screen cannot record
				// without the microphone.
				if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					aplicacion.showToastResourceOnMain(R.string.permission_err, 0, 4);
					finishAffinity();
				}
		}
	}


	public void requestAudioPermission() {
		// If the permission is already granted nothing is requested; otherwise the answer arrives
		// in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
			return;
		}
	}




	public final void showRecordingUi() {
		recordButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.INVISIBLE);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	public final void onPlaybackCompleted(MediaPlayer mprop) {
		// The reset runs 2000 ms after the clip ends, so the seek bar stays at the end until then.
		handler.postDelayed(this::stopPlayback, 2000);
	}

	public final void showPlaybackUi() {
		recordButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
		playLayout.setVisibility(View.VISIBLE);
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);

	}

	public final void updateProgress() {
		if (player != null) {
			int currentPos = player.getCurrentPosition();
			seekBar.setProgress(currentPos);
			position = currentPos;
		}
		// Reposts itself every 100 ms even when player is null, and only removeCallbacks in
		// stopPlayback or onDestroy ends the loop.
		handler.postDelayed(progressUpdater, 100);
	}

	public final void startPlayback() {
		player = new MediaPlayer();
		try {
			player.setDataSource(outputPath);
			player.prepare();
			player.start();
		} catch (IOException e) {
			// A file that cannot be read or prepared is treated the same as no recording.
			stopPlayback();
			safeToast(R.string.err_nothing_recorded, 3);
			return;
		}
		playButton.setImageResource(R.drawable.ic_pause);
		position = 0;
		seekBar.setProgress(position);
		player.seekTo(position);
		// Seek bar units are milliseconds, so its maximum is the clip duration.
		seekBar.setMax(player.getDuration());
		updateProgress();
		timer.setBase(SystemClock.elapsedRealtime());
		player.setOnCompletionListener(this::onPlaybackCompleted);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (player != null && fromUser) {
					player.seekTo(progress);
					// Moving the chronometer base back by the player position makes it show that
					// position. At 3500 ms the base becomes now minus 3500 and the chronometer
					// reads 00:03.
					timer.setBase(SystemClock.elapsedRealtime() - player.getCurrentPosition());
					position = progress;
				}
			}
		});

	}

	public final void startRecording() {
		recording = true;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		// The name is the start time in milliseconds, so each recording in the folder gets a new
		// file.
		outputPath = new File(new File(folderPath), System.currentTimeMillis() + ".mp3").getAbsolutePath();
		recorder.setOutputFile(outputPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// On a failed prepare or start, the partly set-up recorder is released and the UI
			// returns to playback mode with no recording.
			releaseRecorder();
			outputPath = null;
			stopPlayback();
			showPlaybackUi();
			safeToast(R.string.err_nothing_recorded, 3);
			return;
		}
		position = 0;
		// Any playback still running is stopped before the timer restarts to time the recording.
		stopPlayback();
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}
}
