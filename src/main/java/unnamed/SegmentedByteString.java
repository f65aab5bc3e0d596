/*
 * A byte string whose bytes are spread over several arrays instead of one. The superclass gets the
 * empty string's data, so the overrides here read from segments and directory. Lookups find a
 * starting segment with SegmentIndex.find and then walk forward one segment at a time. Text, case
 * and encoding operations first join everything into a plain ByteString2 through joinToByteArray.
 * write hands out slices of the arrays themselves rather than copies.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SegmentedByteString extends ByteString2 {
    /**
     * Stored as given, without copying.
     */
    public final transient byte[][] segments;
    /**
     * Index s holds the cumulative end offset of segment s, and index segments.length + s holds
     * where its bytes start inside segments[s]. For example, 3 bytes from position 10 of one array
     * and 5 bytes from position 0 of another give {3, 8, 10, 0}, size 8.
     */
    public final transient int[] directory;

    public SegmentedByteString(byte[][] segments, int[] directory) {
        super(ByteString2.EMPTY.getData());
        Checks.checkNotNull(segments, "segments");
        Checks.checkNotNull(directory, "directory");
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public ByteString2 lowercase() {
        return joinToByteString().lowercase();
    }

    /**
     * Each covered slice becomes a Segment pointing into the existing array. It starts a
     * one-element ring when the buffer is empty, or is pushed after the tail otherwise. With
     * directory {3, 8, 10, 0}, offset 2 and byteCount 4, the first slice is bytes 12..13 of
     * segment 0 (min(6,3)-2 = 1 byte) and the second is bytes 0..3 of segment 1 (min(6,8)-3 = 3
     * bytes).
     */
    @Override
    public void write(BufferSink buffer, int offset, int byteCount) {
        Checks.checkNotNull(buffer, "buffer");
        int endIndex = offset + byteCount;

        // Append segments covering the range [offset..endIndex) to the buffer.
        int s = SegmentIndex.find(this, offset);
        while (offset < endIndex) {
            int segmentOffset = s == 0 ? 0 : getDirectory()[s - 1];
            int segmentSize = getDirectory()[s] - segmentOffset;
            int segmentPos = getDirectory()[getSegments().length + s];

            // Now seek inside the segment.
            int segmentBytesToRead = Math.min(endIndex, segmentOffset + segmentSize)
                    - offset;
            int segmentPosition = segmentPos + (offset - segmentOffset);
            byte[] segmentData = getSegments()[s];
            Segment before = new Segment(segmentData, segmentPosition,
                    segmentPosition + segmentBytesToRead, true, false);
            if (buffer.head == null) {
                before.prev = before;
                before.next = before;
                buffer.head = before;
            } else {
                Segment headSegment = buffer.head;
                Checks.checkNotNull(headSegment);
                Segment tailSegment = headSegment.prev;
                Checks.checkNotNull(tailSegment);
                tailSegment.push(before);
            }

            offset += segmentBytesToRead;
            s++;
        }

        // The size grows once by the whole count after all slices are linked.
        buffer.setSize(buffer.size() + byteCount);
    }

    public final int[] getDirectory() {
        return directory;
    }

    public final byte[][] getSegments() {
        return segments;
    }

    /**
     * segmentOffset carries the previous cumulative end, so each segment's length is the
     * difference of two consecutive directory entries. Bytes land in result in segment order.
     */
    public byte[] joinToByteArray() {
        byte[] result = new byte[size()];
        int resultPos = 0;
        int segmentOffset = 0;

        for (int s = 0, segmentCount = getSegments().length; s < segmentCount; s++) {
            int segmentPos = getDirectory()[segmentCount + s];
            int nextSegmentOffset = getDirectory()[s];
            byte[] segmentData = getSegments()[s];
            int segmentSize = nextSegmentOffset - segmentOffset;

            ArrayCopy.copy(segmentData, result, resultPos, segmentPos, segmentPos + segmentSize);
            resultPos += segmentSize;
            segmentOffset = nextSegmentOffset;
        }

        return result;
    }

    public final ByteString2 joinToByteString() {
        return new ByteString2(joinToByteArray());
    }

    @Override
    public String utf8() {
        return joinToByteString().utf8();
    }

    /**
     * Feeds each segment's slice to the digest in order, giving the digest of the joined bytes
     * without building the joined array.
     */
    @Override
    public ByteString2 digest(String digestAlgorithm)
            throws NoSuchAlgorithmException {
        Checks.checkNotNull(digestAlgorithm, "algorithm");
        MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
        int segmentOffset = 0;

        for (int s = 0, segmentCount = getSegments().length; s < segmentCount; s++) {
            int segmentPos = getDirectory()[segmentCount + s];
            int nextSegmentOffset = getDirectory()[s];

            messageDigest.update(getSegments()[s], segmentPos, nextSegmentOffset - segmentOffset);
            segmentOffset = nextSegmentOffset;
        }

        byte[] digestBytes = messageDigest.digest();
        Checks.checkNotNullExpressionValue(digestBytes, "digestBytes");
        return new ByteString2(digestBytes);
    }

    /**
     * Equality depends only on size and content, so strings split differently, or a plain
     * ByteString2, compare equal when the bytes match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof ByteString2) {
            ByteString2 that = (ByteString2) o;
            return that.size() == size() && rangeEquals(0, that, 0, size());
        }
        return false;
    }

    /**
     * A cached 0 means "not computed". The loop applies 31 * h + byte over all bytes starting from
     * 1, the same value Arrays.hashCode gives for the joined array. Content that hashes to exactly
     * 0 is recomputed on each call.
     */
    @Override
    public int hashCode() {
        int result = cachedHash();
        if (result != 0) return result;

        result = 1;
        int segmentOffset = 0;
        for (int s = 0, segmentCount = getSegments().length; s < segmentCount; s++) {
            int segmentPos = getDirectory()[segmentCount + s];
            int nextSegmentOffset = getDirectory()[s];
            byte[] segmentData = getSegments()[s];
            int segmentSize = nextSegmentOffset - segmentOffset;
            for (int j = segmentPos, limit = segmentPos + segmentSize; j < limit; j++) {
                result = 31 * result + segmentData[j];
            }
            segmentOffset = nextSegmentOffset;
        }

        storeHash(result);
        return result;
    }

    /**
     * The last cumulative end offset is the total length.
     */
    @Override
    public int byteCount() {
        return getDirectory()[getSegments().length - 1];
    }

    @Override
    public String base64() {
        return joinToByteString().base64();
    }

    @Override
    public byte[] toByteArray() {
        return joinToByteArray();
    }

    /**
     * pos must lie in [0, size). With directory {3, 8, 10, 0}, pos 4 falls in segment 1, whose
     * cumulative start is 3 and array start is 0, so segments[1][1] is returned.
     */
    @Override
    public byte getByte(int pos) {
        Bytes.checkOffsetAndCount(directory[segments.length - 1], pos, 1L);

        int segment = SegmentIndex.find(this, pos);
        int segmentOffset = segment == 0 ? 0 : getDirectory()[segment - 1];
        int segmentPos = getDirectory()[getSegments().length + segment];
        return getSegments()[segment][pos - segmentOffset + segmentPos];
    }

    /**
     * An offset range outside this string gives false instead of throwing. Each slice of this
     * string is compared against other at an advancing otherOffset, and other's own rangeEquals
     * checks its side of the range.
     */
    @Override
    public boolean rangeEquals(int offset, ByteString2 other, int otherOffset, int byteCount) {
        Checks.checkNotNull(other, "other");
        if (offset < 0 || offset > size() - byteCount) return false;

        int endOffset = offset + byteCount;
        int s = SegmentIndex.find(this, offset);
        while (offset < endOffset) {
            int segmentOffset = s == 0 ? 0 : getDirectory()[s - 1];
            int segmentSize = getDirectory()[s] - segmentOffset;
            int segmentPos = getDirectory()[getSegments().length + s];

            // Now seek inside the segment.
            int segmentBytesToRead = Math.min(endOffset, segmentOffset + segmentSize) - offset;
            int segmentOffsetInSegment = segmentPos + (offset - segmentOffset);
            if (!other.rangeEquals(otherOffset, getSegments()[s],
                    segmentOffsetInSegment, segmentBytesToRead)) {
                return false;
            }

            offset += segmentBytesToRead;
            otherOffset += segmentBytesToRead;
            s++;
        }

        return true;
    }

    @Override
    public String toString() {
        return joinToByteString().toString();
    }

    /**
     * Both ranges are checked up front and out-of-range values give false. Slices are compared
     * byte by byte with Bytes.rangeEquals; byteCount 0 with valid offsets is true.
     */
    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        Checks.checkNotNull(other, "other");
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }

        int endOffset = offset + byteCount;
        int s = SegmentIndex.find(this, offset);
        while (offset < endOffset) {
            int segmentOffset = s == 0 ? 0 : getDirectory()[s - 1];
            int segmentSize = getDirectory()[s] - segmentOffset;
            int segmentPos = getDirectory()[getSegments().length + s];

            // Now seek inside the segment.
            int segmentBytesToRead = Math.min(endOffset, segmentOffset + segmentSize) - offset;
            int segmentOffsetInSegment = segmentPos + (offset - segmentOffset);
            if (!Bytes.rangeEquals(
                    getSegments()[s], segmentOffsetInSegment, other, otherOffset,
                    segmentBytesToRead)) {
                return false;
            }

            offset += segmentBytesToRead;
            otherOffset += segmentBytesToRead;
            s++;
        }

        return true;
    }
}
