package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PoiRecord;
import unnamed.TrackRepository;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityCachesTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    static final String GEOCACHE_GPX = "<?xml version=\"1.0\"?>"
            + "<gpx version=\"1.0\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/0\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">"
            + "<wpt lat=\"40.41\" lon=\"-3.71\"><time>2024-05-01T10:00:00Z</time><name>GC1ABC</name><desc>Oso by x</desc>"
            + "<url>https://example.invalid/GC1ABC</url><urlname>Oso</urlname><sym>Geocache</sym>"
            + "<groundspeak:cache id=\"1\"><groundspeak:name>Cache del Oso</groundspeak:name></groundspeak:cache></wpt></gpx>";

    @Test
    public void listsTheCachesOfAnImportedGeocacheGpx() throws Exception {
        File gpx = ActivityWaypointsTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "caches.gpx"), GEOCACHE_GPX);
        ActivityCaches a = Robolectric.buildActivity(ActivityCaches.class, new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7)).setup().visible().get();
        RecyclerView list = a.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("results", new ArrayList<>(Collections.singletonList(new LocalFile(gpx)))));
        idleUntil(() -> list.getChildCount() == 1);
        assertTrue(texts(list).toString(), texts(list).contains("Cache del Oso"));
        List<Waypoint> stored = TrackRepository.findRecent(2, true);
        assertEquals(1, stored.size());
        assertEquals("Oso by x", ((PoiRecord) stored.get(0)).getDescription());
    }

    @Test
    public void opensWithTheCachesAlreadyStored() throws Exception {
        File gpx = ActivityWaypointsTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "caches.gpx"), GEOCACHE_GPX);
        ActivityCaches first = Robolectric.buildActivity(ActivityCaches.class).setup().get();
        RecyclerView l1 = first.findViewById(android.R.id.list);
        idleUntil(() -> l1.getAdapter() != null);
        first.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("results", new ArrayList<>(Collections.singletonList(new LocalFile(gpx)))));
        idleUntil(() -> l1.getAdapter().getItemCount() == 1);
        ActivityCaches a = Robolectric.buildActivity(ActivityCaches.class).setup().visible().get();
        RecyclerView list = a.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertTrue(texts(list).contains("Cache del Oso"));
    }
}
