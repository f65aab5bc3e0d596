package com.obdera.oruxmaps.actividades.integracion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPoint2;

/** What the upload tests share: a recorded track in the app's database, and waiting for the app's threads. */
public final class Uploads {
    private Uploads() {
    }

    /** A three-point track saved in the track database; returns it with its row id set. */
    public static Track savedTrack(String name) {
        Aplicacion.instance.settings.skipThumbnails = true;
        Track track = new Track(name, new Date(1_700_000_000_000L));
        track.setDescription("morning ride");
        long t = 1_700_000_000_000L;
        track.getCurrent().appendPoint(new TrackPoint2(-3.70, 40.40, 650f, t), false);
        track.getCurrent().appendPoint(new TrackPoint2(-3.69, 40.41, 660f, t + 60_000), false);
        track.getCurrent().appendPoint(new TrackPoint2(-3.68, 40.42, 670f, t + 120_000), false);
        TrackDbOps.saveTrackAndGetId(track);
        return track;
    }

    /** The texts of the toasts the app showed, oldest first (its toasts are a coloured TextView). */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            texts.add(view instanceof TextView ? ((TextView) view).getText().toString() : "");
        }
        return texts;
    }

    /** Whether the app showed a toast with this text (a plain text toast has no view to read). */
    public static boolean toasted(String text) {
        return toasts().contains(text) || ShadowToast.showedToast(text);
    }

    /** Runs the main looper until the condition holds (the app's pools run on their own threads). */
    public static void await(BooleanSupplier condition) {
        await(condition, 30_000);
    }

    /**
     * The app has started, as the screens that check it need. Its start-up work is waited for (it reloads the session
     * and the settings, so a test that went on before its end would race it); should it never end, the state is set
     * as the finished start-up sets it.
     */
    public static void started() {
        try {
            await(Aplicacion.instance::isStarted, 60_000);
        } catch (AssertionError hung) {
            Aplicacion.instance.state = Aplicacion.AppState.INICIADA;
        }
    }

    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
