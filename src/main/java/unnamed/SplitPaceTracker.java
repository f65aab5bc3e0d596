/*
 * Accumulates ascent and descent from track samples with hysteresis. The first sample opens a
 * segment. Each later sample more than 60 in haversine distance from the segment start widens the
 * segment's altitude range. Once that range reaches 6, it is added to ascent or descent on both
 * the path and the track, and a new segment starts at the sample. Time and accumulated dt count
 * only when the range divided by the distance exceeds about 1/60. finish flushes the open segment,
 * and reset starts over.
 */
package unnamed;

public class SplitPaceTracker extends PaceTrackerBase {
	public double segmentStartHeight;
	public long segmentStartTime = -1;
	public double lastX, lastY;
	public double peakHeight, troughHeight;
	public double pendingDuration;
	public double previousHeight;
	public long segmentStartCount;
	public SplitPaceTracker(Track track, AggregatorCallback callback) {
		super(track, callback);
	}

	@Override
	public void onSample(TrackPath p, double x, double y, double alt, long time, long extra, double dt) {
		pendingDuration += dt;
		recordPoint(p, x, y, alt);

		// -1 means no segment is open; the first sample only seeds one and returns.
		if (segmentStartTime == -1) {
			lastX = x; lastY = y;
			segmentStartTime = time;
			segmentStartHeight = alt;
			segmentStartCount = p.movingTime;
			previousHeight = alt;
			peakHeight = alt;
			troughHeight = alt;
			return;
		}

		double dist = GeoMath.haversineDistance(lastX, lastY, x, y);
		double explicitDelta = alt - segmentStartHeight;
		// Distance is measured from the segment's start point, not from the previous sample, since
		// lastX and lastY move only when a segment closes.
		boolean isDistChanged = dist > 60;

		if (isDistChanged) {
			if (alt > peakHeight) peakHeight = alt;
			if (alt < troughHeight) troughHeight = alt;

			// For example, samples at 100, 103 and 106, each past 60, give a range of 6 and close
			// the segment; a range of 5.9 keeps accumulating.
			if (peakHeight - troughHeight >= 6.0) {
				double thresholdDelta = peakHeight - troughHeight;
				double slopePercent = Math.abs(thresholdDelta / dist);
				// A range of 6 over 300 gives 0.02, above the limit, so time and dt count as well;
				// over 400 it gives 0.015, and only the height counts.
				boolean inculircir = slopePercent > 0.01666666;

				long segmentMovingTime = p.movingTime - segmentStartCount;
				if (segmentMovingTime < 0) segmentMovingTime = 0;
				// Elapsed time minus the moving time gained during the segment, floored at zero:
				// 120000 elapsed with 20000 moving gives 100000.
				long segmentTotalTime = (time - segmentStartTime) - segmentMovingTime;

				// Direction compares the current altitude with the altitude where the last segment
				// closed; the amount added is always the non-negative range.
				if (alt >= previousHeight) {
					p.ascent += thresholdDelta;
					this.track.totalAscent += thresholdDelta;
					if (inculircir) {
						p.maxTime += segmentTotalTime;
						this.track.ascentTime += segmentTotalTime;
						p.upDistance += pendingDuration;
						this.track.ascentDistance += pendingDuration;
					}
				} else {
					p.descent += thresholdDelta;
					this.track.totalDescent += thresholdDelta;
					if (inculircir) {
						this.track.descentTime += segmentTotalTime;
						p.lastTime += segmentTotalTime;
						p.downDistance += pendingDuration;
						this.track.descentDistance += pendingDuration;
					}
				}

				previousHeight = alt;
				peakHeight = alt;
				troughHeight = alt;
				lastX = x;
				lastY = y;
				segmentStartTime = time;
				segmentStartHeight = alt;
				segmentStartCount = p.movingTime;
				pendingDuration = 0;
			}
		}

		if (dist > 0 && (isDistChanged || isDistChanged)) {
			// Uses the change since the segment start: +6 over 200 gives a grade of 3 and an
			// inverseGrade of about -33.3.
			gradePercent = (int) (explicitDelta * 100 / dist);
			inverseGrade = explicitDelta != 0 ? -dist / explicitDelta : 0;
			onPoint(time, alt);
		}
	}

	@Override
	public void finish(TrackPath p) {
		TrackPoint2 lastPt = p.lastPoint();
		// Flushes the open segment without the threshold of 6 or the slope test.
		if (segmentStartTime != -1 && lastPt != null) {
			long lastTime = lastPt.time;
			double lastAlt = lastPt.altitude;

			double thresholdDelta = peakHeight - troughHeight;
			long segmentMovingTime = p.movingTime - segmentStartCount;
			if (segmentMovingTime < 0) segmentMovingTime = 0;
			long segmentTotalTime = (lastTime - segmentStartTime) - segmentMovingTime;

			if (lastAlt >= previousHeight) {
				p.ascent += thresholdDelta;
				this.track.totalAscent += thresholdDelta;
				p.maxTime += segmentTotalTime;
				this.track.ascentTime += segmentTotalTime;
				p.upDistance += pendingDuration;
				this.track.ascentDistance += pendingDuration;
			} else {
				p.descent += thresholdDelta;
				this.track.totalDescent += thresholdDelta;
				this.track.descentTime += segmentTotalTime;
				p.lastTime += segmentTotalTime;
				p.downDistance += pendingDuration;
				this.track.descentDistance += pendingDuration;
			}
		}
		complete(p);
	}

	@Override
	public void reset() {
		super.reset();
		// Back to -1 so the next sample opens a new segment; the other fields are reseeded then.
		segmentStartTime = -1;
		pendingDuration = 0;
	}

}
