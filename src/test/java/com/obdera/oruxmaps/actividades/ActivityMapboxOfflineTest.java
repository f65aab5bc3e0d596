/*
 * Drives the Mapbox offline downloader the way a user reaches it: ActivityMap2.openOfflineMapbox
 * starts it, and each test builds the screen from the exact intent the map started. The first test
 * checks the empty list and that the download button asks for a region name in a dialog. The
 * second writes a used-up daily count into the default preferences before opening the screen, and
 * expects a toast instead of that dialog.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.ProfileUtils;

/** The Mapbox offline downloader, opened from the map's download button: empty stores, the daily quota. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapboxOfflineTest {

    /**
     * Builds the map without setup, only so openOfflineMapbox can be called on it, then builds the
     * downloader from the intent the map started; the asserts fail early if the map started
     * another screen or left out the "style" extra.
     */
    private ActivityMapboxOffline openFromTheMap() {
        // the map's Mapbox download button
        ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).get();
        map.openOfflineMapbox();
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityMapboxOffline.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("style"));
        // The screen runs its whole lifecycle up to a visible window before any view is looked up,
        // and Activity3DMapboxTest.idle runs before it is handed back to the test.
        ActivityMapboxOffline screen = Robolectric.buildActivity(ActivityMapboxOffline.class, started).setup().visible().get();
        Activity3DMapboxTest.idle();
        return screen;
    }

    @Test
    public void listsTheEmptyStoresAndAsksARegionNameForADownload() {
        ActivityMapboxOffline screen = openFromTheMap();
        // the quota line, no tile regions, no style packs
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        TextView button = screen.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(screen.getString(R.string.download), button.getText().toString());

        // The button runs through the same idle step as the screen's setup before the latest
        // dialog is read.
        button.performClick();
        Activity3DMapboxTest.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.et_value));
    }

    @Test
    public void refusesADownloadOnceTodaysQuotaIsUsed() {
        // The preference holds today's date in the US short format joined to a count by an
        // underscore, so "_5" is a count of five for today; the date comes from new Date() on each
        // run, so the entry always matches the day the test runs.
        String today = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(new Date());
        ProfileUtils.getDefaultPrefs().edit().putString("mb_down_count", today + "_5").commit();
        ActivityMapboxOffline screen = openFromTheMap();

        screen.findViewById(R.id.button).performClick();
        Activity3DMapboxTest.idle();

        // No dialog was shown at all, so the quota is checked before a region name is asked for.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Activity3DMapboxTest.toastShown(screen.getString(R.string.over_quota)));
    }
}
