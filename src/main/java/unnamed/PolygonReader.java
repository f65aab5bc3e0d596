package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PolygonReader extends GeometryReader {

    public PolygonReader(GeometryContext context, GeometryHeader header, InputStream in, ReaderSettings readerSettings) throws IOException, FormatException {
        super(context, header, in, readerSettings);
    }

    /**
     * Only the type name differs from GeometryReader, which receives every constructor argument.
     */
    @Override
    public String getGeometryType() {
        return "Polygon";
    }
}
