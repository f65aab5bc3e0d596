package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PolygonReader extends PolygonShape {

    public PolygonReader(RecordHeader context, ShapeType header, InputStream in, ReaderSettings readerSettings) throws IOException, InvalidShapeException {
        super(context, header, in, readerSettings);
    }

    /**
     * Only the type name differs from PolygonShape, which receives every constructor argument.
     */
    @Override
    public String getShapeName() {
        return "Polygon";
    }
}
