/*
 * Checks three things about the offline-only map selector. After a refresh it lists an MBTiles
 * file written to the maps folder. In basic mode its add menu opens a download site taken from a
 * resource array. Clicking the map's row returns that map to the caller. The find helper is shared
 * with other tests and locates a visible text view by part of its text.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

import unnamed.MapSource;
import unnamed.MbtilesLoaderTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight") // a phone reports day or night; the app picks its theme from it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapSelector3Test {

    @Test
    public void listsTheOfflineMapsOfTheMapsFolderAndReturnsTheOneChosen() throws Exception {
        // the app ends its start in the background, as behind its splash screen
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        File file = new File(app.settings.mapsDir, "area.mbtiles");
        MbtilesLoaderTest.writeMbtiles(file);

        Intent intent = new Intent(app, ActivityMapSelector3.class).putExtra("onlyOffline", true);
        ActivityMapSelector3 activity = Robolectric.buildActivity(ActivityMapSelector3.class, intent).setup().get();
        idle();
        // the refresh button scans the maps folder again
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_map));
        View row = null;
        // The scan is polled for up to 50 rounds of about 300 ms each, stopping once a visible
        // text containing area appears.
        for (int i = 0; i < 50 && row == null; i++) {
            idle();
            row = find(activity.getWindow().getDecorView(), "area");
        }
        assertNotNull("the offline list shows area.mbtiles", row);
        // The map is looked up by the file's absolute path to read the type detected from its
        // content.
        MapSource map = app.logger.getOfflineMaps().findByPath(file.getAbsolutePath());
        assertEquals(MapSource.MapType.MBTILES, map.getMapType());

        // add maps, in the basic mode: the third entry opens that site's download page
        app.settings.basicMode = true;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_anyadir));
        // choose(2) picks index 2, which must match index 2 of the site array; basic mode is
        // switched off again before the row click below.
        ActivityRouteCreationTest.choose(2);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getResources().getStringArray(R.array.entries_list_mfd_url)[2], site.getDataString());
        app.settings.basicMode = false;

        while (row.getId() != R.id.ll_click) row = (View) row.getParent();
        // Climbing from the matched text view stops at the ll_click container, the view that
        // handles the row's click.
        row.performClick();
        idle();
        assertEquals(99, shadowOf(activity).getResultCode());
        // The extra is the map's code followed directly by its path, with no separator.
        assertEquals(map.getCode() + map.getPath(), shadowOf(activity).getResultIntent().getStringExtra("mapaName"));
    }

    /**
     * Returns the first visible TextView, depth-first, whose text contains the given text; because
     * this is a substring match, area also matches longer names.
     */
    public static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sleeps so background threads can make progress, then moves the main looper's clock on 200 ms
     * and runs whatever falls due.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
