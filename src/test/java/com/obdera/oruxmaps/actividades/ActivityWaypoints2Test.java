package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityWaypoints2Test {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    @Test
    public void listsTheStoredWaypointsFromTheDatabase() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1_000_000L);
        ActivityWaypointsTest.store("Refugio", 40.50, -3.60, 2_000_000L);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().visible().get();
        idleUntil(() -> a.adapter.getItemCount() == 2 && a.recyclerView.getChildCount() == 2);
        assertTrue(texts(a.recyclerView).containsAll(Arrays.asList("Fuente", "Refugio")));
    }

    @Test
    public void sortsByTheTrackColumn() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1L);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().get();
        idleUntil(() -> a.adapter.getItemCount() == 1);
        a.onMenuAction(13); // the sheet's sort button
        ActivityWaypointsTest.sortBy(3);
        assertEquals("poitrack", a.sortColumn);
    }

    @Test
    public void searchQueriesNameAndDescription() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1L);
        ActivityWaypointsTest.store("Refugio", 40.50, -3.60, 2L);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().get();
        idleUntil(() -> a.adapter.getItemCount() == 2);
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "fug"));
        idleUntil(() -> a.adapter.getItemCount() == 1);
    }

    @Test
    public void distanceFilterJustWestOfTheMeridianKeepsOnlyNearbyWaypoints() throws Exception {
        ActivityWaypointsTest.store("Greenwich", 51.48, -0.01, 1L);
        ActivityWaypointsTest.store("East", 51.48, 4.40, 2L);
        Intent i = new Intent().putExtra("lat", 51.48).putExtra("lon", -0.02);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class, i).setup().get();
        idleUntil(() -> a.adapter.getItemCount() == 2);
        a.onMenuAction(12); // filter
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 5 km in the display unit
        ((android.widget.EditText) d.findViewById(com.obdera.oruxmapsIGN.R.id.EditTextHastaDist))
                .setText(String.valueOf(5000 * com.obdera.oruxmaps.Aplicacion.instance.settings.distanceFactor));
        ((android.widget.CheckBox) d.findViewById(com.obdera.oruxmapsIGN.R.id.CheckBoxDistancia)).setChecked(true);
        d.findViewById(com.obdera.oruxmapsIGN.R.id.confirm_button).performClick();
        idleUntil(() -> a.adapter.getItemCount() == 1);
        idleUntil(() -> a.recyclerView.getChildCount() == 1);
        assertTrue(texts(a.recyclerView).contains("Greenwich"));
    }
}
