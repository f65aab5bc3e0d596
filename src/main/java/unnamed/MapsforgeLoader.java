package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the header of a Mapsforge vector map (.map): its bounding box and the zoom levels its
 * sub-files cover. The map is rendered in spherical Mercator at any of those levels.
 */
public abstract class MapsforgeLoader {

    static final String MAGIC = "mapsforge binary OSM";

    public static MapSource load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            final byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, "US-ASCII"))) throw new IOException("not a mapsforge map");
            in.readInt(); // header size
            in.readInt(); // file version
            in.readLong(); // file size
            in.readLong(); // date
            final double minLat = in.readInt() / 1e6, minLon = in.readInt() / 1e6;
            final double maxLat = in.readInt() / 1e6, maxLon = in.readInt() / 1e6;
            in.readUnsignedShort(); // tile size
            readString(in); // projection
            final int flags = in.readUnsignedByte();
            if ((flags & 0x40) != 0) in.readLong(); // start position
            if ((flags & 0x20) != 0) in.readUnsignedByte(); // start zoom
            if ((flags & 0x10) != 0) readString(in); // languages
            if ((flags & 0x08) != 0) readString(in); // comment
            if ((flags & 0x04) != 0) readString(in); // created by
            skipTags(in); // POI tags
            skipTags(in); // way tags
            final int intervals = in.readUnsignedByte();
            int minZoom = 21, maxZoom = 0;
            for (int i = 0; i < intervals; i++) {
                in.readUnsignedByte(); // base zoom
                minZoom = Math.min(minZoom, in.readUnsignedByte());
                maxZoom = Math.max(maxZoom, in.readUnsignedByte());
                in.readLong();
                in.readLong();
            }
            if (intervals == 0) throw new IOException("no zoom intervals");
            maxZoom = Math.min(maxZoom, 21);
            String name = file.getName();
            name = name.substring(0, name.length() - ".map".length());
            final MapSource map = MapSourceFactory.configure(new MapSource(), name, -1, file.getAbsolutePath(), "",
                    minZoom, maxZoom, "MERCATORESFERICA", 512, false);
            map.setMapType(MapSource.MapType.MAPSFORGE);
            for (TileInfo level : map.tiles) level.setBounds(minLat, maxLat, minLon, maxLon);
            return map;
        }
    }

    private static void skipTags(DataInputStream in) throws IOException {
        final int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) readString(in);
    }

    /** A string with its length first as an unsigned variable-length number. */
    static String readString(DataInputStream in) throws IOException {
        int length = 0, shift = 0, b;
        do {
            b = in.readUnsignedByte();
            length |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
