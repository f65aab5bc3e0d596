/*
 * Walks the three slides that present the cloud service. Image loading is replaced by
 * NoImageDownloads, which records the addresses asked for. The test checks the title and text of
 * the first and last slides, that the visit button shows and that the screenshot was asked for. It
 * then checks that the register button opens the profile screen and finishes the introduction.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The slides presenting the cloud service: texts shown, images asked for without loading them, register opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class ActivityShowSicamiTest {

    /**
     * Runs the main looper's queued tasks, so slide changes are applied before views are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of a TextView inside a slide; the id must name a TextView, or the cast fails.
     */
    private static String text(View slide, int id) {
        return ((TextView) slide.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServiceAndRegisterOpensTheProfile() {
        ActivityProfilesTest.started();
        NoImageDownloads.install();
        ActivityShowSicami intro = Robolectric.buildActivity(ActivityShowSicami.class).setup().visible().get();
        idle();
        assertEquals(3, intro.getSlides().size());
        View first = intro.getSlides().get(0).getView();
        assertEquals(intro.getString(R.string.do_you_know_sicami), text(first, R.id.title));
        assertEquals(intro.getString(R.string.sicami_features), text(first, R.id.main));

        // Two steps forward move from the first slide to the third, the register slide, and one
        // idle applies both.
        intro.goToNextSlide(false);
        intro.goToNextSlide(false);
        idle();
        View register = intro.getSlides().get(2).getView();
        assertEquals(intro.getString(R.string.om_registrarse), text(register, R.id.title));
        assertEquals(intro.getString(R.string.sicami_desc2), text(register, R.id.main));
        assertEquals(View.VISIBLE, register.findViewById(R.id.bt_visit).getVisibility());
        // The screenshot loads off the main thread, so the test waits until its address has been
        // recorded.
        Uploads.await(() -> NoImageDownloads.asked.contains("https://app.example/appimages/sicami_ss.png"));
        for (String address : NoImageDownloads.asked) assertTrue(address, address.startsWith("https://app.example/appimages/"));

        // Pressing register starts the profile screen and closes the introduction.
        register.findViewById(R.id.bt_go_reg).performClick();
        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActivityMiPerfil.class.getName(), opened.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
