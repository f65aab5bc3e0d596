/*
 * Decodes the optional-field flag byte of a map file header, then reads the fields it announces.
 * parse builds the header from the next byte, attaches it to the target's tileKey and then reads
 * the fields, so the target holds the header even when a later read throws. Absent fields stay
 * null, and the debug flag is only recorded, with nothing read for it.
 */
package unnamed;

import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.reader.ReadBuffer;
import org.mapsforge.map.reader.header.MapFileException;

public final class MapFileHeader {
    private static final int DEBUG_MASK = 0x80;
    private static final int HAS_START_POSITION = 0x40;
    private static final int HAS_START_ZOOM = 0x20;
    private static final int HAS_COMMENT = 0x10;
    private static final int HAS_MAP_NAME = 0x08;
    private static final int HAS_AUTHOR_INFO = 0x04;

    public final boolean hasDebugInfo;
    public final boolean hasStartPosition;
    public final boolean hasStartZoom;
    public final boolean hasComment;
    public final boolean hasMapName;
    public final boolean hasAuthor;

    public LatLonPoint startPosition;
    public Byte startZoom;
    public String mapName;
    public String author;
    public String comment;

    public MapFileHeader(byte flags) {
        // The byte is widened with sign extension, but every mask lies in the low 8 bits, so 0x80
        // still detects the top bit of a negative byte.
        hasDebugInfo = (flags & DEBUG_MASK) != 0;
        hasStartPosition = (flags & HAS_START_POSITION) != 0;
        hasStartZoom = (flags & HAS_START_ZOOM) != 0;
        hasComment = (flags & HAS_COMMENT) != 0;
        hasMapName = (flags & HAS_MAP_NAME) != 0;
        hasAuthor = (flags & HAS_AUTHOR_INFO) != 0;
    }

    public static void parse(ReadBuffer source, TileRequestBuilder target) {
        MapFileHeader header = new MapFileHeader(source.readByte());
        target.tileKey = header;
        header.readFields(source);
    }

    public final void readComment(ReadBuffer reader) {
        if (hasComment) comment = reader.readUTF8EncodedString();
    }

    public final void readStartPosition(ReadBuffer reader) {
        if (hasStartPosition) {
            // Coordinates are stored as microdegrees, so a stored 52500000 becomes 52.5.
            double latitude = LatLongUtils.microdegreesToDegrees(reader.readInt());
            double longitude = LatLongUtils.microdegreesToDegrees(reader.readInt());
            // A coordinate that LatLonPoint rejects surfaces as MapFileException, the same as other
            // format errors.
            try {
                startPosition = new LatLonPoint(latitude, longitude);
            } catch (IllegalArgumentException e) {
                throw new MapFileException(e.getMessage());
            }
        }
    }

    public final void readStartZoom(ReadBuffer reader) {
        if (hasStartZoom) {
            byte zoom = reader.readByte();
            // Zoom levels outside 0 to 22 are rejected as a format error.
            if (zoom < 0 || zoom > 22) {
                throw new MapFileException("invalid map start zoom level: " + zoom);
            }

            startZoom = zoom;
        }
    }

    public final void readFields(ReadBuffer source) {
        // Each read consumes bytes from the buffer in turn, so this order decides which bytes
        // belong to which field.
        readStartPosition(source);
        readStartZoom(source);
        readComment(source);
        if (hasMapName) mapName = source.readUTF8EncodedString();
        if (hasAuthor) author = source.readUTF8EncodedString();
    }
}
