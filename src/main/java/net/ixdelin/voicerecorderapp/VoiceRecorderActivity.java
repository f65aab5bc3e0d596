/*
 * Records microphone audio into a new file under the directory given as the "path" intent extra,
 * plays the latest recording with a seek bar, and returns its file URI as the activity result.
 * onClick drives the flow: the record button shows the recording UI and starts a MediaRecorder,
 * stop ends it, and play toggles a MediaPlayer. The fields recorder, player, outputFile, recording
 * and playing carry that state between callbacks. The handler runs the 100 ms progress loop and
 * the delayed stop after playback ends, and stopPlayback and onDestroy clear all of its pending
 * callbacks.
 */
package net.ixdelin.voicerecorderapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import unnamed.RDrawable;
import unnamed.RId;
import unnamed.RLayout;
import unnamed.RString;
import unnamed.RStyle;

public class VoiceRecorderActivity extends AppCompatActivity implements View.OnClickListener  {

    public Chronometer chronometer;
    public LinearLayout recordLayout, playLayout;
    public MediaRecorder recorder;
    public MediaPlayer player;
    /**
     * True from startRecording until stopRecording or a failed start; while true the menu does
     * nothing.
     */
    public boolean recording;

    public ImageView recordButton, stopButton, playButton;
    public SeekBar seekBar;
    /**
     * Null until a recording starts, and reset to null when starting or stopping fails, which
     * makes play and the add item do nothing useful.
     */
    public String outputFile = null;
    public int playbackPosition = 0;  //pause position
    public Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms until stopPlayback or onDestroy removes it.
     */
    public Runnable progressUpdater = ()-> updateProgress();
    public String outputDir;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to checkPermissions.
     */
    public int permissionRequestCode = 123;
    /**
     * Toggled by the play button; it picks between startPlayback and stopPlayback.
     */
    public boolean playing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(RStyle.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(RLayout.activity_vr );
        // Without a target directory there is nowhere to write, so the activity finishes before
        // any view is set up.
        outputDir = getIntent().getStringExtra("path");
        if(outputDir == null) {
            finish();
            return;
        }
        // Runtime permission requests exist only from API 23; older versions grant them at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous, so initViews runs before the user answers; a denial is
            // handled in onRequestPermissionsResult.
            checkPermissions();
        }
        initViews();
    }

    public void checkPermissions() {
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result3 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result1 != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED
                || result3 != PackageManager.PERMISSION_GRANTED) {
            // All three are requested whenever any one is missing, and the result handler expects
            // exactly three entries.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    public final void initViews() {
        Toolbar toolbar = findViewById(RId.toolbar);
        toolbar.setTitle(RString.voice_record);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
        setSupportActionBar(toolbar);

        recordLayout = findViewById(RId.linearLayoutRecorder);
        chronometer = findViewById(RId.chronometerTimer);
        chronometer.setBase(SystemClock.elapsedRealtime()); //time reset
        recordButton = findViewById(RId.imageViewRecord);
        stopButton = findViewById(RId.imageViewStop);
        playButton = findViewById(RId.imageViewPlay);
        playLayout = findViewById(RId.linearLayoutPlay);
        seekBar = findViewById(RId.seekBar);
        //bind onClick to this class
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    /**
     * beginDelayedTransition animates the visibility changes that follow; the play controls are
     * hidden so playback cannot start during a recording.
     */
    public final void showRecordingUi() {
        TransitionManager.beginDelayedTransition(recordLayout);
        recordButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
    }

    public final void showIdleUi() {
        TransitionManager.beginDelayedTransition(recordLayout);
        recordButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        playLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps rescheduling even when player is null, so stopPlayback and onDestroy are the only things
     * that end the loop.
     */
    public final void updateProgress() {
        // player is null after stopPlayback or a failed start, and the loop then only reposts
        // itself.
        if (player != null) {
            int progress = player.getCurrentPosition();
                // The seek bar max is set to the duration in milliseconds, so the progress value
                // is the play position in ms.
                seekBar.setProgress(progress);
                playbackPosition = progress;
        }
        //resend message in 100ms
        handler.postDelayed(progressUpdater, 100);
    }

    public final void startPlayback() {

        // A new player is built for each start and released in stopPlayback.
        player = new MediaPlayer();
        try {
            player.setDataSource(outputFile);
            player.prepare();
            player.start();
        } catch (IOException e) {
            player.release();
            player = null;
            playing = false;
            Toast.makeText(VoiceRecorderActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            return;
        }

        playButton.setImageResource(RDrawable.ic_pause);
        playbackPosition = 0;
        seekBar.setProgress(playbackPosition);
        // playbackPosition was just set to 0, so playback always restarts from the beginning
        // rather than from the saved pause position.
        player.seekTo(playbackPosition);
        seekBar.setMax(player.getDuration());
        // Starts the progress loop at once; each call posts the next one.
        updateProgress();
        chronometer.setBase(SystemClock.elapsedRealtime()); //time reset

        player.setOnCompletionListener(mp -> onPlaybackCompleted(mp));

        //seek bar change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls from updateProgress, so they do not
                // feed back into seekTo.
                if (player != null && fromUser) {
                    player.seekTo(progress);
                    // The base is moved back by the play position; at 5000 ms the base lies 5 s in
                    // the past and the chronometer reads 00:05.
                    chronometer.setBase(SystemClock.elapsedRealtime() - player.getCurrentPosition());
                    playbackPosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    //stop playback two seconds after it completes
    private void onPlaybackCompleted(MediaPlayer mp) {
        // stopPlayback runs 2000 ms later, releasing the player and ending the progress loop along
        // with every other pending callback.
        handler.postDelayed(()->stopPlayback(),2000);
    }

    //RECORDING
    public final void startRecording() {
        recording = true;
        //we use the MediaRecorder class to record
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs the source and output format set before the output file and encoder,
        // and all of them before prepare.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        //Creating file
        File dir = new File(outputDir);

        // Named by the current epoch milliseconds, so each recording gets its own file instead of
        // replacing the last.
        outputFile = new File(dir, System.currentTimeMillis() + ".mp3").getAbsolutePath();
        recorder.setOutputFile(outputFile);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        //prepare the recorder and then start recording
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            // A failed prepare or start clears every recording field and restores the idle UI that
            // onClick had already switched away from.
            recorder.release();
            recorder = null;
            recording = false;
            outputFile = null;
            showIdleUi();
            Toast.makeText(VoiceRecorderActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            return;
        }
        // Starting a recording ends any playback of the previous file and cancels its progress
        // loop.
        playbackPosition = 0;
        stopPlayback();
        chronometer.setBase(SystemClock.elapsedRealtime()); //time reset
        chronometer.start();
    }

    public final void stopPlayback() {
        // A null token removes every pending runnable: the progress loop and any delayed stop.
        handler.removeCallbacksAndMessages(null);
        seekBar.setProgress(0);
        // player may already be null, for example when the delayed stop follows a manual stop; the
        // resulting exception is swallowed.
        try{player.release();}
        catch (Exception e){}
        playing = false;
        player = null;
        playButton.setImageResource(RDrawable.ic_play);
        chronometer.stop();
    }

    public final void stopRecording() {
        recording = false;
        //stopping recording
        boolean ok = false;
        try {
            // stop throws when no valid audio was captured, such as a stop right after start, so
            // ok stays false.
            recorder.stop();
            ok = true;
        }catch (Exception e){}
        try { recorder.release(); } catch (Exception e) {}
        recorder = null;
        chronometer.stop();
        chronometer.setBase(SystemClock.elapsedRealtime()); //time reset

        // A failed stop leaves an unusable file, so it is deleted and outputFile cleared before
        // the toast reports nothing recorded.
        if (!ok && outputFile != null) {
            new File(outputFile).delete();
            outputFile = null;
        }
        Toast.makeText(VoiceRecorderActivity.this, ok ? RString.record_ok : RString.err_nothing_recorded, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Pending progress or stop callbacks would otherwise run after the player is released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        if (recorder != null) recorder.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            showRecordingUi();
            startRecording();
        } else if (v == stopButton) {
            showIdleUi();
            stopRecording();
        } else if (v == playButton) {
            // A tap with no recording yet goes to the else branch, whose stopPlayback tolerates a
            // null player.
            if(!playing && outputFile != null) {
                playing = true;
                startPlayback();
            }
            else {
                playing = false;
                stopPlayback();
            }
        }
    }


    /**
     * MENU CONTROL
     */


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, 0, "").setIcon(android.R.drawable.ic_menu_close_clear_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, 0, "").setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu is ignored during a recording so the result is never returned or cancelled
        // mid-file.
        if (recording) return true;
        switch (item.getItemId()) {
            case 2:
                // When there is no existing file, case 2 has no break and falls through to case 1,
                // cancelling the activity.
                if (outputFile != null ) {
                    File file = new File(outputFile);
                    if(file.exists()) {
                        Intent data = new Intent();
                        data.setData(Uri.fromFile(file));
                        setResult(RESULT_OK, data);
                        finish();
                        return true;
                    }
                }
            case 1:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * PERMISSIONS
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        // Any of the three denied, or a result array not of length three (such as an empty one
        // from an interrupted request), closes every activity in the task.
        if (requestCode == permissionRequestCode && (grantResults.length != 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED
                || grantResults[2] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(VoiceRecorderActivity.this, RString.permission_err, Toast.LENGTH_SHORT).show();
            finishAffinity(); //exit all activities
        }
    }
}
