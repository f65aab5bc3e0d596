/*
 * Holds an ordered list of LineSegment3 parts whose getAngle values serve as lengths: getLength
 * sums them and clipRange measures distances along the chain with them. getBounds and equals work
 * over the same list, and equals compares parts pairwise in order.
 */
package unnamed;

import org.oscim.core.Box;

import java.util.ArrayList;
import java.util.List;

public class SegmentedPolyline {
    public final List segments = new ArrayList();

    // Returns the part of the polyline between the two distances measured from its start
    public SegmentedPolyline clipRange(double startDistance, double endDistance) {
        SegmentedPolyline result = new SegmentedPolyline();

        // Both distances shrink by each segment's measure after it is visited, so inside each
        // segment they are local. A negative start means the cut began earlier, and the segment
        // keeps its own start.
        for (int i = 0; i < this.segments.size(); ++i) {
            LineSegment3 segment = (LineSegment3) this.segments.get(i);
            double length = segment.getAngle();
            // Segments that end before the start distance are skipped, so a range wholly past the
            // end gives an empty result.
            if (!(length < startDistance)) {
                MapPoint clippedStart = null;
                if (startDistance >= 0.0D) {
                    clippedStart = segment.pointAtDistance(startDistance);
                }

                MapPoint clippedEnd = null;
                if (endDistance < length) {
                    clippedEnd = segment.pointAtDistance(endDistance);
                }

                if (clippedStart != null && clippedEnd == null) {
                    result.segments.add(new LineSegment3(clippedStart, segment.end));
                } else if (clippedStart == null && clippedEnd == null) {
                    result.segments.add(segment);
                } else if (clippedStart == null && clippedEnd != null) {
                    result.segments.add(new LineSegment3(segment.start, clippedEnd));
                } else if (clippedStart != null && clippedEnd != null) {
                    result.segments.add(new LineSegment3(clippedStart, clippedEnd));
                }

                // A clipped end means the range finishes in this segment, so the walk stops. For
                // example, with two segments of 10 and range 5 to 15, the first yields point-at-5
                // to its end and the distances become -5 and 5. The second yields its start to
                // point-at-5, then the walk stops.
                if (clippedEnd != null) {
                    break;
                }
            }

            startDistance -= ((LineSegment3) this.segments.get(i)).getAngle();
            endDistance -= ((LineSegment3) this.segments.get(i)).getAngle();
        }

        return result;
    }

    public Box getBounds() {
        // An empty list yields a box with its minimum at Double.MAX_VALUE and its maximum at
        // -Double.MAX_VALUE.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (LineSegment3 seg : (List<LineSegment3>) this.segments) {
            minX = Math.min(minX, Math.min(seg.start.x, seg.end.x));
            minY = Math.min(minY, Math.min(seg.start.y, seg.end.y));
            maxX = Math.max(maxX, Math.max(seg.start.x, seg.end.x));
            maxY = Math.max(maxY, Math.max(seg.start.y, seg.end.y));
        }

        return new Box(minX, minY, maxX, maxY);
    }

    public double getLength() {
        double length = 0.0D;

        for (LineSegment3 s : (List<LineSegment3>) this.segments) {
            length += s.getAngle();
        }

        return length;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SegmentedPolyline)) {
            return false;
        } else {
            SegmentedPolyline that = (SegmentedPolyline) o;
            if (that.segments.size() != this.segments.size()) {
                return false;
            } else {
                for (int i = 0; i < this.segments.size(); ++i) {
                    if (!((LineSegment3) this.segments.get(i)).equals(that.segments.get(i))) {
                        return false;
                    }
                }

                return true;
            }
        }
    }
}
