/*
 * Walks the tutorial from its theme page through four more pages with menu item 102, then checks
 * that this item is absent on the last page. It goes back one page with 101 and ends with 103,
 * expecting the map screen to be started next.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import unnamed.FeaturesSlide;
import unnamed.MapsSlide;
import unnamed.MiscTutorialFragment;
import unnamed.ThemeFragment;
import unnamed.TutoFourthFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTutoTest {

    /**
     * Idles the main looper first so that a pending fragment transaction is committed, then
     * returns the class of the fragment tagged "tag".
     */
    private static Class<?> page(ActivityTuto a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag("tag").getClass();
    }

    /** The tutorial pages forward and back with its menu, and "done" restarts the app at its launch screen. */
    @Test
    public void pagesThroughAndRestartsTheApp() {
        ActivityProfilesTest.started();
        ActivityTuto a = Robolectric.buildActivity(ActivityTuto.class, new Intent()).setup().visible().get();
        ShadowActivity s = shadowOf(a);
        assertEquals(ThemeFragment.class, page(a));
        Class<?>[] next = {MapsSlide.class, FeaturesSlide.class, TutoFourthFragment.class, MiscTutorialFragment.class};
        for (Class<?> c : next) {
            assertTrue(s.clickMenuItem(102));
            assertEquals(c, page(a));
        }
        // A fresh menu is filled by onCreateOptionsMenu, so the check sees only the items built
        // for the current last page.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(102)); // no "next" on the last page
        assertTrue(s.clickMenuItem(101));
        assertEquals(TutoFourthFragment.class, page(a));

        assertTrue(s.clickMenuItem(103));
        assertTrue(a.isFinishing());
        Intent launch = s.getNextStartedActivity();
        assertEquals(ActivityMap2.class.getName(), launch.getComponent().getClassName());
    }
}
