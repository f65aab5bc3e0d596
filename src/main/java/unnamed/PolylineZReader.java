/*
 * Reads PolylineZ records using only the PolygonShape constructor, replacing just the reported
 * shape name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads PolylineZ records; all parsing comes from PolygonShape.
 */
public class PolylineZReader extends PolygonShape {
    public PolylineZReader(RecordHeader shapeHeader, ShapeType recordHeader, InputStream recordContent, ReaderSettings settings) throws IOException, InvalidShapeException {
        // All parsing runs in the superclass constructor, which may throw IOException or
        // InvalidShapeException.
        super(shapeHeader, recordHeader, recordContent, settings);
    }

    @Override
    public String getShapeName() {
        return "PolylineZ";
    }
}
