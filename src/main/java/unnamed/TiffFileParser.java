/*
 * Parses a classic TIFF header and walks its chain of image file directories. The two-byte mark
 * sets the reader's byte order, and the next value must be 42. Each directory's entries become
 * TiffField objects in a set ordered by tag id, which is wrapped in an ImageFileDirectory and
 * added to the registry that is returned.
 */
package unnamed;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Reads the image file directories of a TIFF file (classic TIFF, either byte order). */
public abstract class TiffFileParser {

    public static ItemRegistry parse(ByteReader reader) {
        reader.seek(0);
        String order = reader.readString(2);
        if (order.equals("II")) reader.setOrder(ByteOrder.LITTLE_ENDIAN);
        else if (order.equals("MM")) reader.setOrder(ByteOrder.BIG_ENDIAN);
        else throw new WrappedRuntimeException("Not a TIFF file");
        if ((reader.readUnsignedShort() & 0xffff) != 42) throw new WrappedRuntimeException("Not a classic TIFF file");
        ItemRegistry image = new ItemRegistry();
        long offset = reader.readUnsignedInt();
        // A directory that points back at itself or an earlier one ends the chain.
        List<Long> seen = new ArrayList<>();
        // The chain ends at a zero offset, at an offset already visited, or at one past the end of
        // the data.
        while (offset != 0 && !seen.contains(offset) && offset < reader.data.length) {
            seen.add(offset);
            reader.seek(offset);
            int count = reader.readUnsignedShort() & 0xffff;
            TreeSet<TiffField> entries = new TreeSet<>();
            for (int i = 0; i < count; i++) {
                // A directory is a 2-byte entry count followed by 12-byte entries, so entry 3
                // starts at offset + 38; each entry is sought afresh because reading a value
                // stored elsewhere moves the reader.
                long entryStart = offset + 2 + i * 12L;
                reader.seek(entryStart);
                int tagId = reader.readUnsignedShort() & 0xffff;
                int type = reader.readUnsignedShort() & 0xffff;
                long n = reader.readUnsignedInt();
                GeoKey tag = GeoKey.byId(tagId);
                int size = typeSize(type);
                // Unknown tags and types are skipped.
                if (tag == null || size == 0) continue;
                // Values of up to 4 bytes sit in the entry itself; larger ones, e.g. three shorts
                // taking 6 bytes, are read at the offset stored in the entry.
                if (n * size > 4) reader.seek(reader.readUnsignedInt());
                // Entries compare by tag id, so a repeated tag keeps only its first entry.
                entries.add(new TiffField(tag, type, n, readValues(reader, type, n)));
            }
            // The next-directory offset follows the last entry.
            reader.seek(offset + 2 + count * 12L);
            image.add(new ImageFileDirectory(entries, reader, false));
            offset = reader.readUnsignedInt();
        }
        return image;
    }

    public static int typeSize(int type) {
        switch (type) {
            case 1: case 2: case 6: case 7: return 1;
            case 3: case 8: return 2;
            case 4: case 9: case 11: return 4;
            case 5: case 10: case 12: return 8;
            default: return 0;
        }
    }

    public static Object readValues(ByteReader reader, int type, long count) {
        if (type == 2) {
            String s = reader.readString((int) count);
            int nul = s.indexOf(0);
            return nul >= 0 ? s.substring(0, nul) : s;
        }
        List<Object> values = new ArrayList<>();
        for (long i = 0; i < count; i++) values.add(readValue(reader, type));
        // One value is returned bare and more are returned as a list; a count of 0 gives an empty
        // list.
        return count == 1 ? values.get(0) : values;
    }

    public static Object readValue(ByteReader reader, int type) {
        switch (type) {
            case 1: case 7: return reader.readUnsignedByte();
            case 6: return (int) reader.readByte();
            case 3: return reader.readUnsignedShort() & 0xffff;
            case 8: return (int) reader.readShort();
            case 4: return reader.readUnsignedInt();
            case 9: return reader.readInt();
            // Rationals read the numerator and then the denominator, and divide them as doubles.
            case 5: return (double) reader.readUnsignedInt() / reader.readUnsignedInt();
            case 10: return (double) reader.readInt() / reader.readInt();
            case 11: return reader.readFloat();
            default: return reader.readDouble();
        }
    }
}
