package unnamed;

/**
 * Geometry of a map element: the coordinates of all its parts as x,y pairs in points, and in
 * index the number of coordinates of each part (a negative entry ends the list).
 */
public class Contour {

    /** What the geometry is: nothing yet, points, lines, polygons or triangles. */
    public enum Alignment {
        NONE, POINT, LINE, POLY, TRIS
    }

    public float[] points;
    public int[] index;
    /** The next free position in points, so the number of coordinates held. */
    public int pointCount;
    /** The part being filled. */
    public int indexPos;
    public Alignment alignment = Alignment.NONE;

    public Contour() {
        this(32, 4);
    }

    public Contour(int numPoints, int numParts) {
        points = new float[numPoints * 2];
        index = new int[numParts];
        reset();
    }

    public void reset() {
        pointCount = 0;
        indexPos = 0;
        index[0] = -1;
        alignment = Alignment.NONE;
    }

    public boolean isPoint() {
        return alignment == Alignment.POINT;
    }

    public boolean isPolygon() {
        return alignment == Alignment.POLY;
    }

    /** Starts a new line part. */
    public void moveTo() {
        alignment = Alignment.LINE;
        if (index[indexPos] > 0) {
            indexPos++;
            ensureParts(indexPos + 2);
        }
        index[indexPos] = 0;
        index[indexPos + 1] = -1;
    }

    /** Adds a point to the current part. */
    public void lineTo(float x, float y) {
        if (pointCount + 2 > points.length) {
            points = java.util.Arrays.copyOf(points, points.length * 2);
        }
        if (index[indexPos] < 0) index[indexPos] = 0;
        points[pointCount++] = x;
        points[pointCount++] = y;
        index[indexPos] += 2;
    }

    /** Writes the corners of the box minX..maxX, minY..maxY into out as four x,y pairs. */
    public static void computeRect(float[] out, float minX, float minY, float maxX, float maxY) {
        out[0] = minX;
        out[1] = minY;
        out[2] = maxX;
        out[3] = minY;
        out[4] = maxX;
        out[5] = maxY;
        out[6] = minX;
        out[7] = maxY;
    }

    public void ensureParts(int size) {
        if (size >= index.length) index = java.util.Arrays.copyOf(index, size * 2);
    }

    public boolean isLine() {
        return alignment == Alignment.LINE;
    }

    /** Starts a polygon with an empty outer ring; a polygon after the first follows a 0 entry. */
    public void startPolygon() {
        boolean start = alignment != Alignment.POLY;
        alignment = Alignment.POLY;
        ensureParts(indexPos + 3);
        if (!start) {
            index[++indexPos] = 0;
            indexPos++;
        }
        index[indexPos] = 0;
        index[indexPos + 1] = -1;
    }

    /** Starts an empty inner ring of the current polygon. */
    public void startHole() {
        ensureParts(indexPos + 2);
        index[++indexPos] = 0;
        index[indexPos + 1] = -1;
    }

    /** Makes room for size parts; without copy the old entries are dropped. */
    public int[] ensureIndexSize(int size, boolean copy) {
        if (size < index.length) return index;
        index = copy ? java.util.Arrays.copyOf(index, size + 64) : new int[size + 64];
        return index;
    }

    /** Makes room for size x,y pairs; without copy the old coordinates are dropped. */
    public float[] ensurePointSize(int size, boolean copy) {
        if (size * 2 < points.length) return points;
        points = copy ? java.util.Arrays.copyOf(points, size * 2 + 64) : new float[size * 2 + 64];
        return points;
    }
}
