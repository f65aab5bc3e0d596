/*
 * Follows a climbing route of 21 points, opens the map and toggles its altitude chart panel. The
 * test waits for the chart's line data, then checks the highest value and renders the chart to
 * pixels to see that a blue series spans the chart and rises from left to right. A tap on the
 * chart's middle must centre the map near the route's middle, and a second press of the button
 * hides the panel. Native graphics mode makes the drawing produce real pixels for these checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityHeightMapTest;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The map's altitude chart panel (button_chart) while a route is followed: it draws the route's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartHelperTest {

    /**
     * Up to 2400 × 25 ms, 60 s; the final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Measures and lays the view out at 480 × 200 before drawing; an unlaid-out view has no size
     * to draw.
     */
    public static Bitmap picture(View chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 200);
        Bitmap b = Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(b));
        return b;
    }

    /** The highest pixel of column x in the data's colour (blue or red: that channel well above the other two), or -1. */
    static int top(Bitmap b, int x, boolean blue) {
        // Scans from the top down, so the first match is the highest pixel in that column.
        for (int y = 0; y < b.getHeight(); y++) {
            int c = b.getPixel(x, y), main = blue ? Color.blue(c) : Color.red(c), other = blue ? Color.red(c) : Color.blue(c);
            // A pixel counts only if its main channel beats both others by more than 60: pure blue
            // (0,0,255) passes, grey (128,128,128) does not.
            if (main > other + 60 && main > Color.green(c) + 60) return y;
        }
        return -1;
    }

    /** Asserts the chart's picture holds a series in that colour across most of its width, rising from left to right. */
    public static void assertDrawsAClimb(View chart, boolean blue) {
        Bitmap b = picture(chart);
        // Narrows left and right inward to the outermost columns that hold the series.
        int left = 0, right = b.getWidth() - 1;
        while (left < right && top(b, left, blue) < 0) left++;
        while (right > left && top(b, right, blue) < 0) right--;
        // More than 300 of the 480 columns must hold the series.
        assertTrue("series spans the chart", right - left > 300);
        // Smaller y is higher on screen; three columns in from each end, the right must be at
        // least 40 px above the left.
        assertTrue("series rises", top(b, right - 3, blue) < top(b, left + 3, blue) - 40);
    }

    @Test
    public void theChartButtonShowsTheFollowedRoutesProfileAndATapCentresTheMapThere() throws Exception {
        waitFor(Aplicacion.instance::isStarted);
        Track route = new Track();
        route.setName("Climb");
        List<TrackPoint2> pts = new ArrayList<>();
        // Latitude rises 0.001 per point, from 40.500 to 40.520; elevation goes from 600 to 800 m;
        // points are 20 s apart.
        for (int i = 0; i <= 20; i++) pts.add(new TrackPoint2(-3.5, 40.5 + i * 0.001, 600 + i * 10, 1_000_000L + i * 20_000L));
        route.setPoints(pts);
        route.accumulateSegments();
        RouteTracker.getInstance().setCurrentRoute(route);
        RouteTracker.getInstance().startTracking();
        Aplicacion.instance.settings.gpsActive = true;

        ActivityMap2 map = ActivityHeightMapTest.openMapWith("green.mbtiles");
        LineChart chart = map.findViewById(R.id.ll_grafica_alt);
        assertEquals(View.GONE, chart.getVisibility());
        map.onAction(R.id.button_chart, null);
        waitFor(() -> chart.getLineData() != null);

        assertEquals(View.VISIBLE, chart.getVisibility());
        // The last point's elevation: 600 + 20 × 10 = 800.
        assertEquals(800f, chart.getLineData().getYMax(), 0.01f);
        assertDrawsAClimb(chart, true);   // the route's profile, drawn in blue

        // a tap on the profile's middle centres the map on that point of the route
        long t = SystemClock.uptimeMillis();
        // x 240 is the middle of the 480 px chart; a down and an up at the same spot make a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 100, 0));
        // The route's middle point lies at 40.510, inside the range accepted below.
        Location centre = map.mapController.getLocation();
        assertEquals(-3.5, centre.getLongitude(), 1e-4);
        assertTrue(centre.getLatitude() > 40.505 && centre.getLatitude() < 40.515);

        // pressed again, the panel goes
        map.onAction(R.id.button_chart, null);
        assertEquals(View.GONE, chart.getVisibility());
    }
}
