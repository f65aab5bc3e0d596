package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the records of a .shp file one at a time. Each record's content is read whole first, so a
 * shape class reads only the values it keeps and the next record still starts in the right place.
 */
public class ShapefileReader {
    public final InputStream in;
    public final ReaderSettings settings;
    /** Shape type named in the file header. */
    public final ShapeType fileType;

    public ShapefileReader(InputStream in, ReaderSettings settings) throws IOException, InvalidShapeException {
        this.in = in;
        this.settings = settings;
        byte[] header = new byte[100];
        readFully(header, 0, 100);
        if (bigEndianInt(header, 0) != 9994) {
            throw new InvalidShapeException("Not a shapefile: file code " + bigEndianInt(header, 0));
        }
        fileType = ShapeType.fromCode(BinaryReader.readInt(new ByteArrayInputStream(header, 32, 4)));
    }

    /** The next shape, or null at the end of the file. */
    public SessionHolder nextRecord() throws IOException, InvalidShapeException {
        byte[] rh = new byte[8];
        int first = in.read();
        if (first < 0) return null;
        rh[0] = (byte) first;
        readFully(rh, 1, 7);
        RecordHeader header = new RecordHeader(bigEndianInt(rh, 0), bigEndianInt(rh, 4));
        if (header.contentLength < 2) {
            throw new InvalidShapeException("Invalid record content length " + header.contentLength);
        }
        byte[] content = new byte[header.contentLength * 2];
        readFully(content, 0, content.length);
        InputStream body = new ByteArrayInputStream(content);
        int code = BinaryReader.readInt(body);
        ShapeType type = ShapeType.fromCode(code);
        if (type == null) throw new InvalidShapeException("Unknown shape type " + code);
        switch (type) {
            case POINT:
                return new PointShape(header, type, body, settings);
            case POINT_Z:
                return new PointZShape(header, type, body, settings);
            case POINT_M:
                return new PointMShape(header, type, body, settings);
            case MULTIPOINT:
            case MULTIPOINT_Z:
            case MULTIPOINT_M:
                return new MultiPointShape(header, type, body, settings);
            case POLYLINE:
            case POLYLINE_Z:
            case POLYLINE_M:
            case POLYGON:
            case POLYGON_Z:
            case POLYGON_M:
                return new PolygonShape(header, type, body, settings);
            default:
                // null shapes and multipatches carry nothing this reader keeps
                return new SessionHolder(header, type, body, settings) {
                };
        }
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }

    private static int bigEndianInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
