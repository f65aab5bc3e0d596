/*
 * Totals ascent and descent over the points from to to, inclusive, of a track, using a moving
 * average of altitude over windowSize samples held in a ring buffer. A change is added only after
 * the window centre has moved more than 60 from the last reference point by
 * GeoMath.haversineDistance; getX and getY return descent and ascent.
 */
package unnamed;

import java.util.List;

public class SlidingWindowStats implements AscentDescentFactory.Projection2 {
    public final TrackPoint2[] samples;
    public final int windowSize;
    public final int halfWindow;
    public int writeIndex;
    public int filled;

    public double windowSum;
    public double lastLat;
    public double lastLon;
    public long lastTime = -1;
    public double lastAverage;
    public double ascent;
    public double descent;

    public SlidingWindowStats(TrackPath track, int from, int to, int size) {
        windowSize = size;
        // Offset from the newest sample to the window centre: size 5 gives 3, so with newest slot
        // w the oldest is w + 1 and the centre w + 3.
        halfWindow = (size / 2) + 1;
        // size must be at least 1; with fewer points than size the window never fills and both
        // totals stay 0.
        samples = new TrackPoint2[size];
        try {
            List points = track.readPoints();

            for(; from <= to; ++from) {
                TrackPoint2 point = (TrackPoint2)points.get(from);
                this.addSample(point.latitude, point.longitude, (double)point.altitude, point.time);
            }
        } finally {
            track.releaseReadLock();
        }
    }

    private void addSample(double lat, double lon, double altitude, long time) {
        double sum = windowSum + altitude;
        this.windowSum = sum;
        ++this.filled;
        if (this.filled <= windowSize) {
            this.samples[writeIndex] = new TrackPoint2(lon, lat, (float)altitude, time);
            if (this.filled < windowSize) {
                ++this.writeIndex;
                return;
            }
        } else {
            // Once full, the oldest slot is overwritten in place and its altitude leaves the sum.
            TrackPoint2 oldest = this.samples[this.writeIndex];
            this.windowSum = sum - oldest.altitude;
            oldest.time = time;
            oldest.altitude = (float)altitude;
            oldest.latitude = lat;
            oldest.longitude = lon;
        }

        double average = this.windowSum / windowSize;
        // -1 means no reference yet: on the first full window the middle sample becomes the
        // reference, and the first change runs from the first sample's altitude to the first
        // average.
        if (this.lastTime == -1L) {
            TrackPoint2 middle = this.samples[windowSize / 2];
            this.lastTime = middle.time;
            this.lastLon = middle.longitude;
            this.lastLat = middle.latitude;
            this.lastAverage = average;
            this.writeIndex = (this.writeIndex + 1) % windowSize;
            this.addElevationChange(average - this.samples[0].altitude);
            return;
        }

        TrackPoint2 middle = this.samples[(this.writeIndex + this.halfWindow) % windowSize];
        double distance = GeoMath.haversineDistance(middle.latitude, middle.longitude, this.lastLat, this.lastLon);
        if (distance > 60.0) {
            this.addElevationChange(average - this.lastAverage);
            this.lastTime = middle.time;
            this.lastLon = middle.longitude;
            this.lastLat = middle.latitude;
            this.lastAverage = average;
        }

        this.writeIndex = (this.writeIndex + 1) % windowSize;
    }

    @Override
    public double getX() {
        return this.descent;
    }

    @Override
    public double getY() {
        return this.ascent;
    }

    /**
     * Zero changes are ignored; a change of -3 adds 3 to descent.
     */
    public final void addElevationChange(double change) {
        if (change > 0.0) {
            this.ascent += change;
        } else if (change < 0.0) {
            this.descent += -change;
        }

    }
}
