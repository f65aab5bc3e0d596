package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only getTypeName is overridden; all other behaviour comes from PolygonReaderBase.
 */
public class PolygonZReader extends PolygonReaderBase {

    public PolygonZReader(ReaderInput input, ReaderOutput output, InputStream is, ReaderSettings options) throws IOException, ReaderException {
        super(input, output, is, options);
    }

    @Override
    public String getTypeName() {
        return "PolygonZ";
    }
}
