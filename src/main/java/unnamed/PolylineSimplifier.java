package unnamed;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * ramer-douglas-perker algorithm,
 * reduces a polyline using linear approximation
 */
public abstract class PolylineSimplifier {

    /**
     * Used as the target of toArray. When it is long enough, results are written into this array
     * and returned, with a null after the last kept point if it is longer.
     */
    public Object[] points;

    public PolylineSimplifier(Object[] points) {
        this.points = points;
    }

    /**
     * @param points source array
     * @param tolerance treshold for distance calculations
     * @param useRadial when false, a radial distance filter runs before Douglas-Peucker
     * @return simplified array
     */
    public Object[] simplify(Object[] points, double tolerance, boolean useRadial) {
        // Null or two-or-fewer points are returned unchanged.
        if (points == null || points.length <= 2) {
            return points;
        }
        // distance and computeArea results are compared against the squared tolerance, so
        // implementations must return squared measures.
        double sqTolerance = tolerance * tolerance;

        // The radial pre-filter runs only when useRadial is false.
        if (!useRadial) {
            points = radialDistance(points, sqTolerance);
        }

        points = douglasPeucker(points, sqTolerance);
        return points;
    }


    /**
     * ramer-douglas-perker calculation
     *
     * @param points map vertices
     * @param tolerance treshold
     * @return simplified array
     */
    public Object[] douglasPeucker(Object[] points, double tolerance) {

        int len = points.length;

        // The first and last points are always kept.
        BitSet indexSet = new BitSet(points.length);
        indexSet.set(0);
        indexSet.set(len - 1);

        // Stores the index range for processing in a CPU stack like manner
        final List indexStack = new ArrayList();
        Segment2 segment = new Segment2(0, points.length - 1);
        indexStack.add(segment);

        while (!indexStack.isEmpty()) {
            double maxDistance = 0;

            // The list is used as a LIFO stack in place of recursion.
            segment = (Segment2) indexStack.remove(indexStack.size() - 1);

            int index = -1;

            // Neighbouring indices have no interior points and are simply dropped. On equal
            // distances, the earliest point wins.
            for (int i = segment.start + 1; i < segment.end; ++i) {
                double currentDistance = computeArea(points[i], points[segment.start], points[segment.end]);
                if (currentDistance > maxDistance) {
                    maxDistance = currentDistance;
                    index = i;
                }
            }

            // Check if split needed
            if (maxDistance > tolerance) {
                indexSet.set(index);

                indexStack.add(new Segment2(segment.start, index));
                indexStack.add(new Segment2(index, segment.end));
            }
        }

        List list = new ArrayList(indexSet.cardinality());
        // Walking the set bits keeps the kept points in their original order.
        for (int i = indexSet.nextSetBit(0); i >= 0; i = indexSet.nextSetBit(i + 1)) {
            list.add(points[i]);
        }
        return list.toArray(this.points);
    }

    /**
     * keeps only points farther than the threshold from the last kept point
     * @param points array
     * @param sqTolerance treshold value
     * @return array
     */
    public Object[] radialDistance(Object[] points, double sqTolerance) {
        // Needs at least one point. simplify only calls it with more than two.
        Object previous = points[0];
        List newPoints = new ArrayList();
        newPoints.add(previous);
        Object point = null;
        for (int i = 1; i < points.length; i++) {
            point = points[i];
            if (distance(point, previous) > sqTolerance) {
                newPoints.add(point);
                previous = point;
            }
        }
        // Keeps the last input point even when it lies within tolerance of the last kept one.
        if (previous != point) {
            newPoints.add(point);
        }

        return newPoints.toArray(this.points);
    }


    /**
     *
     * @param a first point
     * @param b second point
     * @return distance
     */
    public abstract double distance(Object a, Object b);

    public abstract double computeArea(Object a, Object b, Object c);


    public static class Segment2 {

        public int start;
        public int end;

        public Segment2(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

}
