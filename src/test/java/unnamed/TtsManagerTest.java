/*
 * Checks that TtsManager speaks only after its engine reports a successful init. With volumeMax
 * set, speaking raises the music stream to its maximum, and the utterance's onDone puts back the
 * volume it had before.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spoken guidance: the music stream is raised for an utterance and given back when it is done. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @Test
    public void volumeIsRaisedWhileSpeakingAndRestoredWhenDone() {
        // Turns on the raise-to-maximum behaviour for speech.
        Aplicacion.instance.settings.volumeMax = true;
        AudioManager audio = (AudioManager) Aplicacion.instance.getSystemService(Context.AUDIO_SERVICE);
        // Starts from 3, below the maximum, so both the raise and the restore can be seen; flag 0
        // asks for no UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        TtsManager tts = new TtsManager();
        tts.ensureTts();
        tts.speakText("before init", TextToSpeech.QUEUE_ADD);    // the engine is not ready: nothing is said
        ShadowTextToSpeech voice = shadowOf(tts.tts);
        assertNull(voice.getLastSpokenText());
        // The test fires the engine's init callback itself to mark it ready.
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        tts.speakText("Turn left", TextToSpeech.QUEUE_ADD);
        assertEquals("Turn left", voice.getLastSpokenText());
        // While speaking, the stream sits at its maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The done callback must carry TtsManager's own utterance id for the volume to be
        // restored.
        voice.getUtteranceProgressListener().onDone(TtsManager.utteranceId);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
