/*
 * Polyline edge that holds its vertex array and collects intersection points through its
 * InternPool. addAll feeds every point of an intersector for one segment into addPoint, which
 * records each point with a vertex index and a distance. Edges are equal when their vertices match
 * in either direction, and a PathData index is built on first request.
 */
package unnamed;

/**
 * A series of points forming an edge.
 */

public class PolyEdge extends ElementBase {
    public InternPool builder;
    public PathData lineIndex;
    public PlanarPoint[] points;
    public String name;

    public EdgeStats stats;

    public boolean closed = true;

    public int level = 0;

    public PolyEdge(PlanarPoint[] pts, ElementParent parent) {
        builder = new InternPool(this);
        stats = new EdgeStats();
        points = pts;
        this.parent = parent;
    }

    public void addPoint(IntersectorBase intersector, int index, int which,
            int iPoint) {

        PlanarPoint p = new PlanarPoint(intersector.getCoords(iPoint));
        double distance = intersector.getDistance(which, iPoint);

        // An intersection that coincides with the next vertex is stored at that vertex with
        // distance 0, so it is indexed by the vertex rather than by the segment before it.
        // Example: index 2 with a hit equal to points[3] is stored as index 3, distance 0. The
        // length check keeps the last vertex from reading past the array.
        int nextIndex = index + 1;
        if (nextIndex < points.length && p.sameAs(points[nextIndex])) {
            index = nextIndex;
            distance = 0.0;
        }
        builder.intern(p, index, distance);
    }

    public void addAll(IntersectorBase intersector, int index, int which) {
        for (int i = 0; i < intersector.getCount(); i++)
            addPoint(intersector, index, which, i);
    }

    public PlanarPoint pointAt(int i) {
        return points[i];
    }

    public PlanarPoint[] getPoints() {
        return points;
    }

    @Override
    public boolean equals(Object o) {
        // Edges match if they have the same vertex count and sameAs holds pointwise, either in
        // order or reversed; for example, A-B-C equals C-B-A.
        boolean equals = o instanceof PolyEdge;

        if (equals) {
            PolyEdge edge = (PolyEdge) o;

            if (points.length != edge.points.length)
                equals = false;
            else {
                boolean equalsDirect = true;
                boolean equalsReversed = true;
                for (int i = 0, nPoints = points.length; i < nPoints; ++i) {
                    equalsDirect = equalsDirect
                            && points[i].sameAs(edge.points[i]);
                    equalsReversed = equalsReversed
                            && points[i].sameAs(edge.points[nPoints - 1 - i]);
                    // Stops as soon as both directions have failed.
                    if (!(equalsDirect || equalsReversed))
                        break;
                }

                equals = equalsDirect || equalsReversed;
            }
        }
        return equals;
    }

    public InternPool getBuilder() {
        return builder;
    }

    public int lastIndex() {
        return points.length - 1;
    }

    public PathData getLineIndex() {
        // Created on the first call and reused after that.
        if (lineIndex == null)
            lineIndex = new PathData(this);
        return lineIndex;
    }

    public int size() {
        return points.length;
    }

    public boolean isRing() {
        // Compares with equals rather than sameAs; an empty point array throws
        // ArrayIndexOutOfBoundsException.
        return points[0].equals(points[points.length - 1]);
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Output looks like "edge name: LINESTRING (x y,x y)" followed by the parent and the
        // level.
        s.append("edge " + name + ": ");

        String geometryType;
        geometryType = "LINESTRING";
        s.append(geometryType + " (");
        for (int i = 0; i < points.length; ++i) {
            if (i > 0)
                s.append(",");
            s.append(points[i].x + " " + points[i].y);
        }
        s.append(") " + " " + parent + " " + level);

        return s.toString();
    }
}
