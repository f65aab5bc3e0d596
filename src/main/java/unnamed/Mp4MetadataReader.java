package unnamed;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Mp4MetadataReader {

    public interface DataReader {
        /** Returns '0' to '65535' unsigned short. */
        int readUnsignedShort();

        /** Returns '0' to '2^32-1' unsigned int. */
        long readUnsignedInt();

        /** Returns signed int. */
        int readInt();

        /** Skips the provided number of bytes. */
        void skip(int bytes);

        /** Returns the current position in the data. */
        long getPosition();
    }


    /**
     * Finds the location of the metadata sample.
     *
     * @param reader source of the data
     * @return offset and size of the metadata sample
     * @throws IOException if no metadata sample is found
     */
    public static SampleLocation readSampleLocation(DataReader reader) throws IOException{
        // Header: skip 4 bytes, read a 16-bit entry count, then skip 6 more bytes.
        reader.skip(4);
        int entryCountMetadata = reader.readUnsignedShort();
        int maximumEntries = 100;
        // The cap bounds the loop on corrupt input before any entry is read.
        if (entryCountMetadata > maximumEntries) {
            throw new IOException("Cannot read metadata.");
        }
        reader.skip(6);

        long dataOffset = -1;
        // Each entry is 16 bytes: type, 4 skipped, offset, 4 skipped. The first match wins.
        for (int i = 0; i < entryCountMetadata; i++) {
            int dataType = reader.readInt();
            reader.skip(4);
            long offset = reader.readUnsignedInt();
            reader.skip(4);
            // 'mdat' signals the offset of the data within the file
            if (1835365473 == dataType) {
                dataOffset = offset;
                break;
            }
        }
        if (dataOffset != -1) {
            final long currOffset = reader.getPosition();
            // Offsets are absolute buffer indexes, so the buffer's index 0 must be the start of
            // the file.
            int bytesToSkip = (int) (dataOffset - currOffset);
            reader.skip(bytesToSkip);

            reader.skip(12);
            long entryCount = reader.readUnsignedInt();

            // Entries of 12 bytes: type, offset relative to the data block, size.
            for (int i = 0; i < entryCount; i++) {

                int type = reader.readInt();
                long offset = reader.readUnsignedInt();
                long size = reader.readUnsignedInt();
                if (1164798569 == type || 1701669481 == type) {
                    // Either of two type codes is accepted, and the relative offset is made
                    // absolute.
                    return new SampleLocation(offset + dataOffset, size);
                }
            }

        }
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Return parsed FlatBuffer table for provided bytes
     *
     * @param bb buffer holding the file data
     * @return parsed FlatBuffer table
     */
    public static FlatBufferTable parseMetadata (ByteBuffer bb) throws IOException {
        // The duplicate shares the bytes but has its own position and byte order, so bb's position
        // is unchanged.
        ByteBuffer data = bb.duplicate();
        DataReader reader = new ByteBufferDataReader(data);
        SampleLocation sampleLocation = readSampleLocation(reader);
        ((Buffer) data).position((int) sampleLocation.getOffset());
        FlatBufferTable table = FlatBufferTable.fromBuffer(data);
        return table;
    }

    public static long toUnsignedInt(int x) {
        // Example: -1 becomes 4294967295.
        return x & 0xffffffffL;
    }

    public static int toUnsignedShort(short x) {
        // Example: -1 becomes 65535.
        return x & 0xffff;
    }

    public static class SampleLocation {

        public final long offset;
        public final long size;

        public SampleLocation(long offset, long size) {
            this.offset = offset;
            this.size = size;
        }

        /** Returns the offset for the sample location. */
        public long getOffset() {
            return offset;
        }
    }

    public static class ByteBufferDataReader implements DataReader {

        public final ByteBuffer buffer;

        public ByteBufferDataReader(ByteBuffer buffer) {
            this.buffer = buffer;
            // The header fields are read big-endian.
            buffer.order(ByteOrder.BIG_ENDIAN);
        }

        @Override
        public int readUnsignedShort() {
            short val = buffer.getShort();
            return toUnsignedShort(val);
        }

        @Override
        public long readUnsignedInt() {
            int val = buffer.getInt();
            return toUnsignedInt(val);
        }

        @Override
        public int readInt() {
            return buffer.getInt();
        }

        @Override
        public void skip(int bytes) {
            ((Buffer) buffer).position(buffer.position() + bytes);
        }

        @Override
        public long getPosition() {
            return buffer.position();
        }
    }
}
