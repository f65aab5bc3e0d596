/*
 * Reaches the interface wizard through its preference in the settings screen and moves through its
 * four slides. It picks the second colour theme on the last slide and finishes, expecting the
 * theme setting to change and the map screen to restart on a cleared task.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ThemeFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUIConfiguratorTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The UI wizard, opened from the UI settings, walks its slides; a theme picked on the last one is the app's theme when done restarts the app. */
    @Test
    public void themePickedInTheWizardIsAppliedOnDone() {
        ActivityProfilesTest.started();
        // The TO_UI action opens the preferences screen on the page that holds the ui_wizard
        // preference clicked below.
        ActivityPreferencesXML2 prefs = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_UI)).setup().get();
        idle();
        ((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content2))
                .findPreference("ui_wizard").performClick();
        Intent started = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ActivityUIConfigurator.class.getName(), started.getComponent().getClassName());
        ActivityUIConfigurator a = Robolectric.buildActivity(ActivityUIConfigurator.class, started).setup().visible().get();
        idle();
        assertEquals(4, a.getSlides().size());
        // Three moves go from slide 0 to slide 3, the last of the four, where the theme fragment
        // is read.
        for (int i = 0; i < 3; i++) {
            a.goToNextSlide(false);
            idle();
        }
        ThemeFragment theme = (ThemeFragment) a.getSlides().get(3);
        Spinner colours = theme.getView().findViewById(R.id.sp_colors);
        colours.setSelection(1); // the second theme, stored as "2"
        idle();
        a.goToNextSlide(false); // done
        idle();
        assertEquals(2, Aplicacion.instance.settings.themeId);
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMap2.class.getName(), restart.getComponent().getClassName());
        // The clear-task flag removes the screens already in the task, so none built before the
        // theme change stays beneath the new map screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
