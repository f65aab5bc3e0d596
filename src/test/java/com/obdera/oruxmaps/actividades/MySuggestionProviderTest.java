/*
 * Checks that searches typed in the waypoint list come back as search suggestions. The test opens
 * the waypoint screen and sends it two search intents. It then reads the suggestions by querying
 * the suggestion provider through the screen's content resolver, as the platform's search box
 * would.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySuggestionProviderTest {
    @Before
    public void start() throws Exception {
        // Screens opened before the application has finished starting close at once, so each test
        // waits for that start first.
        WptsTestUtil.appStarted();
    }


    static List<String> suggestions(ActivityWaypoints a, String typed) {
        // Builds the query address from the provider's authority and the platform's suggest path.
        // The typed text goes in as the only selection argument, and each row's first text column
        // is collected in cursor order.
        Uri uri = Uri.parse("content://" + MySuggestionProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> out = new ArrayList<>();
        try (Cursor c = a.getContentResolver().query(uri, null, " ?", new String[]{typed}, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return out;
    }

    @Test
    public void offersTheSearchesMadeInTheWaypointList() throws Exception {
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        // Runs the main looper until allowFolders turns true, and only then sends the searches to
        // the screen.
        idleUntil(() -> a.allowFolders);
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fuente"));
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "collado"));
        // Polls until the empty query returns both searches; after that, "fue" must match "fuente"
        // alone and not "collado".
        idleUntil(() -> suggestions(a, "").size() == 2);
        assertEquals("[fuente]", suggestions(a, "fue").toString());
    }
}
