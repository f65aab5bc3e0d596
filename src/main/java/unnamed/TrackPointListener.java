/*
 * Callback receiving a HeartRateZones collector together with a ThresholdPoint.
 */
package unnamed;

public interface TrackPointListener {
    void onResult(HeartRateZones sensorStatsCollector, ThresholdPoint thresholdPoint);
}
