package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;

import unnamed.Track;
import unnamed.TrackPoint2;

@RunWith(RobolectricTestRunner.class)
public class ActivityDualMapTest {

    private static Track track(String name, double lat) {
        Track track = new Track(name, new Date(1_700_000_000_000L));
        for (int i = 0; i < 3; i++)
            track.getCurrent().appendPoint(new TrackPoint2(-3.70 + i * 0.01, lat + i * 0.01, 650f, 1_700_000_000_000L + i * 60_000L), false);
        return track;
    }

    private static int polylines(MapView map) {
        int n = 0;
        for (Layer l : map.getLayerManager().getLayers()) if (l instanceof Polyline) n++;
        return n;
    }

    /**
     * The track editor hands the track and the one matched on the router to the comparison screen, as
     * ActivityRouteCreation does: each map shows its track and the two maps move together (both end centred on the
     * start of the track drawn last).
     */
    @Test
    public void showsTheTwoTracksOnTwoLinkedMaps() throws Exception {
        MapsScreens.started();
        Track mine = track("mine", 40.40), matched = track("matched", 40.41);
        Aplicacion.instance.putExtra("trck2", matched);
        Aplicacion.instance.putExtra("trck1", mine);
        // created and started: resuming would start the online tile downloads of the fallback map
        ActivityDualMap screen = Robolectric.buildActivity(ActivityDualMap.class,
                new Intent(Aplicacion.instance, ActivityDualMap.class).putExtra("dual", true)).create().start().visible().get();

        assertEquals(1, polylines(screen.mapView1));
        assertEquals(1, polylines(screen.mapView2));
        assertEquals(40.41, screen.mapView1.getModel().mapViewPosition.getCenter().latitude, 1e-9);
        assertEquals(15, screen.mapView1.getModel().mapViewPosition.getZoomLevel());
        assertTrue(screen.synced);
        // moving one map moves the other
        screen.mapView1.getModel().mapViewPosition.setCenter(new LatLong(41.0, -3.0));
        assertEquals(41.0, screen.mapView2.getModel().mapViewPosition.getCenter().latitude, 1e-9);

        // the menu unlinks them
        screen.onOptionsItemSelected(new RoboMenuItem(99));
        assertTrue(!screen.synced);
        screen.mapView1.getModel().mapViewPosition.setCenter(new LatLong(42.0, -3.0));
        assertEquals(41.0, screen.mapView2.getModel().mapViewPosition.getCenter().latitude, 1e-9);
    }
}
