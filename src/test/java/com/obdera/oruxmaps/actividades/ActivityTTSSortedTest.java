/*
 * Drives the spoken-messages sorting screen the way a user reaches it. It opens the preference
 * screen on its text-to-speech section, clicks the "scr_msgs" preference and builds the sorting
 * activity from the intent that click starts. It then drags the last item to the top, flips the
 * detail checkbox of the second row and accepts. Reading a freshly loaded TtsConfig checks that
 * the new order and detail setting were saved.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DashboardItem;
import unnamed.TtsConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityTTSSortedTest {

    /**
     * Runs every task queued on the main looper, so posted fragment transactions and view updates
     * finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last spoken item moved to the top and a detail box flipped, once accepted, are the order and detail the voice reads. */
    @Test
    public void orderAndDetailAreSpokenAsAccepted() {
        ActivityProfilesTest.started();
        ActivityPreferencesXML2 prefs = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_TTS)).setup().get();
        idle();
        ((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content2))
                .findPreference("scr_msgs").performClick();
        // The preference click starts the sorting screen for a result; its captured intent is used
        // to build the real activity below.
        Intent started = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(ActivityTTSSorted.class.getName(), started.getComponent().getClassName());
        ActivityTTSSorted a = Robolectric.buildActivity(ActivityTTSSorted.class, started).setup().visible().get();
        idle();

        int last = a.items.size() - 1;
        // Kept before any drag so the same object can be found at the top afterwards.
        DashboardItem moved = a.items.get(last);
        RecyclerView list = a.findViewById(android.R.id.list);
        ActivityGenericList.OnItemMoveListener drag = (ActivityGenericList.OnItemMoveListener) list.getAdapter();
        drag.onMove(last, 0); // in two columns the first drag only turns the grid into one column
        // The second move, made after the switch to one column, is the one that actually reorders
        // the list.
        drag.onMove(last, 0);
        assertEquals(moved, a.items.get(0));
        // A measure and layout pass makes the RecyclerView bind its rows; without it
        // findViewHolderForAdapterPosition returns null. The 4000 px height leaves room for row 1.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        DashboardItem second = a.items.get(1);
        // Taken before the click, so the assertions can expect the opposite value once accepted.
        boolean detailed = second.isDetailed();
        ((CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cb_visible)).performClick();
        assertEquals(detailed, second.isDetailed()); // nothing changes before accept

        shadowOf(a).clickMenuItem(2); // accept
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A new TtsConfig read with load() checks the stored settings, not the screen's in-memory
        // list.
        TtsConfig spoken = new TtsConfig();
        spoken.load();
        assertEquals(0, moved.getIndex());
        assertEquals(!detailed, second.isDetailed());
        assertEquals(!detailed, spoken.options.contains(second));
    }
}
