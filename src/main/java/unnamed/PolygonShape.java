package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A shape made of parts (polyline or polygon, with or without Z and M values): bounding box, part
 * count, point count, the index of each part's first point, then the x,y points. Z and M values
 * after the points are not read.
 */
public class PolygonShape extends SessionHolder {
    public double minX, minY, maxX, maxY;
    public int numParts;
    public int numPoints;
    public int[] partStarts;
    public ShapePoint[] points;

    public PolygonShape(RecordHeader header, ShapeType type, InputStream stream, ReaderSettings settings) throws IOException, InvalidShapeException {
        super(header, type, stream, settings);
        minX = BinaryReader.readDouble(stream);
        minY = BinaryReader.readDouble(stream);
        maxX = BinaryReader.readDouble(stream);
        maxY = BinaryReader.readDouble(stream);
        numParts = BinaryReader.readInt(stream);
        numPoints = BinaryReader.readInt(stream);
        if (numParts < 0 || numPoints < 0 || (!settings.isUnlimitedPoints() && (numPoints > settings.getMaxPoints() || numParts > settings.getMaxPoints()))) {
            throw new InvalidShapeException("Invalid " + getShapeName() + " shape: " + numParts + " parts, " + numPoints
                    + " points. " + ValidationPreferencesMessages.validationHint);
        }
        partStarts = new int[numParts];
        for (int i = 0; i < numParts; i++) {
            partStarts[i] = BinaryReader.readInt(stream);
        }
        points = new ShapePoint[numPoints];
        for (int i = 0; i < numPoints; i++) {
            points[i] = new ShapePoint(BinaryReader.readDouble(stream), BinaryReader.readDouble(stream));
        }
    }

    public String getShapeName() {
        return String.valueOf(getSession());
    }

    public int getPartCount() {
        return numParts;
    }

    /** The points of part i, from its first index up to the next part's (or the end). */
    public ShapePoint[] getPart(int i) {
        int from = Math.max(0, Math.min(partStarts[i], numPoints));
        int to = i + 1 < numParts ? Math.max(from, Math.min(partStarts[i + 1], numPoints)) : numPoints;
        ShapePoint[] part = new ShapePoint[to - from];
        System.arraycopy(points, from, part, 0, part.length);
        return part;
    }
}
