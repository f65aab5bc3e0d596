/*
 * Turns lists of track points into chart series. Each builder fills a SegmentStats with parallel x
 * and y float arrays plus the minimum and maximum of y, where x is either the distance covered or
 * the time elapsed since the first point, depending on horizontalMode. Most builders finish by
 * averaging y in place with smoothSeries. toEntries reads each path's points under its read lock,
 * runs a SeriesBuilder on them, and chains the per-path series end to end into chart entries
 * through two ValueConverters. drawColorBar paints a separate strip with one colored band per
 * path.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class ChartDataBuilder {


    /**
     * Builds a bucketed elevation-vs-distance or elevation-vs-time data series.
     *
     * @param points      Source track points
     * @param horizontalMode Mode: 0 -> xValues = accumulated distance; otherwise xValues = elapsed time
     * @param sampleStep  Sampling interval in number of original points per bucket
     * @return TrackSpeedCalculator.SegmentStats containing xValues (distance or time), yValues (elevation), plus min/max elevation
     */

    public static TrackSpeedCalculator.SegmentStats buildBucketedSeries(
            List points,
            int horizontalMode,
            int sampleStep) {
        TrackSpeedCalculator.SegmentStats stats = new TrackSpeedCalculator.SegmentStats();
        // An empty list returns the stats as newly constructed, with no arrays allocated here.
        if (points.isEmpty()) return stats;

        int totalPoints = points.size();
        // Slots are needed for every sampleStep-th index plus the last point: ceil(n/step), plus
        // one more when the last index n-1 is not a multiple of step. For n=10 and step=4 that is
        // 3+1=4 slots, for indices 0, 4, 8 and 9. For n=10 and step=3 it is 4 slots, for 0, 3, 6
        // and 9. A sampleStep of zero throws ArithmeticException here.
        int estimatedCapacity = (totalPoints + sampleStep - 1) / sampleStep + ((totalPoints + sampleStep - 1) % sampleStep > 0 ? 1 : 0);
        stats.xValues = new float[estimatedCapacity];
        stats.yValues = new float[estimatedCapacity];

        int outputCount = 0;
        int lastPointIndex = totalPoints - 1;
        TrackPoint2 currentPoint = (TrackPoint2) points.get(0);

        // The first point is always the first sample at x=0, and it seeds both the minimum and the
        // maximum.
        stats.xValues[outputCount] = 0f;
        stats.yValues[outputCount] = currentPoint.altitude;
        stats.maxValue = currentPoint.altitude;
        stats.minValue = currentPoint.altitude;
        outputCount++;

        if (horizontalMode == 0) {
            int nextSampleIndex = sampleStep;
            float accumulatedDistance = 0f;

            for (int i = 1; i < totalPoints; i++) {
                TrackPoint2 previousPoint = currentPoint;
                // A point's distance field is added when stepping past it, so the x of point i is
                // the sum of the distance fields of points 0 to i-1.
                accumulatedDistance += (float) previousPoint.distance;
                currentPoint = (TrackPoint2) points.get(i);

                // The last point is kept even when it falls between sample indices; that is the
                // extra slot counted above.
                if (i == nextSampleIndex || i == lastPointIndex) {
                    stats.xValues[outputCount] = accumulatedDistance;
                    stats.yValues[outputCount] = currentPoint.altitude;
                    if (currentPoint.altitude > stats.maxValue) stats.maxValue = currentPoint.altitude;
                    if (currentPoint.altitude < stats.minValue) stats.minValue = currentPoint.altitude;
                    nextSampleIndex += sampleStep;
                    outputCount++;
                }
            }
        } else {
            // The time branch fills slots directly instead of testing every point. Slots 1 to
            // fixedCount-1 take indices sampleStep, 2*sampleStep and so on, and the final slot
            // takes the last point. For n=10 and step=4 it reads indices 4 and 8, then index 9
            // into slot 3.
            int fixedCount = stats.xValues.length - 1;
            int trackStartIndex = sampleStep;
            long trackStartTime = ((TrackPoint2) points.get(0)).time;

            for (int i = 1; i < fixedCount; i++, trackStartIndex += sampleStep) {
                currentPoint = (TrackPoint2) points.get(trackStartIndex);
                // x is the time since the first point, with the long difference widened to float.
                stats.xValues[i] = currentPoint.time - trackStartTime;
                stats.yValues[i] = currentPoint.altitude;
                if (currentPoint.altitude > stats.maxValue) stats.maxValue = currentPoint.altitude;
                if (currentPoint.altitude < stats.minValue) stats.minValue = currentPoint.altitude;
            }

            currentPoint = (TrackPoint2) points.get(lastPointIndex);
            stats.xValues[fixedCount] = currentPoint.time - trackStartTime;
            stats.yValues[fixedCount] = currentPoint.altitude;
            if (currentPoint.altitude > stats.maxValue) stats.maxValue = currentPoint.altitude;
            if (currentPoint.altitude < stats.minValue) stats.minValue = currentPoint.altitude;
        }

        // Smoothing runs after min and max were taken, so the stored bounds describe the
        // unsmoothed altitudes.
        smoothSeries(stats.yValues, 2);
        return stats;
    }

    /* =========================================
     * Waypoint Series Builder
     * ========================================= */

    /**
     * Builds a series for the track's waypoints.
     * In mode 0 xValues come from the waypoint's position data or the distance computation;
     * otherwise they hold the elapsed time without the gaps between segments.
     *
     * @param track
     * @param horizontalMode Mode: 0 -> distance; otherwise elapsed time
     *
     * @return TrackSpeedCalculator.SegmentStats containing xValues, yValues, plus min/max of yValues
     */
    public static TrackSpeedCalculator.SegmentStats buildTrackSeries(Track track, int horizontalMode) {
        TrackSpeedCalculator.SegmentStats stats = new TrackSpeedCalculator.SegmentStats();
        TrackPoint2 initialPoint = track.getFirstPoint();
        List<Waypoint> waypoints = track.getWaypoints();

        // Without a first track point, or without any waypoint, the stats come back as newly
        // constructed.
        if (initialPoint == null || waypoints.isEmpty()) {
            return stats;
        }

        int totalPoints = waypoints.size();
        // There is one slot per waypoint. A waypoint skipped below keeps 0 for both x and y and
        // does not enter the bounds.
        stats.xValues = new float[totalPoints];
        stats.yValues = new float[totalPoints];

        if (horizontalMode != 0) {
            long trackStartTime = initialPoint.time;

            // end time of the first path that has points
            int currentPathIndex = 0;
            long intervalEndTimestamp;
            while (true) {
                // If no path has a last point, the interval collapses to the track start time and
                // path 0 stays current.
                if (currentPathIndex >= track.getSegments().size()) {
                    currentPathIndex = 0;
                    intervalEndTimestamp = trackStartTime;
                    break;
                }
                TrackPoint2 pathEnd = track.getSegments().get(currentPathIndex).lastPoint();
                if (pathEnd != null) {
                    intervalEndTimestamp = pathEnd.time;
                    break;
                }
                currentPathIndex++;
            }

            // accumulatedGap sums the idle time between consecutive paths already passed, so x
            // counts only time spent inside paths.
            long accumulatedGap = 0;
            long intervalStartTimestamp = trackStartTime;

            for (int i = 0; i < totalPoints; i++) {
                Waypoint waypoint = waypoints.get(i);
                Date waypointTimestamp = waypoint.date;
                // Waypoints without a date are skipped.
                if (waypointTimestamp == null) continue;

                long waypointTime = waypointTimestamp.getTime();

                // A time before the current interval start is moved up to that start. Because the
                // interval only moves forward, the waypoints are handled as if they arrive in time
                // order.
                if (waypointTime < intervalStartTimestamp) {
                    waypointTime = intervalStartTimestamp;
                } else if (waypointTime > intervalEndTimestamp) {
                    boolean matchFound = false;
                    // A time after the current path's end walks forward through later paths that
                    // have both a first and a last point. Each step adds the gap and makes that
                    // path current, until a path ends at or after the waypoint. Example: with
                    // paths spanning 0-100 and 150-200 and the track starting at 0, a waypoint at
                    // 170 adds a gap of 50 and gets x=120. A waypoint at 120 is moved to 150 and
                    // gets x=100.
                    for (int pathIndex = currentPathIndex + 1; pathIndex < track.getSegments().size(); pathIndex++) {
                        TrackPath path = track.getSegments().get(pathIndex);
                        TrackPoint2 lastPoint = path.lastPoint();
                        TrackPoint2 firstPoint = path.firstPoint();
                        if (lastPoint == null || firstPoint == null) continue;

                        intervalStartTimestamp = firstPoint.time;
                        accumulatedGap += intervalStartTimestamp - intervalEndTimestamp;
                        intervalEndTimestamp = lastPoint.time;
                        currentPathIndex = pathIndex;

                        // a waypoint in the gap before a path counts as that path's start
                        if (waypointTime < intervalStartTimestamp) {
                            waypointTime = intervalStartTimestamp;
                        }
                        if (waypointTime <= intervalEndTimestamp) {
                            matchFound = true;
                            break;
                        }
                    }
                    // If no later path reaches the waypoint, it is skipped. The interval and gap
                    // already advanced still apply to the waypoints that follow.
                    if (!matchFound) continue;
                }

                stats.xValues[i] = (waypointTime - trackStartTime) - accumulatedGap;
                stats.yValues[i] = waypoint.altitude;

                if (waypoint.altitude > stats.maxValue) {
                    stats.maxValue = waypoint.altitude;
                }

                if (waypoint.altitude < stats.minValue) {
                    stats.minValue = waypoint.altitude;
                }
            }
        } else {
            // The distance along the track from its first point goes to x and the waypoint's
            // altitude to y.
            double[] results;
            for (int i = 0; i < totalPoints; i++) {
                Waypoint waypoint = waypoints.get(i);

                PositionState posState = waypoint.position;
                GeoPoint geoPoint;
                // When the waypoint carries a position with a viewport, x takes the position's
                // zoom and y takes the viewport's altitude instead of a computed distance.
                if (posState != null && (geoPoint = posState.viewport) != null) {
                    stats.xValues[i] = (float) posState.zoom;
                    stats.yValues[i] = geoPoint.altitude;
                } else {
                    // Otherwise x is the first element of the DistanceCalc result for the track,
                    // from its first point to the waypoint.
                    results = DistanceCalc.compute(
                            track,
                            initialPoint.latitude,
                            initialPoint.longitude,
                            waypoint.latitude,
                            waypoint.longitude,
                            false,
                            true
                    );

                    stats.xValues[i] = (float) results[0];
                    stats.yValues[i] = waypoint.altitude;
                }

                // The bounds read the stored y, so they cover both sources of altitude.
                if (stats.yValues[i] > stats.maxValue) {
                    stats.maxValue = stats.yValues[i];
                }


                if (stats.yValues[i] < stats.minValue) {
                    stats.minValue = stats.yValues[i];
                }
            }
        }
        return stats;
    }

    /* =========================================
     * Converted Series Builder
     * ========================================= */

    public static TrackSpeedCalculator.SegmentStats buildConvertedSeries(int zType,
                                                                         List points,
                                                                         int horizontalMode,
                                                                         int sampleStep) {
        int metricIndex;
        ValueConverter converter;
        // zType selects both the metric read from each point's thresholds and the converter
        // applied to it. A zType outside 0 to 5 throws RuntimeException before any point is read.
        switch (zType) {
            case 0:
                metricIndex = 0;
                converter = value -> rawValue(value);
                break;
            case 1:
                metricIndex = 1;
                converter = value -> rawSpeed(value);
                break;
            case 2:
                metricIndex = 2;
                // The temperature unit is read from settings once per call, and only the exact
                // string °F selects the Fahrenheit conversion.
                String temperatureUnit = Aplicacion.instance.settings.temperatureUnit;
                if (temperatureUnit.equals("°F")) {
                    converter = value -> toFahrenheit(value);
                } else {
                    converter = value -> rawTemperature(value);
                }
                break;
            case 3:
                metricIndex = 3;
                converter = value -> toSpeedUnit(value);
                break;
            case 4:
                metricIndex = 4;
                converter = value -> rawAltitude(value);
                break;
            case 5:
                metricIndex = 5;
                converter = value -> rawPace(value);
                break;
            default:
                throw new RuntimeException("not available!!");
        }

        TrackSpeedCalculator.SegmentStats stats = new TrackSpeedCalculator.SegmentStats();
        FloatList horizontalValues = new FloatList();
        FloatList verticalValues = new FloatList();
        // maxY starts at the most negative float. If no value is accepted, the stats keep
        // these two starting values.
        float maxY = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;

        // An empty list falls through to empty arrays that keep the starting bounds.
        if (!points.isEmpty()) {
            int totalPoints = points.size();
            int lastPointIndex = totalPoints - 1;

            TrackPoint2 currentPoint = (TrackPoint2) points.get(0);

            if (horizontalMode == 0) {
                // Unlike buildBucketedSeries, sampling here starts at index 0, and the last point
                // is also tested.
                int nextSampleIndex = 0;
                float accumulatedDistance = 0f;

                for (int i = 0; i < totalPoints; i++) {
                    currentPoint = (TrackPoint2) points.get(i);
                    double segmentDistance = currentPoint.distance;

                    if (i == nextSampleIndex || i == lastPointIndex) {
                        // A point contributes only if it is a ThresholdPoint with thresholds and a
                        // raw value strictly above the metric's default. Other points add nothing,
                        // so the output can be shorter than the number of sampled indices.
                        if (currentPoint instanceof ThresholdPoint) {
                            ThresholdPoint.Threshold thresholds =
                                    ((ThresholdPoint) currentPoint).getThresholds();

                            if (thresholds != null) {
                                float rawValue = thresholds.valueFor(metricIndex);

                                if (rawValue > ThresholdPoint.DEFAULT_THRESHOLDS[metricIndex]) {
                                    float convertedValue = converter.convert(rawValue);

                                    horizontalValues.add(accumulatedDistance);
                                    verticalValues.add(convertedValue);

                                    if (convertedValue > maxY) maxY = convertedValue;
                                    if (convertedValue < minY) minY = convertedValue;
                                }
                            }
                        }

                        // The next sample index advances only on sampled points, so samples fall
                        // at 0, sampleStep, 2*sampleStep and so on.
                        nextSampleIndex += sampleStep;
                    }

                    // Distance is added after the sample, so the x of point i is the sum of the
                    // distance fields of points 0 to i-1, matching buildBucketedSeries.
                    accumulatedDistance += (float) segmentDistance;
                }
            } else {
                // This is the slot count of buildBucketedSeries minus one. The loop visits indices
                // 0, sampleStep and so on for every slot but the last, and the last point is
                // handled after the loop. For n=10 and step=4 the loop reads 0, 4 and 8, then
                // index 9. A sampleStep of zero throws ArithmeticException.
                int lastReducedIndex = (totalPoints + sampleStep - 1) / sampleStep
                        + ((totalPoints + sampleStep - 1) % sampleStep > 0 ? 1 : 0) - 1;

                int currentOriginalIndex = 0;
                long startTime = ((TrackPoint2) points.get(0)).time;

                for (int reducedIndex = 0; reducedIndex < lastReducedIndex; reducedIndex++,
                        currentOriginalIndex += sampleStep) {

                    currentPoint = (TrackPoint2) points.get(currentOriginalIndex);
                    if (currentPoint instanceof ThresholdPoint) {
                        ThresholdPoint.Threshold thresholds =
                                ((ThresholdPoint) currentPoint).getThresholds();

                        if (thresholds != null) {
                            float rawValue = thresholds.valueFor(metricIndex);

                            if (rawValue > ThresholdPoint.DEFAULT_THRESHOLDS[metricIndex]) {
                                float convertedValue = converter.convert(rawValue);

                                horizontalValues.add(currentPoint.time - startTime);
                                verticalValues.add(convertedValue);

                                if (convertedValue > maxY) maxY = convertedValue;
                                if (convertedValue < minY) minY = convertedValue;
                            }
                        }
                    }
                }

                currentPoint = (TrackPoint2) points.get(lastPointIndex);
                if (currentPoint instanceof ThresholdPoint) {
                    ThresholdPoint.Threshold thresholds =
                            ((ThresholdPoint) currentPoint).getThresholds();

                    if (thresholds != null) {
                        float rawValue = thresholds.valueFor(metricIndex);

                        if (rawValue > ThresholdPoint.DEFAULT_THRESHOLDS[metricIndex]) {
                            float convertedValue = converter.convert(rawValue);

                            horizontalValues.add(currentPoint.time - startTime);
                            verticalValues.add(convertedValue);

                            if (convertedValue > maxY) maxY = convertedValue;
                            if (convertedValue < minY) minY = convertedValue;
                        }
                    }
                }
            }
        }

        // The lists are copied into exactly sized arrays, so x and y always have the same length.
        stats.xValues = new float[horizontalValues.size()];
        stats.yValues = new float[verticalValues.size()];

        stats.maxValue = maxY;
        stats.minValue = minY;

        horizontalValues.copyTo(stats.xValues);
        verticalValues.copyTo(stats.yValues);

        // Metric 5 is left unsmoothed. All other metrics get radius 2, applied after the bounds
        // were taken from the unsmoothed values.
        if (metricIndex != 5) {
            smoothSeries(stats.yValues, 2);
        }

        return stats;
    }

    /* =========================================
     * Slope Series Builder
     * ========================================= */

    public static TrackSpeedCalculator.SegmentStats buildSpeedByDistance(List points, int horizontalMode) {
        TrackSpeedCalculator.SegmentStats stats = new TrackSpeedCalculator.SegmentStats();
        int totalPoints = points.size();

        if (totalPoints > 1) {
            double windowSize;
            List<Float> horizontalValues = new ArrayList<>();
            List<Float> verticalValues = new ArrayList<>();
            // segmentDistances[i] holds the previous point's distance field, taken as the step
            // from i-1 to i. accumulatedDistances[i] is the running sum of those steps from index
            // 0.
            double[] segmentDistances = new double[totalPoints];
            double[] accumulatedDistances = new double[totalPoints];
            float[] elevations = new float[totalPoints];
            long[] timestamps = new long[totalPoints];
            // The stride keeps the number of centres near 1000 or fewer: 999 points give stride 1,
            // and 2500 give stride 3.
            int sampleStep = totalPoints / 1000 + 1;

            TrackPoint2 currentPoint = (TrackPoint2) points.get(0);
            long startTime = currentPoint.time;

            elevations[0] = currentPoint.altitude;
            timestamps[0] = startTime;

            for (int i = 1; i < totalPoints; i++) {
                TrackPoint2 previousPoint = (TrackPoint2) points.get(i - 1);
                currentPoint = (TrackPoint2) points.get(i);

                segmentDistances[i] = previousPoint.distance;
                elevations[i] = currentPoint.altitude;
                accumulatedDistances[i] = accumulatedDistances[i - 1] + segmentDistances[i];
                timestamps[i] = currentPoint.time;
            }

            // Centres start at index 1, so the first point is never a centre.
            for (int currentIndex = 1; currentIndex < totalPoints; currentIndex += sampleStep) {
                int leftOffset = -1;
                int rightOffset = 1;
                windowSize = 0.0;
                boolean searching = true;

                // widen the window around the sample until it covers a distance of at least 50
                while (searching) {
                    int leftIndex = currentIndex + leftOffset;
                    // If the window reaches either end of the track before covering 50, this
                    // centre yields no value, so samples near the ends can be missing.
                    if (leftIndex < 0) {
                        break;
                    }

                    int rightIndex = currentIndex + rightOffset;
                    if (rightIndex >= totalPoints) {
                        break;
                    }

                    // Each widening adds the step entering on the left,
                    // segmentDistances[leftIndex+1], and the step on the right, so windowSize is
                    // the distance from leftIndex to rightIndex. With 20 per step, the window is
                    // 40 after one round and 80 after two.
                    windowSize += segmentDistances[leftIndex + 1] + segmentDistances[rightIndex];

                    if (windowSize >= 50.0) {
                        // Slope is rise over run across the window: with the window of 80 above
                        // and an altitude change of 4 between its ends, the value is 0.05.
                        float slope = (float) ((elevations[rightIndex] - elevations[leftIndex]) / windowSize);

                        float horizontalValue;
                        if (horizontalMode == 0) {
                            horizontalValue = (float) accumulatedDistances[currentIndex];
                        } else {
                            horizontalValue = timestamps[currentIndex] - startTime;
                        }

                        horizontalValues.add(horizontalValue);
                        verticalValues.add(slope);
                        searching = false;
                    } else {
                        leftOffset--;
                        rightOffset++;
                    }
                }
            }

            stats.xValues = new float[horizontalValues.size()];
            stats.yValues = new float[verticalValues.size()];

            // Copying fills the arrays and tracks the bounds on the raw values, before smoothing
            // changes them.
            int index = 0;
            while (index < stats.xValues.length) {
                stats.xValues[index] = horizontalValues.get(index);
                stats.yValues[index] = verticalValues.get(index);

                if (stats.yValues[index] > stats.maxValue) {
                    stats.maxValue = stats.yValues[index];
                }


                if (stats.yValues[index] < stats.minValue) {
                    stats.minValue = stats.yValues[index];
                }

                index++;
            }
        }

        // A radius of 8 is used here, wider than the 2 used for the altitude and converted series.
        smoothSeries(stats.yValues, 8);
        return stats;
    }

    /* =========================================
     * Speed by Time Series Builder
     * ========================================= */

    public static TrackSpeedCalculator.SegmentStats buildSpeedByTime(List points, int horizontalMode) {

        TrackSpeedCalculator.SegmentStats stats = new TrackSpeedCalculator.SegmentStats();
        int totalPoints = points.size();
        if (totalPoints > 1) {
            List<Float> horizontalValues = new ArrayList<>();
            List<Float> verticalValues = new ArrayList<>();
            double[] segmentDistances = new double[totalPoints];
            double[] accumulatedDistances = new double[totalPoints];
            long[] timestamps = new long[totalPoints];

            int sampleStep = totalPoints / 1000 + 1;
            TrackPoint2 currentPoint = (TrackPoint2) points.get(0);
            long startTime = currentPoint.time;

            timestamps[0] = startTime;
            for (int i = 1; i < totalPoints; i++) {
                TrackPoint2 nextPoint = (TrackPoint2) points.get(i);
                // segmentDistances[i] again takes the distance field of point i-1, read through
                // currentPoint before it advances.
                segmentDistances[i] = currentPoint.distance;
                accumulatedDistances[i] = accumulatedDistances[i - 1] + segmentDistances[i];
                timestamps[i] = nextPoint.time;
                currentPoint = nextPoint;
            }

            double windowSize;

            // The stride, window growth and end cutoffs are the same as in buildSpeedByDistance.
            for (int currentIndex = 1; currentIndex < totalPoints; currentIndex += sampleStep) {
                int leftOffset = -1;
                int rightOffset = 1;
                windowSize = 0.0;

                boolean searching = true;
                // widen the window around the sample until it covers a distance of at least 50
                while (searching) {

                    int leftIndex = currentIndex + leftOffset;
                    if (leftIndex < 0) {
                        break;
                    }
                    int rightIndex = currentIndex + rightOffset;
                    if (rightIndex >= totalPoints) {
                        break;
                    }

                    windowSize += segmentDistances[leftIndex + 1] + segmentDistances[rightIndex];
                    if (windowSize >= 50.0) {
                        long timeDelta = timestamps[rightIndex] - timestamps[leftIndex];
                        if (timeDelta != 0) {
                            // Speed is 1000 times the window distance divided by the time between
                            // the window's ends, so a window of 60 over 12000 time units gives 5.
                            // A zero time span drops this centre but still ends its search, so no
                            // wider window is tried.
                            float speed = (float) (1000.0 * windowSize / timeDelta);
                            float horizontalValue;
                            if (horizontalMode == 0) {
                                horizontalValue = (float) accumulatedDistances[currentIndex];
                            } else {
                                horizontalValue = timestamps[currentIndex] - startTime;
                            }
                            horizontalValues.add(horizontalValue);
                            verticalValues.add(speed);
                        }
                        searching = false;
                    } else {
                        leftOffset--;
                        rightOffset++;
                    }
                }
            }

            stats.xValues = new float[horizontalValues.size()];
            stats.yValues = new float[verticalValues.size()];
            int index = 0;
            while (index < stats.xValues.length) {
                stats.xValues[index] = horizontalValues.get(index);
                stats.yValues[index] = verticalValues.get(index);
                if (stats.yValues[index] > stats.maxValue) {
                    stats.maxValue = stats.yValues[index];
                }

                if (stats.yValues[index] < stats.minValue) {
                    stats.minValue = stats.yValues[index];
                }

                index++;
            }
        }

        smoothSeries(stats.yValues, 8);
        return stats;
    }

    public static ArrayList toEntries(List tracks,
                                      SeriesBuilder builder,
                                      ValueConverter zConverter,
                                      ValueConverter speedConverter) {
        ArrayList entries = new ArrayList();
        ArrayList horizontalValuesList = new ArrayList();
        ArrayList verticalValuesList = new ArrayList();

        Iterator trackIterator = tracks.iterator();
        while (trackIterator.hasNext()) {
            TrackPath currentTrack = (TrackPath) trackIterator.next();
            try {
                // readPoints sits inside the try, so the path's read lock is released in finally
                // even if reading or building throws. Each path's lock is released before the next
                // path is read.
                List trackPoints = currentTrack.readPoints();
                TrackSpeedCalculator.SegmentStats segmentStats = builder.build(trackPoints);
                horizontalValuesList.add(segmentStats.xValues);
                verticalValuesList.add(segmentStats.yValues);
            } finally {
                currentTrack.releaseReadLock();
            }
        }

        // Each path's x values are shifted by the sum of the last x of all earlier paths, chaining
        // the series end to end. If the first path ends at 500, a second path's 0 to 300 becomes
        // 500 to 800.
        float cumulativeOffset = 0.0f;
        for (int i = 0; i < horizontalValuesList.size(); i++) {
            float[] horizontalArray = (float[]) horizontalValuesList.get(i);
            float[] verticalArray = (float[]) verticalValuesList.get(i);
            for (int j = 0; j < horizontalArray.length; j++) {
                // The converters run after the shift, so the offset itself is accumulated in raw
                // units.
                entries.add(new Entry(zConverter.convert(horizontalArray[j] + cumulativeOffset), speedConverter.convert(verticalArray[j])));
            }
            // An empty series adds nothing to the offset.
            if (horizontalArray.length > 0) {
                cumulativeOffset += horizontalArray[horizontalArray.length - 1];
            }
        }
        return entries;
    }

    public static Bitmap drawColorBar(int width, int height, Track track, int speedMode) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        // The bitmap starts white, and a track with zero total distance returns it blank. This
        // check also keeps the width share below from dividing by zero.
        if (track.totalDistance == 0.0) {
            return bitmap;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double currentX = 0.0d;
        for (TrackPath trackPath : track.getSegments()) {
            // Each path gets a share of the width in proportion to its length. With width 300, a
            // total of 1000 and lengths 250 and 750, the bands run from 0 to 75 and from 75 to
            // 300.
            double segmentLength = (width * trackPath.length) / track.totalDistance;
            RoadStyle style = trackPath.style;
            // A path without a style is painted with color -1, which as an ARGB int is opaque
            // white.
            paint.setColor(style != null ? style.getColorFor(speedMode) : -1);
            // Both edges come from flooring the running x, so neighbouring bands share an edge
            // with no gap. The right edge is clamped to the width.
            int left = (int) Math.floor(currentX);
            currentX += segmentLength;
            canvas.drawRect(left, 0.0f, Math.min((int) Math.floor(currentX), width), height, paint);
        }
        return bitmap;
    }

    /**
     * Like rawSpeed, rawTemperature, rawAltitude and rawPace, this returns its input unchanged.
     */
    public static float rawValue(float rawValueMs) {
        return rawValueMs;
    }

    public static float rawSpeed(float rawValueMs) {
        return rawValueMs;
    }

    public static float toFahrenheit(float rawValueMs) {
        // The raw value is treated as Celsius: 20 becomes 20*1.8+32 = 68.
        return rawValueMs * 1.8F + 32.0F;
    }

    public static float rawTemperature(float rawValueMs) {
        return rawValueMs;
    }

    public static float toSpeedUnit(float rawValueMs) {
        // speedFactor is read from settings on every call, so a changed setting applies from the
        // next conversion.
        return (float) (rawValueMs * Aplicacion.instance.settings.speedFactor);
    }

    public static float rawAltitude(float rawValueMs) {
        return rawValueMs;
    }

    public static float rawPace(float rawValueMs) {
        return rawValueMs;
    }

    /**
     * Smooths the values in place with a moving average over radius values on each side;
     * the ends use a symmetric window that shrinks towards the border.
     */
    public static void smoothSeries(float[] values, int radius) {
        if (radius <= 0) {
            return;
        }
        int length = values.length;
        int windowLength = radius * 2;
        // Arrays shorter than 2*radius are returned unchanged. Through the check below, arrays
        // exactly 2*radius long are too.
        if (length < windowLength) {
            return;
        }
        int tailStart = length - radius;
        int lastCenter = tailStart - 1;
        if (tailStart - radius > 0) {
            // Every average reads this copy of the original values, so already smoothed values
            // never feed into later averages.
            float[] source = Arrays.copyOf(values, length);

            // In the head, value i averages a window of i values on each side, so values[0] stays
            // as it was and values[1] becomes the mean of the first three.
            for (int i = 0; i < radius; i++) {
                float sum = source[i];
                int count = 1;
                for (int j = 1; j <= i; j++) {
                    sum = sum + source[i + j] + source[i - j];
                    count += 2;
                }
                values[i] = sum / count;
            }

            int last = length - 1;
            // The tail mirrors the head, working backwards from the last index.
            for (int i = last; i >= tailStart; i--) {
                float sum = source[i];
                int count = 1;
                for (int j = 1; j <= last - i; j++) {
                    sum = sum + source[i + j] + source[i - j];
                    count += 2;
                }
                values[i] = sum / count;
            }

            // In the middle, a running sum over 2*radius+1 values slides one step per centre. For
            // radius 2 and length 6, values[2] is the mean of indices 0 to 4 and values[3] the
            // mean of indices 1 to 5.
            int windowSize = windowLength + 1;
            float sum = 0.0F;
            for (int i = 0; i < windowSize; i++) {
                sum += source[i];
            }
            for (int i = radius; i < tailStart; i++) {
                values[i] = sum / windowSize;
                // The sum is not advanced after the last centre, because index i+radius+1 would
                // then equal the length.
                if (i < lastCenter) {
                    sum = sum - source[i - radius] + source[i + radius + 1];
                }
            }
        }
    }

    /**
     * Maps one list of points to one series; toEntries applies it to each path in turn.
     */
    public interface SeriesBuilder {
        TrackSpeedCalculator.SegmentStats build(List points);
    }

    /**
     * A float-to-float mapping used to convert x or y values between units.
     */
    public interface ValueConverter {
        float convert(float raw);
    }
}
