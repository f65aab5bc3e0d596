package unnamed;

import android.content.Context;
import android.media.AudioManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The system key-click sound, played on menu clicks when the settings ask for it.
 */
public final class ClickSound {
    private ClickSound() {
    }

    public static void play() {
        AudioManager am = (AudioManager) Aplicacion.instance.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }
}
