/*
 * Walks the 3D map introduction slides. Image loading is replaced by NoImageDownloads, which
 * records the addresses asked for. The second slide's capture list is laid out by hand so that its
 * view holders exist, then its first and last captions and the image addresses are checked. The
 * third slide's register button must open the purchase screen with the free flag matching the
 * build, and the introduction then finishes.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BuildFlags;

/** The slides presenting the 3D maps: the captions of the captures, register opens the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityShowMapboxMapsTest {

    /**
     * Runs the main looper's queued tasks, so slide changes and view updates happen before they
     * are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCapturesAndRegisterOpensThePurchaseScreen() {
        ActivityProfilesTest.started();
        NoImageDownloads.install();
        ActivityShowMapboxMaps intro = Robolectric.buildActivity(ActivityShowMapboxMaps.class).setup().visible().get();
        idle();
        // Each call moves one slide forward, from the first slide to the captures.
        intro.goToNextSlide(false);
        idle();
        RecyclerView captures = intro.getSlides().get(1).getView().findViewById(R.id.rv);
        // Without a measure and a layout, the list has no view holders to find. The height of 4000
        // is large enough for all five items to be bound.
        captures.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        captures.layout(0, 0, 480, 4000);
        assertEquals(5, captures.getAdapter().getItemCount());
        // Positions 0 and 4 are the first and last of the five captures, and their captions must
        // be the aerial map text and the video text.
        RecyclerView.ViewHolder first = captures.findViewHolderForAdapterPosition(0);
        assertEquals(intro.getString(R.string.aerial_map), ((TextView) first.itemView.findViewById(R.id.tv)).getText().toString());
        RecyclerView.ViewHolder last = captures.findViewHolderForAdapterPosition(4);
        assertEquals(intro.getString(R.string.th_video), ((TextView) last.itemView.findViewById(R.id.tv)).getText().toString());
        // The image loads run off the main thread, so the test waits until the last capture has
        // been asked for.
        Uploads.await(() -> NoImageDownloads.asked.contains("https://app.example/appimages/capt4.jpg"));
        // Every image that was asked for must come from the app's image folder, and the address is
        // the failure message.
        for (String address : NoImageDownloads.asked) assertTrue(address, address.startsWith("https://app.example/appimages/"));

        intro.goToNextSlide(false);
        idle();
        intro.getSlides().get(2).getView().findViewById(R.id.bt_go_reg).performClick();
        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(MiBaseGamePlayActivity.class.getName(), opened.getComponent().getClassName());
        // The default is the opposite of the build flag, so a missing free extra fails the check.
        assertEquals(BuildFlags.freeVersion, opened.getBooleanExtra("free", !BuildFlags.freeVersion));
        assertTrue(intro.isFinishing());
    }
}
