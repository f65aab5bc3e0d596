package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the screens' worker threads and reads the texts a screen shows. */
final class WptsTestUtil {
    private WptsTestUtil() {
    }

    /** Runs the main looper until the condition holds (work on the app's worker pool posts back to it). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 3000);
    }

    static void idleUntil(BooleanSupplier done, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * The Application finishes its start on a worker thread; screens opened before that close at once.
     */
    static void appStarted() throws InterruptedException {
        idleUntil(() -> com.obdera.oruxmaps.Aplicacion.instance.isStarted(), 9000);
        // the track database outlives one test: start each with no waypoints
        unnamed.TrackRepository.deleteList(unnamed.TrackRepository.findRecent(-1, false));
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
