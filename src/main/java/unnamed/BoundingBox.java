package unnamed;

//geometries that don't have the necessary amount of support points are discarded.

public class BoundingBox {
    public static final org.slf4j.Logger LOGGER2 = org.slf4j.LoggerFactory.getLogger(BoundingBox.class);
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    /**
     * The box is half-open: a point on minX or minY is inside, and a point on maxX or maxY is
     * outside.
     */
    public final boolean containsPoint(float x, float y) {
        return x >= minX && x < maxX && y >= minY && y < maxY;
    }

    /**
     * Only vertices are tested. A polygon returns true as soon as any vertex lies in the box, so a
     * polygon that surrounds the box with no vertex inside returns false. Contours that are
     * neither points nor polygons return false.
     */
    public boolean intersects(Contour contour) {
        if (contour.isPoint()) {
            if (!(contour.index.length > 1) || !(contour.index[0] == 2)) {
                LOGGER2.error("Geometry (Point) has wrong format: " + contour.toString());
                return false;
            }
            return containsPoint(contour.points[0], contour.points[1]);
        } else if (contour.isPolygon()) {
            int i = 0;
            int currentLength = 0;
            while (i < contour.index.length) {
                // A negative part length rejects the whole contour.
                if (contour.index[i] < 0) {
                    return false;
                } else if (contour.index[i] < 6) {
                    // discard geometries with less than 3 support points (=6 in array length)
                    currentLength += contour.index[i];
                } else {
                    // check if points are in bbox
                    int end = currentLength + contour.index[i];
                    for (int j = currentLength; j < end; j += 2) {
                        float currentX = contour.points[j];
                        float currentY = contour.points[j + 1];
                        if (containsPoint(currentX, currentY)) {
                            return true;
                        }
                    }
                    currentLength += contour.index[i];
                }
                i++;
            }
            return false;
        }

        return false;
    }

    public void set(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Creates a bounding box.
     *
     * @param minX the lower x bound (inclusive)
     * @param minY the lower y bound (inclusive)
     * @param maxX the upper x bound (exclusive)
     * @param maxY the upper y bound (exclusive)
     */
    public BoundingBox(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

}
