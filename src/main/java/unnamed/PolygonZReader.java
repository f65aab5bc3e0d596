package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only getShapeName is overridden; all other behaviour comes from PolygonShape.
 */
public class PolygonZReader extends PolygonShape {

    public PolygonZReader(RecordHeader input, ShapeType output, InputStream is, ReaderSettings options) throws IOException, InvalidShapeException {
        super(input, output, is, options);
    }

    @Override
    public String getShapeName() {
        return "PolygonZ";
    }
}
