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
}
