/*
 * Caches bytes read from an InputStream in 8192-byte chunks so any cached position can be read
 * back by index. fillFrom reads until the cache reaches a requested length and appends new chunks.
 * byteAt then finds the chunk by position / 8192 and the byte by position % 8192. offset shifts
 * chunk numbers in getChunk and starts at 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ChunkedByteCache {
    public ArrayList chunks;
    public long offset;
    public long length;

    public ChunkedByteCache() {
        this.chunks = new ArrayList();
        this.offset = 0L;
        this.length = 0L;
    }

    public final byte[] getChunk(long chunkNumber) throws IOException {
        // A chunk index above Integer.MAX_VALUE cannot address the list, so it is reported as an
        // IOException.
        long chunkIdx = chunkNumber - this.offset;
        if (chunkIdx > 2147483647L)
            throw new IOException("Cache addressing limit exceeded!");
        return (byte[]) this.chunks.get((int) chunkIdx);
    }

    public long fillFrom(InputStream is, long offset) throws IOException {
        // If the cache already reaches past offset, nothing is read and offset is returned
        // unchanged.
        if (offset < this.length)
            return offset;
        byte[] buf;
        // A partly filled last chunk is reused. For example, length 10000 gives ofs 1808 in chunk
        // 1, so the next read continues at that byte.
        int ofs = (int) (this.length % 8192L);
        long togo = offset - this.length;
        if (ofs != 0)
            buf = getChunk(this.length / 8192L);
        else
            buf = null;
        while (togo > 0) {
            int read;
            if (buf == null) {
                try {
                    buf = new byte[8192];
                    ofs = 0;
                } catch (OutOfMemoryError ome) {
                    throw new IOException("No memory left for cache!");
                }
            }
            read = is.read(buf, ofs, (int) Math.min(togo, 8192 - ofs));
            if (read == -1)
                break;
            // ofs 0 means a fresh buffer, so it is added to chunks once, before its bytes are
            // counted.
            if (ofs == 0)
                this.chunks.add(buf);
            togo -= read;
            this.length += read;
            ofs += read;
            if (ofs >= 8192)
                buf = null;
        }
        // At end of stream the length actually reached, below offset, is returned; otherwise the
        // requested offset.
        return togo > 0 ? this.length : offset;
    }

    public int byteAt(long position) throws IOException {
        if (position >= this.length)
            return -1;
        byte[] chunk = getChunk(position / 8192L);
        if (chunk == null)
            return -1;
        // Masking with 255 yields 0..255, which keeps -1 free to mean "not cached".
        return chunk[(int) (position % 8192L)] & 255;
    }
}
