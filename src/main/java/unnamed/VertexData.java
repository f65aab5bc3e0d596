package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Growing storage of short values (vertex or index data) kept in chunks of SIZE, so a bucket can
 * be filled without knowing its size; compile copies everything into one ShortBuffer.
 */
public class VertexData {
    /** A multiple of 4, 6 and 12, so quads and 6-short vertices never straddle two chunks. */
    public static final int SIZE = 360;

    /** One chunk: data[0..used) is filled. */
    public static class ShortBuffer {
        public final short[] data = new short[SIZE];
        public int used;
    }

    public final List<ShortBuffer> chunks = new ArrayList<>();
    public ShortBuffer cur;

    public boolean isEmpty() {
        return cur == null;
    }

    /** The number of values held. */
    public int size() {
        int size = 0;
        for (ShortBuffer c : chunks) size += c.used;
        return size;
    }

    /** A chunk to write from index 0; commit(n) then keeps its first n values. */
    public ShortBuffer obtain() {
        if (cur == null || cur.used > 0) next();
        return cur;
    }

    public void commit(int used) {
        cur.used = used;
    }

    /** Moves the write position by offset values inside the current chunk. */
    public void seek(int offset) {
        cur.used += offset;
        if (cur.used > SIZE || cur.used < 0) {
            throw new IllegalStateException("seeked too far: " + offset + "/" + cur.used);
        }
    }

    public void next() {
        cur = new ShortBuffer();
        chunks.add(cur);
    }

    public void add(short a) {
        if (cur == null || cur.used == SIZE) next();
        cur.data[cur.used++] = a;
    }

    public void add(short a, short b) {
        if (cur == null || cur.used + 2 > SIZE) next();
        short[] d = cur.data;
        int i = cur.used;
        d[i] = a;
        d[i + 1] = b;
        cur.used += 2;
    }

    public void add(short a, short b, short c, short d) {
        if (cur == null || cur.used + 4 > SIZE) next();
        short[] v = cur.data;
        int i = cur.used;
        v[i] = a;
        v[i + 1] = b;
        v[i + 2] = c;
        v[i + 3] = d;
        cur.used += 4;
    }

    public void add(short a, short b, short c, short d, short e, short f) {
        if (cur == null || cur.used + 6 > SIZE) next();
        short[] v = cur.data;
        int i = cur.used;
        v[i] = a;
        v[i + 1] = b;
        v[i + 2] = c;
        v[i + 3] = d;
        v[i + 4] = e;
        v[i + 5] = f;
        cur.used += 6;
    }

    /** Appends all values to buf, then empties this storage; returns how many were written. */
    public int compile(java.nio.ShortBuffer buf) {
        int size = 0;
        for (ShortBuffer c : chunks) {
            buf.put(c.data, 0, c.used);
            size += c.used;
        }
        dispose();
        return size;
    }

    public void dispose() {
        chunks.clear();
        cur = null;
    }
}
