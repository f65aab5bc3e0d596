// Garmin .img reader (org.free.garminimg): small working replacement; one sub-file (TRE, RGN, LBL, TYP ...) read by position.
package org.free.garminimg;

import java.io.IOException;

/**
 * A sub-file of an .img (found in its directory by name and type) or a whole plain file. Positions
 * given to {@link #seek} are counted from the start of the sub-file. Every sub-file starts with the
 * common header: its length (2 bytes), "GARMIN xxx", a locked flag and a date.
 */
public class ImgSubFile {

    /** A read position; each reader keeps its own. */
    public static class FileContext {
        public long position;
    }

    public final String mapName;
    public final String fileType;
    public final int size;
    public final int length;
    /** Where the sub-file's header starts inside it. */
    public final int initialOffset;
    public final ImgFileBag bag;
    public final int[] blocks;
    public int headerLength;
    public boolean locked;

    /**
     * @param size          size in bytes
     * @param length        size as allocated
     * @param initialOffset where the header starts inside the sub-file (0)
     */
    public ImgSubFile(String mapName, String fileType, int size, int length, int initialOffset, ImgFileBag bag) {
        this.mapName = mapName;
        this.fileType = fileType;
        this.initialOffset = initialOffset;
        this.bag = bag;
        ImgFileBag.Entry entry = bag.getEntry(mapName, fileType);
        if (entry != null) {
            this.size = entry.size;
            this.length = entry.blocks.size() * bag.blockSize;
            this.blocks = new int[entry.blocks.size()];
            for (int i = 0; i < blocks.length; i++)
                blocks[i] = entry.blocks.get(i);
        } else {
            this.size = size;
            this.length = length;
            this.blocks = null;
        }
    }

    /** Reads the header. */
    public void init() throws IOException {
        superInit(new FileContext());
    }

    /** Reads whatever the sub-file holds beyond its header. */
    public void fullInit() throws IOException {
    }

    /** Reads the common header: its length and the locked flag. */
    public void superInit(FileContext context) throws IOException {
        seek(initialOffset, context);
        headerLength = readInt16(context);
        seek(initialOffset + 0x0D, context);
        locked = readByte(context) != 0;
    }

    public long absolute(long position) throws IOException {
        if (blocks == null)
            return position;
        int index = (int) (position / bag.blockSize);
        if (index >= blocks.length)
            throw new IOException("Read past the end of " + mapName + "." + fileType);
        return (long) blocks[index] * bag.blockSize + position % bag.blockSize;
    }

    public void seek(long position, FileContext context) {
        context.position = position;
    }

    public int readByte(FileContext context) throws IOException {
        return bag.read(absolute(context.position++));
    }

    /** Unsigned 16 bits, low byte first. */
    public int readInt16(FileContext context) throws IOException {
        return readByte(context) | (readByte(context) << 8);
    }

    /** Signed 16 bits. */
    public int readSInt16(FileContext context) throws IOException {
        return (short) readInt16(context);
    }

    public int readUInt24(FileContext context) throws IOException {
        return readInt16(context) | (readByte(context) << 16);
    }

    /** Signed 24 bits. */
    public int readInt24(FileContext context) throws IOException {
        int v = readUInt24(context);
        return (v & 0x800000) != 0 ? v | 0xff000000 : v;
    }

    public long readUInt32(FileContext context) throws IOException {
        return (readInt16(context) | ((long) readInt16(context) << 16)) & 0xffffffffL;
    }

    public byte[] readBytes(int count, FileContext context) throws IOException {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++)
            b[i] = (byte) readByte(context);
        return b;
    }
}
