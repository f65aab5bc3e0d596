/*
 * Plays waypoint alerts as queued speech, recorded audio overlays, or a ringtone, and manages
 * stream volume and audio focus around that playback. announce chooses among these in order:
 * speech when enabled, audio files only if no text was queued, and the configured ringtone only if
 * neither happened. The public entry points announce, playBeepsAsync and playAudioFiles first
 * check isSoundAllowed; playSoundUri does too unless forced. Before playback, lowerVolume saves
 * the stream's level in savedVolumes and requests focus. When a ringtone or audio sequence ends on
 * the pool thread, restoreVolume puts the saved level back and abandons focus. audioPlaying and
 * lastAudioTime stop audio sequences from overlapping.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.SparseIntArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Locale;

public abstract class AlertSoundManager {
    /**
     * Original volume per stream type, keyed by the stream constant. lowerVolume writes an entry
     * only when none exists, and restoreVolume reads and deletes it.
     */
    public static final SparseIntArray savedVolumes = new SparseIntArray();
    /**
     * Set true by playAudioFiles before it submits the worker, and false when the worker ends;
     * announce reads it to avoid starting a second sequence.
     */
    public static boolean audioPlaying;
    /**
     * Milliseconds of the last playAudioFiles call; it is set before the sound check, so even a
     * refused call counts.
     */
    public static long lastAudioTime;
    /**
     * Stored as Object and cast at each use; requestAudioFocus creates it lazily and
     * abandonAudioFocus clears it, so both calls pass the same listener instance.
     */
    public static Object focusListener;


    public static void setAudioPlaying(boolean audioPlaying) {
        AlertSoundManager.audioPlaying = audioPlaying;
    }


    /**
     * Everything is queued with QUEUE_ADD, so it is spoken in this order: name, description, text
     * overlays, speechText, distance, type name. noSpeech records whether any text was queued.
     * textCompleted stays true only when the queued name and description were both empty and no
     * overlay or speechText was added; only then is the type name spoken as a fallback.
     */
    public static synchronized void announce(Waypoint waypoint, double distance) {
        if (!isSoundAllowed()) {
            return;
        }
        boolean noSpeech = true;
        boolean noAudio = true;
        boolean textCompleted = true;
        if (Aplicacion.instance.settings.ttsEnabled && Aplicacion.instance.settings.enableTtsWpts) {
            final TtsManager tts = TtsManager.getInstance();
            if (Aplicacion.instance.settings.enableTtsWptsName) {
                tts.speakText(waypoint.getName(), TextToSpeech.QUEUE_ADD);
                textCompleted = waypoint.getName().isEmpty();
                noSpeech = false;
            }
            if (Aplicacion.instance.settings.enableTtsWptsDesc) {
                // waypoint types 38 and 15 do not get their description spoken
                if (waypoint.type != 38 && waypoint.type != 15) {
                    tts.speakText(waypoint.getDescription(), TextToSpeech.QUEUE_ADD);
                    textCompleted = textCompleted && waypoint.getDescription().isEmpty();
                    noSpeech = false;
                }

            }
            // Text overlays depend on enableTtsWptsDesc but not on the type check above, so types
            // 38 and 15 still have their overlays spoken.
            if (Aplicacion.instance.settings.enableTtsWptsDesc && !waypoint.getOverlays().isEmpty()) {
                for (MediaOpener item : waypoint.getOverlays()) {
                    if (item.mediaType == MediaOpener.MediaType.TEXTO && !item.getPath().isEmpty()) {
                        tts.speakText(item.getPath(), TextToSpeech.QUEUE_ADD);
                        textCompleted = false;
                        noSpeech = false;
                    }
                }
            }
            if (waypoint.speechText != null) {
                tts.speakText(waypoint.speechText, TextToSpeech.QUEUE_ADD);
                textCompleted = false;
                noSpeech = false;
            }

            if (!noSpeech) {
                // types from 2000 on get no distance announcement
                if (waypoint.type < 2000) {
                    // The scaled distance is truncated to int, then values above 10 are rounded to
                    // the nearest ten with halves going up. For example, 123.4 becomes 123, then
                    // 128, then 120; 125 becomes 130. Values of 10 or less are spoken as they are.
                    int distance2 = (int) (distance * Aplicacion.instance.settings.distanceFactor);
                    if (distance2 > 10) {
                        distance2 += 5;
                        distance2 = (distance2 / 10) * 10;
                    }
                    tts.speakText(String.format(Locale.US, "%d %s", distance2, Aplicacion.instance.settings.distanceUnit), TextToSpeech.QUEUE_ADD);
                }
                if (textCompleted) {
                    try {
                        // Any exception from the type lookup is ignored, so the type name is
                        // simply not spoken.
                        String speech = Waypoint.getTypeRegistry().getTypeById(waypoint.type).name;
                        tts.speakText(speech, TextToSpeech.QUEUE_ADD);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (noSpeech && Aplicacion.instance.settings.appSoundWpt && !waypoint.getOverlays().isEmpty()) {
            ArrayList<String> audios = new ArrayList<>();
            for (MediaOpener item : waypoint.getOverlays()) {
                if (item.mediaType.equals(MediaOpener.MediaType.AUDIO)) {
                    audios.add(item.getPath());
                }
            }
            if (!audios.isEmpty()) {
                final long actual = System.currentTimeMillis();
                // Audio starts when the last call was more than 30 s ago or nothing is playing,
                // and in both cases more than 20 ms must have passed. If a sequence started 10 s
                // ago and is still playing, the call is skipped. After 31 s it starts again even
                // if audioPlaying is still true.
                if ((actual - lastAudioTime > 30000 || !audioPlaying) && actual - lastAudioTime > 20) {
                    playAudioFiles(audios);
                }

                // This is set even when the throttle skipped playback, so a waypoint with audio
                // never falls through to the ringtone.
                noAudio = false;

            }
        }
        if (noSpeech && noAudio) {
            playSound(Aplicacion.instance.settings.appRingtoneWpt);
        }
    }


    /**
     * Returns false when there is no AudioManager or a call is active. In silent or vibrate ringer
     * mode, sound is allowed only if the app has been granted notification policy access. In every
     * other case it returns true.
     */
    public static boolean isSoundAllowed() {
        final AudioManager audioManager = (AudioManager) Aplicacion.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            return false;
        }
        final NotificationManager notificationManager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notifPermission = notificationManager.isNotificationPolicyAccessGranted();
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            return notifPermission;
        }
        return true;
    }

    /**
     * Runs on the fixed pool because playBeeps blocks for about 300 ms per beep.
     */
    public static void playBeepsAsync(final int count) {
        if (!isSoundAllowed()) {
            return;
        }
        Runnable r = () -> playBeeps(count);
        Aplicacion.instance.getFixedPool().submit(r);
    }


    /**
     * Blocks the calling thread. Each beep starts tone 93 on the alarm stream for 200 ms and
     * sleeps 300 ms before stopping it. If startTone fails there is no pause, and interrupts are
     * ignored. The generator is released after the loop.
     */
    public static void playBeeps(int count) {
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
        for (int i = 0; i < count; i++) {
            if (toneGenerator.startTone(93, 200)) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                toneGenerator.stopTone();
            }
        }
        toneGenerator.release();
    }

    /**
     * Blocks the pool thread, polling every 200 ms until the ringtone ends or 5 s have passed,
     * then stops it if it is still playing. The restoreVolume call pairs with the lowerVolume done
     * in playSoundUri.
     */
    public static void playRingtone(final Ringtone ringtone) {
        long m = System.currentTimeMillis();
        ringtone.play();
        do {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {

            }
        }
        while (ringtone.isPlaying() && System.currentTimeMillis() - m < 5000);
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        restoreVolume(ringtone.getStreamType());


    }

    /**
     * Empty, so a loss of focus does not pause or stop any playback started here.
     */
    public static void onAudioFocusChange(int focus) {
    }

    /**
     * An empty string means no sound. A null string is passed on, and playSoundUri then uses the
     * default notification sound.
     */
    public static void playSound(String uri) {
        if (!"".equals(uri)) {
            playSoundUri(uri, false);
        }
    }

    /**
     * force skips isSoundAllowed. With a null uri the default notification sound is used, or the
     * default alarm sound when that is missing. The volume is lowered on the caller's thread,
     * while the matching restore runs on the pool thread after playRingtone finishes.
     */
    public static void playSoundUri(String uri, final boolean force) {
        if (force || isSoundAllowed()) {
            Uri sound = null;
            if (uri != null) {
                sound = Uri.parse(uri);
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (sound == null) {
                    sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                }
            }
            if (sound != null) {
                final Ringtone ringtone = RingtoneManager.getRingtone(Aplicacion.instance, sound);
                if (ringtone != null) {
                    lowerVolume(ringtone.getStreamType());
                    Runnable r = () -> playRingtone(ringtone);
                    Aplicacion.instance.getFixedPool().submit(r);
                }
            }
        }
    }

    /**
     * Plays the files one after another on a single pool thread, and consumes the list by removing
     * each played entry. run is synchronized on the Runnable so that wait(30000) is legal. The
     * completion and error listeners interrupt the worker, which ends the wait with
     * InterruptedException and moves on to the next file. If the 30 s wait ends without an
     * interrupt, or any other exception occurs (such as an unreadable file or an empty list), the
     * loop breaks and the remaining files are not played.
     */
    public static void playAudioFiles(final ArrayList<String> files) {
        lastAudioTime = System.currentTimeMillis();
        if (!isSoundAllowed()) {
            return;
        }
        audioPlaying = true;
        Aplicacion.instance.getFixedPool().submit(new Runnable() {
            final MediaPlayer player = new MediaPlayer();

            @Override
            public synchronized void run() {
                final Thread worker = Thread.currentThread();
                // Captures the worker so that the listeners, which run on another thread, can wake
                // it.
                player.setOnErrorListener((mediaPlayer, what, extra) -> {
                    worker.interrupt();

                    return false;
                });
                player.setOnCompletionListener(mediaPlayer -> worker.interrupt());

                while (true) {
                    // Called for every file. Because savedVolumes keeps the first level saved, the
                    // original volume survives these repeated calls.
                    lowerVolume(AudioManager.STREAM_MUSIC);
                    try {
                        player.setDataSource(files.get(0));
                        player.prepare();
                        player.start();
                        wait(30000);
                    } catch (Exception ex) {

                        if (ex instanceof InterruptedException) {
                            // reset returns the player to idle so that setDataSource can be called
                            // again for the next file.
                            player.reset();

                            files.remove(0);
                            if (!files.isEmpty()) {
                                continue;
                            }
                        }
                    }
                    break;
                }
                // Reached on every exit from the loop, so the player is released, the volume
                // restored and audioPlaying cleared.
                player.release();
                restoreVolume(AudioManager.STREAM_MUSIC);
                setAudioPlaying(false);

            }
        });
    }

    public static void abandonAudioFocus(final AudioManager audioManager) {
        audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) focusListener);
        focusListener = null;
    }

    /**
     * The type argument is passed as the stream type, and focus is requested as transient.
     * lowerVolume passes the stream it just changed.
     */
    public static void requestAudioFocus(final AudioManager audioManager, int type) {
        if (focusListener == null) {
            focusListener = (AudioManager.OnAudioFocusChangeListener) AlertSoundManager::onAudioFocusChange;
        }

        audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) focusListener, type, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }


    /**
     * Only wired headphones, wired headsets and Bluetooth A2DP count; any other output device
     * makes this return false.
     */
    public static boolean isHeadsetConnected(final AudioManager audioManager) {
        for (final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return true;
            }
        }
        return false;
    }

    /**
     * When volumeMax is on, the stream is set to 70% of its maximum with a headset and 100%
     * without, using integer division. For example, with a maximum of 15 and a headset, 15*7/10
     * gives 10. Flag 0 means no volume UI is shown.
     */
    public static void lowerVolume(int stream) {
        AudioManager audioManager = (AudioManager) Aplicacion.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (Aplicacion.instance.settings.volumeMax) {

            int ratio = (isHeadsetConnected(audioManager)) ? 7 : 10;

            int max = audioManager.getStreamMaxVolume(stream);
            int max2 = max * ratio / 10;
            int oldVolume = audioManager.getStreamVolume(stream);
            // The previous level is saved unless one is already held; the stream is set to the
            // target either way.
            if (savedVolumes.indexOfKey(stream) < 0) {
                savedVolumes.put(stream, oldVolume);
            }
            try {
                audioManager.setStreamVolume(stream, max2, 0);
            } catch (Exception ignored) {
            }
        }
        // Focus is requested even when volumeMax is off.
        requestAudioFocus(audioManager, stream);

    }

    /**
     * The saved level is removed even when volumeMax has since been turned off, in which case it
     * is discarded. Focus is abandoned either way.
     */
    public static void restoreVolume(final int stream) {
        AudioManager audioManager = (AudioManager) Aplicacion.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // -9999 marks no saved level. The entry is removed once read.
        final int volume = savedVolumes.get(stream, -9999);
        savedVolumes.delete(stream);
        if (volume != -9999) {
            if (Aplicacion.instance.settings.volumeMax) {
                try {
                    audioManager.setStreamVolume(stream, volume, 0);
                } catch (Exception ignored) {
                }
            }
        }
        abandonAudioFocus(audioManager);
    }
}
