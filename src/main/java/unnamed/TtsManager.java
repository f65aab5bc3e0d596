/*
 * Shared singleton around Android TextToSpeech that lowers the music stream volume while its
 * utterances are pending and restores it afterwards. The engine is created lazily by addListener
 * and shut down once the last listener is removed; speak calls do nothing until onInit succeeds,
 * sets the language and marks it ready, or while AlertSoundManager disallows sound. speakText and
 * speakSpanned raise pendingCount and set awaitingStart; onStart clears awaitingStart, and onDone,
 * onError and onStop lower the count. Most methods synchronize on the instance.
 */
package unnamed;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.SpannableString;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TtsManager extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
    /**
     * Every utterance shares this one id, so callbacks cannot tell utterances apart and completion
     * is tracked by pendingCount instead.
     */
    public static final String utteranceId = "ID_" + Aplicacion.instance.getPackageName();

    /**
     * The Listener interface declares no methods; here the list only decides when the engine is
     * shut down.
     */
    public final ArrayList<Listener> listeners;
    public final HashMap<String, String> utteranceParams;

    public TextToSpeech tts;
    public boolean ready;
    public int pendingCount;
    private boolean awaitingStart;

    public final TtsConfig queue;

    public TtsManager() {
        listeners = new ArrayList<>(1);
        utteranceParams = new HashMap<>();
        // Used only by speakText, whose older speak overload takes the utterance id through this
        // map.
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        queue = new TtsConfig();
    }

    public static TtsManager getInstance() {
        return InstanceHolder.get();
    }

    public synchronized void addListener(Listener listener) {
        ensureTts();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void attach() {
        queue.notifyEnabled(this);
    }

    public final synchronized void ensureTts() {
        if (tts == null) {
            try {
                // this receives onInit; any exception is swallowed and leaves tts null, so ready
                // never becomes true.
                tts = new TextToSpeech(Aplicacion.instance, this);
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void releaseTts() {
        // Does nothing while any listener remains; resetting ready makes speak calls no-ops until
        // a new engine finishes onInit.
        if (tts != null && listeners.isEmpty()) {
            tts.stop();
            tts.shutdown();
            tts = null;
            ready = false;
        }
    }

    public synchronized void speakSpanned(SpannableString spanned, int queueMode) {
        if (ready && AlertSoundManager.isSoundAllowed()) {
            // When the engine is idle and no queued utterance is still waiting to start, any count
            // left over from lost callbacks is discarded so the volume is lowered again for this
            // utterance.
            if (!tts.isSpeaking() && !awaitingStart)
                pendingCount = 0;
            // Only the first pending utterance lowers the volume: two calls give counts 1 and 2
            // with one lowerVolume, and two onDone calls bring it to 1 then 0, where the volume is
            // restored.
            if (pendingCount <= 0)
                AlertSoundManager.lowerVolume(AudioManager.STREAM_MUSIC);
            pendingCount++;
            awaitingStart = true;
            // Passes the id directly with null params, unlike speakText.
            tts.speak(spanned, queueMode, null, utteranceId);
        }
    }

    public synchronized void speakText(String text, int queueMode) {
        if (ready && AlertSoundManager.isSoundAllowed()) {
            if (!tts.isSpeaking() && !awaitingStart)
                pendingCount = 0;
            if (pendingCount <= 0)
                AlertSoundManager.lowerVolume(AudioManager.STREAM_MUSIC);
            pendingCount++;
            awaitingStart = true;
            tts.speak(text, queueMode, utteranceParams);
        }
    }

    public synchronized void removeListener(Listener listener) {
        // The engine is released only when a listener was actually removed and the list became
        // empty.
        if (listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                releaseTts();
            }
        }
    }

    public void stop() {
        queue.load();
    }

    public final void applyLanguage() {
        Locale loc = Aplicacion.locale;
        try {
            int res = tts.isLanguageAvailable(loc);
            // LANG_AVAILABLE is 0, so negative results such as missing data or an unsupported
            // language fall back to Locale.US; exceptions, for example when tts is null, are
            // swallowed.
            if (res < TextToSpeech.LANG_AVAILABLE)
                loc = Locale.US;
            tts.setLanguage(loc);
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onDone(String utteranceId) {
        // The guard keeps the count from going negative; a callback arriving at 0 still triggers
        // restoreVolume.
        if (pendingCount > 0)
            pendingCount--;
        if (pendingCount == 0)
            AlertSoundManager.restoreVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public synchronized void onError(String utteranceId, int errorCode) {
        // Errors and stops count as completions, so the volume is still restored.
        onDone(utteranceId);
    }

    @Override
    public synchronized void onError(String utteranceId) {
        onDone(utteranceId);
    }

    @Override
    public synchronized void onInit(int status) {
        // A null tts means the engine was released before initialisation finished, so the callback
        // is ignored.
        if (tts != null) {
            if (status == TextToSpeech.SUCCESS) {
                tts.setOnUtteranceProgressListener(this);

                applyLanguage();
                ready = true;
            } else {
                // On failure ready stays false and a toast reports the error.
                Aplicacion.instance.showToastResourceOnMain
                        (R.string.err_tts, Toast.LENGTH_SHORT, 2);
            }
        }
    }

    @Override
    public synchronized void onStart(String utteranceId) {
        // Lets the next speak call reset a stale count once the engine is idle again.
        awaitingStart = false;
    }

    @Override
    public synchronized void onStop(String utteranceId, boolean interrupted) {
        onDone(utteranceId);
    }

    public interface Listener {
    }

    public static abstract class InstanceHolder {
        /**
         * Created on first access to the holder class through JVM class initialisation, which is
         * thread-safe.
         */
        public static final TtsManager INSTANCE = new TtsManager();

        public static TtsManager get() {
            return INSTANCE;
        }
    }
}
