package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Distance, time and climb statistics of a track replayed from its points (what import and the stats screen use). */
@RunWith(RobolectricTestRunner.class)
public class SeriesStatsUtilsTest {
    static final double STEP = 111.19; // metres per 0.001 degree of latitude
    static final long T0 = 1714550400000L;

    /** Five points 0.001 degrees apart, one a minute, up 100-110-120 then down 115-105. */
    static Track ridge() {
        Track t = new Track();
        int[] ele = {100, 110, 120, 115, 105};
        for (int i = 0; i < ele.length; i++) {
            t.getCurrent().getPoints().add(new TrackPoint2(-3.7, 40.0 + i * 0.001, ele[i], T0 + i * 60000L));
        }
        return t;
    }

    @Test
    public void distanceTimesAndClimbs() {
        Track t = ridge();
        t.accumulateSegments();
        t.accumulateSegments(); // the importer replays twice: totals must not double
        assertEquals(4 * STEP, t.totalDistance, 1.0);
        assertEquals(240000L, t.totalTime);
        assertEquals(0L, t.stoppedTime);
        assertEquals(20.0, t.totalAscent, 0.01);
        assertEquals(15.0, t.totalDescent, 0.01);
        assertEquals(120000L, t.ascentTime);
        assertEquals(120000L, t.descentTime);
        assertEquals(2 * STEP, t.ascentDistance, 1.0);
        assertEquals(2 * STEP, t.descentDistance, 1.0);
        assertEquals(120.0, t.maxElevation, 0.01);
        assertEquals(100.0, t.minElevation, 0.01);
        assertEquals(4 * STEP / 240, t.avgSpeed, 0.01);
        TrackPath seg = t.getSegments().get(0);
        assertEquals(20.0, seg.ascent, 0.01);
        assertEquals(15.0, seg.descent, 0.01);
        assertEquals(4 * STEP, seg.length, 1.0);
    }

    @Test
    public void climbsBelowSixMetresAndGapsBetweenSegmentsDoNotCount() {
        Track t = new Track();
        t.getCurrent().getPoints().add(new TrackPoint2(-3.7, 40.000, 100, T0));
        t.getCurrent().getPoints().add(new TrackPoint2(-3.7, 40.001, 104, T0 + 60000));
        TrackPath second = t.startNewSegment();
        // 10 km away: the jump between the segments is no distance
        second.getPoints().add(new TrackPoint2(-3.7, 40.100, 104, T0 + 120000));
        second.getPoints().add(new TrackPoint2(-3.7, 40.101, 100, T0 + 180000));
        t.accumulateSegments();
        assertEquals(2 * STEP, t.totalDistance, 1.0);
        assertEquals(120000L, t.totalTime);
        assertEquals(4.0, t.totalAscent, 0.01); // the open climb is flushed at the segment end
        assertEquals(4.0, t.totalDescent, 0.01);
    }
}
