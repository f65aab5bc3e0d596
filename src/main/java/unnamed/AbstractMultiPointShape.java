/*
 * Parses a multi-point shape record from a stream. After the superclass constructor has read its
 * part, it reads the bounding box as four doubles, then a point count, then that many x/y double
 * pairs into ShapePoint objects. Subclasses supply only the name used in error messages.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractMultiPointShape extends SessionHolder
{
	public ShapePoint[] points;
	public int pointCount;
	public double minX, minY, maxX, maxY;
	
	public ShapePoint[] getPoints()
	{
		return points;
	}

	public abstract String getShapeName();

	public AbstractMultiPointShape(RecordHeader header, ShapeType context,
			InputStream stream, ReaderSettings settings) throws IOException, InvalidShapeException
	{
		super(header, context, stream, settings);
        minX = BinaryReader.readDouble(stream);
        minY = BinaryReader.readDouble(stream);
        maxX = BinaryReader.readDouble(stream);
        maxY = BinaryReader.readDouble(stream);

        // The count is checked against the settings before the array is allocated, so an oversized
        // count fails with InvalidShapeException before any points are read.
        pointCount = BinaryReader.readInt(stream);

        if (!settings.isUnlimitedPoints() && pointCount > settings.getMaxPoints())
        {
            throw new InvalidShapeException("Invalid " + getShapeName() + " shape number of points. " +
                "The allowed maximum number of points was " +
                settings.getMaxPoints() + " but found " +
                pointCount + ". " + ValidationPreferencesMessages.validationHint);
        }
                
        points = new ShapePoint[pointCount];
        
        // Each point reads x and then y, so a count of 3 consumes six doubles.
        for (int i = 0; i < pointCount; i++)
        {
            double x = BinaryReader.readDouble(stream);
            double y = BinaryReader.readDouble(stream);
            points[i] = new ShapePoint(x, y);
        }
	}
}
