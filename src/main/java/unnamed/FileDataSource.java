/*
 * Loads an entire file into memory and reads typed values from it at a moving position, big-endian
 * until setOrder changes it; multi-byte reads go through take, which wraps the next bytes in a
 * ByteBuffer with the current order and moves past them.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A ByteReader over the whole content of a file. */
public class FileDataSource extends ByteReader {

    public FileDataSource(File file) {
        super(read(file), ByteOrder.BIG_ENDIAN);
    }

    /**
     * An IOException is rethrown unchecked as WrappedRuntimeException, so the constructor declares
     * no checked exception.
     */
    public static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new WrappedRuntimeException("Can not read " + file, e);
        }
    }

    public ByteBuffer take(int n) {
        // The buffer shares the backing array; asking for more bytes than remain throws
        // IndexOutOfBoundsException before position moves.
        ByteBuffer buffer = ByteBuffer.wrap(data, position, n).order(order);
        position += n;
        return buffer;
    }

    @Override
    public byte readByte() {
        return data[position++];
    }

    @Override
    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    @Override
    public short readShort() {
        return take(2).getShort();
    }

    /** Returned as short like the other reads; callers mask with 0xffff. */
    @Override
    public short readUnsignedShort() {
        return take(2).getShort();
    }

    @Override
    public int readInt() {
        return take(4).getInt();
    }

    @Override
    public long readUnsignedInt() {
        // Example: bytes FF FF FF FF read as int -1 and come out as 4294967295 after the mask.
        return take(4).getInt() & 0xffffffffL;
    }

    @Override
    public long readLong() {
        return take(8).getLong();
    }

    @Override
    public float readFloat() {
        return take(4).getFloat();
    }

    @Override
    public double readDouble() {
        return take(8).getDouble();
    }

    @Override
    public String readString(int len) {
        // ISO-8859-1 maps each byte to one char, so len bytes give exactly len characters.
        String s = new String(data, position, len, StandardCharsets.ISO_8859_1);
        position += len;
        return s;
    }

    @Override
    public void seek(long offset) {
        position = (int) offset;
    }

    @Override
    public void setOrder(ByteOrder taskOrder) {
        order = taskOrder;
    }
}
