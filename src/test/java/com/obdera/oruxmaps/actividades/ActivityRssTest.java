/*
 * Robolectric tests of news checking and the news screen, both served by a local MockWebServer
 * whose address is put in the default prefs as news_url. The path keeps a ${lo} segment, and only
 * its /blog ending is checked. The first test runs the news check, waits for both the in-memory
 * and the stored news flag, then opens the news screen, checks the listed posts and that opening
 * the screen cleared both flags. The second test fails the first load with HTTP 500, checks that
 * the loading signs stop, and then calls the swipe layout's refresh listener to load the feed that
 * is queued next. Loading runs off the main thread, so each wait sleeps and idles the main looper.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.reflect.Field;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.NewsChecker;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityRssTest {

    /**
     * Two items: the first has two categories, which the list joins as "maps, offline", and the
     * second has none; the channel's lastBuildDate equals the first item's pubDate.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<lastBuildDate>Tue, 03 Jun 2036 11:05:30 +0000</lastBuildDate>"
            + "<item><title>New maps</title><pubDate>Tue, 03 Jun 2036 11:05:30 +0000</pubDate>"
            + "<category>maps</category><category>offline</category></item>"
            + "<item><title>Track statistics</title><pubDate>Mon, 02 Jun 2036 09:00:00 +0000</pubDate></item>"
            + "</channel></rss>";

    /** A newer post on the news server raises the news flag; the news screen lists the posts and clears it. */
    @Test
    public void newsAreFlaggedThenListedAndRead() throws Exception {
        ActivityProfilesTest.started();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(FEED));
            // A second copy of the feed for the news screen's own load, after the check has used
            // the first.
            server.enqueue(new MockResponse().setBody(FEED));
            server.start();
            // Both stored times are set to 0 and the stored flag to false, the state from which
            // the feed must raise the flag.
            ProfileUtils.getDefaultEditor().putString("news_url", server.url("/${lo}/blog").toString())
                    .putLong("lt_news", 0).putLong("lt_ck_news", 0).putBoolean("hay_news", false).commit();

            NewsChecker.checkForNews();
            // takeRequest blocks until the check's request has reached the server.
            assertTrue(server.takeRequest().getPath().endsWith("/blog"));
            // the feed is read on the loader's thread, which raises the flag, then stores it
            for (int i = 0; i < 500 && !(Aplicacion.instance.settings.hasNews && ProfileUtils.getDefaultPrefs().getBoolean("hay_news", false)); i++) Thread.sleep(20);
            assertTrue(Aplicacion.instance.settings.hasNews);

            ActivityRss a = Robolectric.buildActivity(ActivityRss.class).setup().visible().get();
            RecyclerView list = a.findViewById(com.obdera.oruxmapsIGN.R.id.recycler_view);
            // Waits up to 500 × 20 ms, about 10 s, for the adapter to be set once the feed is
            // parsed and handed to the main thread.
            for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, list.getAdapter().getItemCount());
            list.measure(0, 0);
            // Without a measure and layout pass the RecyclerView binds no holders, and
            // findViewHolderForAdapterPosition would return null.
            list.layout(0, 0, 1080, 2000);
            TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.mapbox.maps.R.id.title);
            assertEquals("New maps", title.getText().toString());
            TextView categories = list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.obdera.oruxmapsIGN.R.id.categories);
            assertEquals("maps, offline", categories.getText().toString());
            // Showing the news clears both the in-memory flag and the stored one.
            assertFalse(Aplicacion.instance.settings.hasNews);
            assertFalse(ProfileUtils.getDefaultPrefs().getBoolean("hay_news", true));
        }
    }

    /** A failed load stops the loading signs, and a pull to refresh then lists the news. */
    @Test
    public void aFailedLoadStopsLoadingAndAPullLoadsAgain() throws Exception {
        ActivityProfilesTest.started();
        try (MockWebServer server = new MockWebServer()) {
            // A 500 reply for the first load, so the failure path runs before the feed is served.
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(new MockResponse().setBody(FEED));
            server.start();
            ProfileUtils.getDefaultEditor().putString("news_url", server.url("/${lo}/blog").toString()).commit();

            ActivityRss a = Robolectric.buildActivity(ActivityRss.class).setup().visible().get();
            SwipeRefreshLayout swipe = a.findViewById(com.obdera.oruxmapsIGN.R.id.swipe_layout);
            // Waits until the refreshing spinner stops after the failed load.
            for (int i = 0; i < 500 && swipe.isRefreshing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(swipe.isRefreshing());
            assertEquals(View.GONE, a.findViewById(com.obdera.oruxmapsIGN.R.id.progressBar).getVisibility());

            // the pull to refresh
            Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
            // mListener is SwipeRefreshLayout's private listener; reading it lets the test call
            // onRefresh directly, as a pull gesture would, without simulating touches.
            pulled.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
            RecyclerView list = a.findViewById(com.obdera.oruxmapsIGN.R.id.recycler_view);
            for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The two items come from the second response, loaded by the refresh.
            assertEquals(2, list.getAdapter().getItemCount());
            assertFalse(swipe.isRefreshing());
        }
    }
}
