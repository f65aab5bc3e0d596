/*
 * Gathers per-channel statistics of threshold values over the segments of a track, where channel i
 * matches ThresholdPoint.DEFAULT_THRESHOLDS[i]. accumulateTrack scans one segment, creating a
 * ChannelStats per channel on demand and keeping only values above that channel's threshold;
 * collect runs it over each segment and attaches this object to the track when any channel has a
 * count. ChannelStats also keeps a running average and finds the value at a given time.
 */
package unnamed;

import android.util.SparseArray;

import java.util.List;

public class HeartRateZones {

    /**
     * Shared fallback with count 0 that getStats returns for channels without data, so getStats
     * never returns null.
     */
    public static final ChannelStats EMPTY = new ChannelStats();
    public SparseArray<ChannelStats> stats;

    public HeartRateZones() {
        stats = new SparseArray<ChannelStats>();
    }

    /**
     * Collects the per-channel statistics of every segment of the given track
     * and registers this object with the track when any channel has data.
     *
     * @param trackData the data source
     */
    public void collect(Track trackData) {

        List<TrackPath> list = trackData.getSegments();

        for(TrackPath track: list) accumulateTrack(track);


        boolean canUseData = false;
    for(int i = 0; i < ThresholdPoint.DEFAULT_THRESHOLDS.length;i++){
    ChannelStats cs = getStats(i);
    if(cs != null && cs.count > 0){
        canUseData = true;
        break;
    }
    }

        if(canUseData) trackData.setHeartRateZones(this);

    }

    public void accumulateTrack(TrackPath track) {

        int m = ThresholdPoint.DEFAULT_THRESHOLDS.length;
        // Per-segment sums and counts for each channel; min and max are updated on the stored
        // ChannelStats directly.
        double[] mean = new double[m];
        int[] count = new int[m];
        for(TrackPoint2 point : track.readPoints()) {
            if(!(point instanceof ThresholdPoint)) continue;
            ThresholdPoint.Threshold points = ((ThresholdPoint)point).getThresholds();
            if(points == null) continue;

            for(int i=0;i<ThresholdPoint.DEFAULT_THRESHOLDS.length;i++) {
                float value = points.valueFor(i);
                // Only values strictly above the channel's threshold are counted.
                if(value > ThresholdPoint.DEFAULT_THRESHOLDS[i]) {
                    ChannelStats cs = getOrCreateStats(i);
                    mean[i] += value;
                    if(value > cs.max) cs.max = value;
                    if(value < cs.min) cs.min = value;
                    count[i]++;
                }
            }
        }
        track.releaseReadLock();

        for(int i=0;i<ThresholdPoint.DEFAULT_THRESHOLDS.length;i++) {
            // Count and average are set from this segment's sums: values 100 and 120 give count 2
            // and average 110.
            if(count[i] > 0) {
                ChannelStats cs = stats.get(i);
                cs.count = count[i];
                cs.average = (float)(mean[i] / cs.count);
            }
        }
    }


    public ChannelStats getStats(int index) {

        final ChannelStats stats = this.stats.get(index);
        return stats == null ? EMPTY : stats;
    }

    public ChannelStats getOrCreateStats(int index) {
        ChannelStats stats = this.stats.get(index);
        if(stats == null) {
            stats = new ChannelStats();
            this.stats.append(index, stats);
        }
        return stats;
    }

    public static class ChannelStats {
        public float max;
        /**
         * min starts at Float.MAX_VALUE so the first value lowers it; max starts at 0.
         */
        public float min = Float.MAX_VALUE;
        public float average;
        public int count;
        public int lastIndex;


        public void addValue(float value) {
            // Running mean: average 10 over 2 values plus 16 gives (20 + 16) / 3 = 12.
            average = (float)((count * 1.0 * average + value) / (count + 1));
            count++;
            if(value > max) max = value;
            if(value < min) min = value;
        }

        public boolean hasData() {
            return count > 0;
        }

        // Value of the last sample at or before the given time, or the default when it is older than the grace time
        public float valueAt(FloatList ds, LongList trackData, long time, float defaultValue, long graceTime) {
            // Needs at least two ascending times; lastIndex keeps where the previous lookup
            // stopped, so ascending queries only scan forward. With times 0, 10, 20, lastIndex 0
            // and time 15, the scan stops at index 1, and 15 - 10 = 5 under graceTime returns
            // ds.get(1).
            int lastPoint = trackData.size() - 1;
            if(lastPoint > 0) {
                if(time >= trackData.get(lastIndex)) {
                    int i = lastIndex;
                    while(i < lastPoint && trackData.get(i + 1) <= time) {
                        i++;
                    }
                    lastIndex = i;

                    if(time - trackData.get(i) < graceTime) {
                        return ds.get(i);
                    }
                    return defaultValue;
                }
                // An earlier time restarts the scan from index 0. Times before the first
                // point get the default.
                if(time >= trackData.get(0)) {
                    lastIndex = 0;
                    return valueAt(ds, trackData, time, defaultValue, graceTime);
                }
            }
            return defaultValue;
        }
    }
}
