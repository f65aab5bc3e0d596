package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads PolylineZ records; all parsing comes from PolygonReaderBase.
 */
public class PolylineZReader extends PolygonReaderBase {
    public PolylineZReader(ShapeHeader shapeHeader, RecordHeader recordHeader, InputStream recordContent, ReaderSettings settings) throws IOException, ShapeException {
        super(shapeHeader, recordHeader, recordContent, settings);
    }

    @Override
    public String getShapeType() {
        return "PolylineZ";
    }
}
