package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A CompeGPS raster map (.rmap): little-endian header with image and tile size, one entry per
 * zoom level (followed by the file offsets of its tiles), and the calibration text block
 * (Projection, Datum, P0=... points).
 */
public abstract class RmapFile {
    public static final String MAGIC = "CompeGPSRasterImage";

    /** One zoom level: image height (id) and width (level) in pixels, tile columns and rows. */
    public static class Entry {
        public int id, level, width, height;
    }

    public static class RmapHeader implements Closeable {
        public final RandomAccessFile file;
        public String text;
        /** Tile width, also the sampling the tiles are scaled from. */
        public int sampling, tileSize;
        public Entry[] entries;

        public RmapHeader(File f) throws IOException {
            file = new RandomAccessFile(f, "r");
        }

        public ByteBuffer read(long offset, int n) throws IOException {
            byte[] b = new byte[n];
            file.seek(offset);
            file.readFully(b);
            return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** Reads the header; text stays null when the file is no raster rmap. */
        public void parse() throws IOException {
            int m = MAGIC.length();
            if (file.length() < m + 52 || !MAGIC.equals(new String(read(0, m).array(), StandardCharsets.ISO_8859_1))) return;
            ByteBuffer h = read(m, 52);
            h.position(28);
            tileSize = h.getInt();
            h.getInt();
            sampling = tileSize;
            long textOffset = h.getLong();
            h.getInt();
            int levels = h.getInt();
            ByteBuffer offs = read(m + 52, levels * 8);
            entries = new Entry[levels];
            for (int i = 0; i < levels; i++) {
                ByteBuffer z = read(offs.getLong(), 16);
                Entry e = new Entry();
                e.level = Math.abs(z.getInt());
                e.id = Math.abs(z.getInt());
                e.width = z.getInt();
                e.height = z.getInt();
                entries[i] = e;
            }
            ByteBuffer t = read(textOffset, 8);
            t.getInt();
            int size = t.getInt();
            text = new String(read(textOffset + 8, size).array(), StandardCharsets.ISO_8859_1);
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
