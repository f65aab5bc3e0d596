/*
 * Reads a tiled, palette-based raster file stored little-endian and decodes single tiles into
 * Android bitmaps. open() must run before decoding, because readHeader fills tileSize and the
 * tiles array that decodeBitmap depends on. Each Tile entry holds the file offset of its record, a
 * grid width and height, and a 1024-byte palette. decodeBitmap moves the shared file pointer and
 * uses the shared Inflater, so it locks the outer reader. unload clears only the flag and the
 * entry array.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Inflater;

public class RasterReader extends RandomAccessFile
{
    public boolean opened;
    public final Inflater inflater;
    public int zoomLevels;
    public int tileCount;
    public int tileSize;
    public Tile[] tiles;
    
    public RasterReader(final File file) throws FileNotFoundException {
        super(file, "r");
        this.inflater = new Inflater();
    }
    
    public void open() throws IOException {
        this.readHeader();
        this.opened = true;
    }
    
    /**
     * Assembles four bytes, least significant first. Example: bytes 01 02 00 00 give 0x0201 = 513.
     */
    public final int readInt32() throws IOException {
        final int n = this.read();
        final int n2 = this.read();
        final int n3 = this.read();
        return (this.read() << 24) + (n3 << 16) + (n2 << 8) + n;
    }
    
    /**
     * Masking reinterprets the signed value as unsigned, so -1 becomes 4294967295.
     */
    public final long readUInt32() throws IOException {
        return (long)this.readInt32() & 0xFFFFFFFFL;
    }
    
    /**
     * Two bytes, low byte first. Example: 10 00 gives 16.
     */
    public final int readUInt16() throws IOException {
        return this.read() + (this.read() << 8);
    }
    
    public final void readHeader() throws IOException {
        this.seek(0L);
        if (this.readUInt16() != 30584) {
            throw new IOException("No ozf2 file");
        }
        // Fields that are read and discarded only advance the file pointer. Their sizes and order
        // must match the layout exactly, or every later value is read from the wrong position.
        this.readInt32();
        this.tileSize = this.readUInt16();
        this.readUInt16();
        this.readInt32();
        this.readInt32();
        this.tileCount = this.readInt32();
        this.zoomLevels = this.readInt32();
        this.readUInt16();
        this.readUInt16();
        this.readInt32();
        this.readInt32();
        this.readInt32();
        this.readInt32();
        this.readInt32();
        this.readInt32();
        this.readInt32();
        // The entry count is a 16-bit value. Each entry's resolution is stored as the raw bits of
        // a 32-bit float.
        this.tiles = new Tile[this.readUInt16()];
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = new Tile();
            this.tiles[i].resolution = Float.intBitsToFloat(this.readInt32());
        }
        // The last four bytes of the file hold the position of the offset table. The reader seeks
        // to them, reads that position and jumps there.
        this.seek(this.length() - 4L);
        this.seek(this.readUInt32());
        for (int j = 0; j < this.tiles.length; ++j) {
            Tile.setOffset(this.tiles[j], this.readUInt32());
        }
        // Each record holds pixelX and pixelY as 32-bit values, then width and height as 16-bit
        // values, then 1024 palette bytes. These are 256 entries of 4 bytes, indexed by the pixel
        // values below.
        for (int k = 0; k < this.tiles.length; ++k) {
            this.seek(Tile.getOffset(this.tiles[k]));
            this.tiles[k].pixelX = this.readInt32();
            this.tiles[k].pixelY = this.readInt32();
            this.tiles[k].width = this.readUInt16();
            this.tiles[k].height = this.readUInt16();
            Tile.setData(this.tiles[k], new byte[1024]);
            this.read(Tile.getData(this.tiles[k]));
        }
    }
    
    /**
     * Static accessors that the inner Tile class calls on its enclosing reader.
     */
    public static Inflater getInflater(final RasterReader rasterReader) {
        return rasterReader.inflater;
    }
    
    public static long readIndexOffset(final RasterReader rasterReader) throws IOException {
        return rasterReader.readUInt32();
    }
    
    /**
     * The underlying file stays open, so open() can be called again to reread the header.
     */
    public void unload() {
        this.opened = false;
        this.tiles = null;
    }

    public class Tile
    {
        public long offset;
        public int pixelX;
        public int pixelY;
        public int width;
        public int height;
        public float resolution;
        public byte[] data;

        public static byte[] getData(final Tile tile) {
            return tile.data;
        }

        public static void setData(final Tile tile, final byte[] data) {
            tile.data = data;
        }

        public static long getOffset(final Tile tile) {
            return tile.offset;
        }

        public static void setOffset(final Tile tile, final long offset) {
            tile.offset = offset;
        }

        /**
         * Locks both the Tile and the outer reader, because the file position and the inflater are
         * shared by all entries. It throws only when the record offset is 0. An out-of-range
         * column or row, a read failure, bad offsets, a bad tileSize or a decompression failure
         * all return null.
         */
        public synchronized Bitmap decodeBitmap(int column, int row) throws IOException {
            synchronized (RasterReader.this) {
            if (this.offset == 0L) {
                throw new IOException("offset == 0");
            } else if (column >= 0 && row >= 0 && column < this.width && row < this.height) {
                byte[] compressed;
                try {
                    RasterReader.this.seek(this.offset);
                    // skip the level header and palette to reach this tile's entry in the offset table
                    RasterReader.this.skipBytes(1036 + ((row * this.width) + column) * 4);
                    // Table entry i gives the start of the compressed tile and entry i+1 gives its
                    // end, so two consecutive reads give its byte range. Example: column 2, row 1
                    // with width 4 is index 6, so 1036 + 24 bytes are skipped.
                    long start = readIndexOffset(RasterReader.this);
                    long end = readIndexOffset(RasterReader.this);
                    long fileLength = RasterReader.this.length();
                    // Rejects ranges that are reversed, that reach past the end of the file, or
                    // that are too large for a Java array.
                    if (end < start || end > fileLength || end - start > Integer.MAX_VALUE) {
                        throw new IOException("invalid tile offsets");
                    }
                    compressed = new byte[(int)(end - start)];
                    RasterReader.this.seek(start);
                    RasterReader.this.read(compressed);
                } catch (IOException e) {
                    return null;
                }

                RasterReader.getInflater(RasterReader.this).setInput(compressed);

                // tileSize squared must fit in an int. A tileSize of 256 needs a 65536-byte index
                // buffer.
                if (tileSize <= 0 || (long) tileSize * tileSize > Integer.MAX_VALUE) {
                    return null;
                }

                try {
                    byte[] indices = new byte[tileSize * tileSize];
                    // count can be smaller than tileSize squared when the stream is short. Pixels
                    // that are never written stay 0, which is fully transparent.
                    int count = RasterReader.getInflater(RasterReader.this).inflate(indices);
                    int[] pixels = new int[count];
                    int x = 0;

                    // palette entries are stored as blue, green, red; rows are stored bottom-up
                    for (int n = 0; n < count; ++n) {
                        int entry = (indices[n] & 255) * 4;
                        int red = data[entry + 2];
                        int green = data[entry + 1];
                        int blue = data[entry];
                        // The row n / tileSize is flipped. With tileSize 256, index 0 lands at 255
                        // * 256, the start of the last row. Alpha is always set to 255.
                        pixels[(tileSize - 1 - n / tileSize) * tileSize + x] = 255 << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
                        if (++x == tileSize) {
                            x = 0;
                        }
                    }

                    return Bitmap.createBitmap(pixels, tileSize, tileSize, Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    return null;
                } finally {
                    // Resetting in finally prepares the inflater for the next tile whether
                    // decoding succeeded or failed.
                    RasterReader.getInflater(RasterReader.this).reset();
                }
            } else {
                return null;
            }
            }
        }
    }
}
