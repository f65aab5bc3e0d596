package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A multipoint shape (plain, Z or M); only its x,y points are read.
 */
public class MultiPointShape extends AbstractMultiPointShape {
    public MultiPointShape(RecordHeader header, ShapeType type, InputStream stream, ReaderSettings settings) throws IOException, InvalidShapeException {
        super(header, type, stream, settings);
    }

    @Override
    public String getShapeName() {
        return String.valueOf(getSession());
    }
}
