/*
 * Serves InputStream reads from a file opened read-only with RandomAccessFile, through 4096-byte
 * pages kept in an access-ordered LinkedHashMap. seek alone loads pages: it finds or reads the
 * page holding an offset and sets currentPage, pageIndex and position, which read and skip then
 * advance together. A single read never crosses a page end. The page the map evicts becomes
 * spareBuffer and is refilled by the next readPage.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input stream over a file that reads it in fixed-size pages and keeps the
 * most recently used pages in an LRU cache.
 */
public class CachedFileInputStream extends InputStream implements Seekable {

    public final RandomAccessFile file;

    public boolean closed;

    public final long length;

    /**
     * pageSize, pageMask and currentPage are derived from the value held when the fields
     * initialise.
     */
    public int pageBits = 12;

    public int pageSize = 1 << pageBits;

    /** Masks a file offset down to the start of its page. */
    public long pageMask = -1L << pageBits;

    public int cacheCapacity = 1000;

    /** Buffer of the last evicted page, reused for the next page read. */
    public byte[] spareBuffer = null;

    /**
     * The true third argument orders entries by access, so each get in seek makes that page the
     * newest and the eldest entry the least recently used.
     */
    public final Map<Long, byte[]> pageCache = new LinkedHashMap<Long,
            byte[]>(cacheCapacity, 0.75f, true) {

        @Override
        public boolean removeEldestEntry(
                Map.Entry<Long, byte[]> eldest) {
            // Eviction happens only once a put pushes size past cacheCapacity, so at most 1000
            // pages remain.
            boolean remove = size() > cacheCapacity;
            if (remove) {
                spareBuffer = eldest.getValue();
            }
            return remove;
        }
    };

    public long currentPageOffset = -1;

    public byte[] currentPage = new byte[pageSize];

    public int pageIndex = 0;

    public long position = 0;

    public CachedFileInputStream(File file) throws IOException {
        super();
        this.file = new RandomAccessFile(file, "r");
        this.length = file.length();
        seek(0);
    }

    @Override
    public int available() {
        return (int) Math.min(length - position, Integer.MAX_VALUE);
    }

    /**
     * Moves to the given file offset, loading its page from the cache or the file.
     */
    @Override
    public void seek(long offset) throws IOException {
        // Example: offset 5000 masks to page 4096, leaving pageIndex at 904.
        long targetPage = offset & pageMask;
        if (targetPage != currentPageOffset) {
            byte[] page = pageCache.get(targetPage);
            if (page == null) {
                file.seek(targetPage);
                page = readPage();
                pageCache.put(targetPage, page);
            }
            currentPageOffset = targetPage;
            currentPage = page;
        }
        pageIndex = (int) (offset - currentPageOffset);
        position = offset;
    }

    @Override
    public void close() throws IOException {
        file.close();
        pageCache.clear();
        closed = true;
    }

    /**
     * Reads one page from the current file position, stopping early at end of file.
     */
    public final byte[] readPage() throws IOException {
        byte[] buffer;
        if (spareBuffer != null) {
            buffer = spareBuffer;
            spareBuffer = null;
        } else {
            buffer = new byte[pageSize];
        }
        int offset = 0;
        while (offset < pageSize) {
            // RandomAccessFile.read may return fewer bytes than asked, hence the loop.
            int read = file.read(buffer, offset, pageSize - offset);
            if (read < 0) {
                break;
            }
            offset += read;
        }
        return buffer;
    }

    @Override
    public int read() throws IOException {
        if (position >= length) {
            return -1;
        }
        // pageIndex reaches pageSize after the page's last byte is consumed or a skip lands on the
        // page end; seek(position) then loads the next page.
        if (pageIndex == pageSize) {
            seek(position);
        }
        position++;
        return currentPage[pageIndex++] & 0xff;
    }

    @Override
    public long skip(long n) throws IOException {
        if (length - position < n)
            n = length - position;
        // Example: pageIndex 4000 and n 96 stay in the page with pageIndex 4096, and the next read
        // seeks.
        if (n < pageSize && pageIndex + n <= pageSize) {
            pageIndex += n;
            position += n;
        } else {
            seek(position + n);
        }
        return n;
    }

    @Override
    public int read(byte[] data, int offset, int len) throws IOException {
        if (position >= length) {
            return -1;
        }
        if (pageIndex == pageSize) {
            seek(position);
        }
        len = Math.min(pageSize - pageIndex, len);
        long rem = length - position;
        // Example: 10 bytes left, pageIndex 0 and len 100 give len 10.
        if (rem < pageSize) {
            len = Math.min(len, (int) rem);
        }
        System.arraycopy(currentPage, pageIndex, data, offset, len);
        pageIndex += len;
        position += len;
        return len;
    }
}
