/*
 * Builds a 21-point track that climbs 10 m per point, charts its altitude with ChartUtils and taps
 * the chart. It checks that the marker text is the tapped entry's altitude and that drawing the
 * marker changes the chart's picture. Native graphics mode makes the captured bitmaps real pixels,
 * which the before-and-after comparison needs.
 */
package com.obdera.oruxmaps.misviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChartHelperTest;
import unnamed.ChartUtils;
import unnamed.EntryDataSet;
import unnamed.Track;
import unnamed.TrackPoint2;

/** A touched track chart (styled as every chart screen styles it) shows the touched entry's altitude in its marker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyMarkerViewTest {

    @Test
    public void aTapOnTheChartShowsThatEntrysAltitudeInTheMarker() {
        Track track = new Track();
        List<TrackPoint2> pts = new ArrayList<>();
        // Each step moves latitude by 0.0005 degrees (about 55 m), altitude by 10 from 600 up to
        // 800, and time by 20 s.
        for (int i = 0; i <= 20; i++) pts.add(new TrackPoint2(-3.0, 40.0 + i * 0.0005, 600 + i * 10, 1_000_000L + i * 20_000L));
        track.setPoints(pts);
        track.accumulateSegments();
        LineChart chart = new LineChart(Aplicacion.instance);
        // altitude against distance, drawn in red over a white background
        EntryDataSet data = ChartUtils.buildLineData(track, null, -1, 8, 0, false, 0, 0, false, Color.WHITE, Color.RED, false);
        ChartUtils.styleChart(data, chart, Color.WHITE, false, null, 10f);
        ChartHelperTest.assertDrawsAClimb(chart, false);
        Bitmap before = ChartHelperTest.picture(chart);

        long t = SystemClock.uptimeMillis();
        // The tap at x=240 lands mid-chart if the chart is 480 px wide, as the pixel loop assumes,
        // so it should hit near entry 10 at 700 m; hence the 650–750 range checked below.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 100, 0));
        Entry touched = data.getEntryForHighlight(chart.getHighlighted()[0]);
        MyMarkerView marker = (MyMarkerView) chart.getMarker();
        Bitmap after = ChartHelperTest.picture(chart);
        // The marker shows the altitude truncated to an int, so an entry at 700.0 displays "700".
        assertEquals(String.valueOf((int) touched.getY()), marker.contentView.getText().toString());
        assertTrue(touched.getY() > 650 && touched.getY() < 750);   // the middle of the climb
        // the marker's box is drawn over the chart
        int changed = 0;
        // Every pixel in the 480 by 200 area is compared between the pictures taken before and
        // after the tap. The marker's box must change more than 200 of them.
        for (int x = 0; x < 480; x++)
            for (int y = 0; y < 200; y++)
                if (before.getPixel(x, y) != after.getPixel(x, y)) changed++;
        assertTrue(changed > 200);
    }
}
