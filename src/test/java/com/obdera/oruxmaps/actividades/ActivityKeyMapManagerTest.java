/*
 * Follows a key binding from the app settings to the map action it runs. The test clicks the
 * "screen_keymaps" preference and checks that the started intent names ActivityKeyMapManager, then
 * builds that activity by hand. It taps row 2, presses volume-up and checks that the row shows the
 * key. A ShortcutManager built afterwards must run the matching button's actionId for that key.
 * After a long press on the row clears the binding, a new ShortcutManager finds nothing for the
 * key.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActionEntry;
import unnamed.ButtonBarHelper;

@RunWith(RobolectricTestRunner.class)
public class ActivityKeyMapManagerTest {

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI updates are done before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A key given to a button in the key screen (app settings) runs that button's action on the map; a long tap frees it. */
    @Test
    public void keyGivenToAButtonRunsItsAction() {
        ActivityProfilesTest.started();
        ActivityPreferencesXML2 prefs = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_APP)).setup().get();
        idle();
        ((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content2))
                .findPreference("screen_keymaps").performClick();
        // Under Robolectric a click only records the started intent, so the test builds the
        // activity from that intent itself.
        Intent started = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ActivityKeyMapManager.class.getName(), started.getComponent().getClassName());
        ActivityKeyMapManager a = Robolectric.buildActivity(ActivityKeyMapManager.class, started).setup().get();
        idle();

        ListView list = a.findViewById(android.R.id.list);
        // The test pairs list row 2 with the button at index 2 of getButtons().
        ActionEntry button = ButtonBarHelper.getButtons()[2];
        list.performItemClick(null, 2, 2);
        // After a tap, the row waits for a key and ends with the km_press_key text.
        assertTrue(list.getAdapter().getItem(2).toString().endsWith(a.getString(R.string.km_press_key)));
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        String row = list.getAdapter().getItem(2).toString();
        assertTrue(row, row.endsWith(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_UP)));

        int[] run = {-1};
        // The lambda stores the action in a one-element array, because a lambda cannot assign a
        // local variable; the callback's true becomes runShortcut's result.
        ShortcutManager map = new ShortcutManager((action, data) -> { run[0] = action; return true; });
        assertTrue(map.runShortcut(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(button.actionId, run[0]);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // The callback returns true here, so a false result can only come from the binding being
        // gone.
        assertFalse(new ShortcutManager((action, data) -> true).runShortcut(KeyEvent.KEYCODE_VOLUME_UP));
    }
}
