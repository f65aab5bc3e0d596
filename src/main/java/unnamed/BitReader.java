package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitReader reads sequences of bits from an InputStream at an arbitrary
 * position.
 *
 */
public class BitReader {
    /**
     * Byte offset of the next read. bitCount is the number of bits already consumed in the byte at
     * this offset, from 0 to 7.
     */
    public long position;
    public long flushedPos = 0;
    public int bitCount;

    public ChunkedByteCache buffer = new ChunkedByteCache();
    public InputStream input;

    /**
     * Constructor for BitReader.
     *
     * @param stream
     *            the input stream to read from
     */
    public BitReader(InputStream stream) {
        if (stream == null)
            throw new IllegalArgumentException("stream == null!");

        input = stream;
    }

    /**
     * Reads a single byte at the current position.
     *
     * @return the next byte or -1 if there are no more bytes available
     */
    public int readByte() throws IOException {
        // align to byte boundary and fill buffer
        int val;
        // Any partial-byte bit offset is discarded, so byte reads always start on a byte boundary.
        bitCount = 0;
        if (buffer.fillFrom(input, position + 1) < (position + 1))
            return -1;

        val = buffer.byteAt(position);
        position++;
        return val;
    }

    /**
     * Reads a sequence of bits at the current position.
     *
     * @param bits
     *            to read
     * @return the bits that have been read
     */
    public long readBits(int bits) throws IOException {
        if (bits < 0 || bits > 64)
            throw new IllegalArgumentException();

        if (bits == 0)
            return 0;

        // Counts bits, not bytes: the requested bits plus those already consumed in the current
        // byte.
        int bytesRemaining = bits + bitCount;
        int nextBitCount = (bits + bitCount) & 7;

        long result = 0;
        while (bytesRemaining > 0) {
            int nextByte = readByte();
            if (nextByte == -1)
                throw new EOFException();
            result = (result << 8) | nextByte;

            bytesRemaining -= 8;
        }

        // If the last byte was only partly used, step back so the next read continues inside it.
        // The order matters because seek resets bitCount.
        if (nextBitCount != 0)
            seek(position - 1);

        bitCount = nextBitCount;
        // Drops the unused low bits of the last byte and masks to the requested width. Example:
        // bitCount 3, bits 10 reads 2 bytes, shifts right 3, keeps 10 bits, and leaves bitCount 5.
        return (result >>> (-bytesRemaining)) & (0xffffffffffffffffL >>> (64 - bits));
    }

    /**
     * Seeks to a new position in this BitReader. The new position must not be
     * smaller than the flushed position.
     *
     * @param pos
     *            the new position in the stream.
     */
    public void seek(long pos) {
        // Positions before flushedPos are rejected with an exception.
        if (pos < flushedPos)
            throw new IndexOutOfBoundsException("pos < flushedPos!");

        position = pos;
        bitCount = 0;
    }
}
