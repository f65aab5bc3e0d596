/*
 * Robolectric test of the button-bar editor, reached from the UI preferences. It opens
 * ActivityPreferencesXML2 at TO_UI, clicks the botonator preference, and builds ActivityBotonator
 * from the intent that click started. It then picks a strip button that is in neither bar, adds it
 * to the left bar twice, and accepts through the menu and the confirm dialog. Settings.leftIds
 * changes as soon as the button is added, and the profile preferences hold the bar as button codes
 * only after the accept.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import unnamed.AlertBuilder;
import unnamed.ButtonBarHelper;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityBotonatorTest {

    /**
     * Runs only the tasks already due on the main looper, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button picked in the strip and added to the left bar is in the saved left bar once the editor is accepted. */
    @Test
    public void buttonAddedToTheLeftBarIsSaved() {
        ActivityProfilesTest.started();
        ActivityPreferencesXML2 prefs = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_UI)).setup().get();
        idle();
        ((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content2))
                .findPreference("botonator").performClick();
        // The preference click starts the editor as a new activity, so the intent it started is
        // used to build that activity.
        Intent started = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ActivityBotonator.class.getName(), started.getComponent().getClassName());
        ActivityBotonator a = Robolectric.buildActivity(ActivityBotonator.class, started).setup().get();
        idle();

        ViewGroup strip = a.findViewById(R.id.Ll_cen).findViewById(R.id.buttons_gps); // every button
        View pick = null;
        // Stops at the first strip button whose id is in neither leftIds nor rightIds; if every
        // button were in a bar, pick would stay null and the click below would throw.
        for (int i = 0; i < strip.getChildCount() && pick == null; i++) {
            int id = strip.getChildAt(i).getId();
            if (Arrays.stream(Aplicacion.instance.settings.leftIds).noneMatch(x -> x == id)
                    && Arrays.stream(Aplicacion.instance.settings.rightIds).noneMatch(x -> x == id))
                pick = strip.getChildAt(i);
        }
        int leftBefore = Aplicacion.instance.settings.leftIds.length;
        pick.performClick();
        // Selecting a button fills the description text.
        assertTrue(((TextView) a.findViewById(R.id.tv_def)).getText().length() > 0);
        a.findViewById(R.id.Bt_left).performClick();
        assertEquals(leftBefore + 1, Aplicacion.instance.settings.leftIds.length);
        // The new id goes at the end of leftIds, at index leftBefore.
        assertEquals(pick.getId(), Aplicacion.instance.settings.leftIds[leftBefore]);
        a.findViewById(R.id.Bt_left).performClick(); // a button sits in one bar once
        assertEquals(leftBefore + 1, Aplicacion.instance.settings.leftIds.length);

        shadowOf(a).clickMenuItem(2); // accept: asks to save the bars
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        idle();
        assertTrue(a.isFinishing());
        // The saved left bar is read from the current profile's preferences; the "" default would
        // fail the check below.
        String saved = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("botonesIzquierda", "");
        int id = pick.getId();
        // Maps the picked view id to its button code; get() throws if no button has that id.
        int code = Arrays.stream(ButtonBarHelper.getButtons()).filter(b -> b.id == id).findFirst().get().code;
        // With a left bar already holding codes 3 and 7, adding a button with code 15 saves
        // "3,7,15", which ends with ",15".
        assertTrue(saved, saved.endsWith("," + code)); // the bar is saved as button codes
    }
}
