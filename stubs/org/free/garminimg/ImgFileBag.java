// Garmin .img reader (org.free.garminimg): small working replacement; one file on disk, either an .img container or a plain file.
package org.free.garminimg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads bytes of one file through a small page cache. An .img container is a FAT file system: a
 * header (with an XOR byte applied to every byte and the block size), then directory entries of
 * 512 bytes giving each sub-file's name, type, size and blocks.
 */
public class ImgFileBag {
    public static final int PAGE = 8192;
    public static final int MAX_PAGES = 64;

    /** One sub-file of the container: its size and the blocks holding it, in order. */
    public static class Entry {
        public final String name;
        public final String type;
        public int size;
        public final List<Integer> blocks = new ArrayList<>();

        public Entry(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    public final File file;
    public final ImgFilesBag owner;
    public final RandomAccessFile raf;
    public final long length;
    public int xor;
    public int blockSize = 512;
    public final Map<String, Entry> entries = new LinkedHashMap<>();
    public final LinkedHashMap<Long, byte[]> pages = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_PAGES;
        }
    };

    /**
     * @param container true for an .img (reads its directory), false for a plain file such as a
     *                  separate .typ
     */
    public ImgFileBag(File file, ImgFilesBag owner, boolean container) throws IOException {
        this.file = file;
        this.owner = owner;
        this.raf = new RandomAccessFile(file, "r");
        this.length = raf.length();
        if (container)
            readDirectory();
    }

    public synchronized int read(long position) throws IOException {
        if (position < 0 || position >= length)
            throw new IOException("Read past the end of " + file.getName());
        long pageNo = position / PAGE;
        byte[] page = pages.get(pageNo);
        if (page == null) {
            page = new byte[PAGE];
            raf.seek(pageNo * PAGE);
            int n = 0;
            while (n < PAGE) {
                int r = raf.read(page, n, PAGE - n);
                if (r < 0)
                    break;
                n += r;
            }
            pages.put(pageNo, page);
        }
        return (page[(int) (position % PAGE)] ^ xor) & 0xff;
    }

    public int readInt16(long position) throws IOException {
        return read(position) | (read(position + 1) << 8);
    }

    public long readUInt32(long position) throws IOException {
        return (readInt16(position) | ((long) readInt16(position + 2) << 16)) & 0xffffffffL;
    }

    public String readString(long position, int count) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
            sb.append((char) read(position + i));
        return sb.toString();
    }

    /**
     * Reads the directory. Entries are 512 bytes from 0x200 on; the first used one (flag 1) starts
     * the list, which ends at the first entry that is not in use.
     */
    public void readDirectory() throws IOException {
        xor = 0;
        xor = read(0);
        if (!readString(0x10, 6).equals("DSKIMG"))
            throw new IOException(file.getName() + " is not a Garmin .img");
        blockSize = 1 << (read(0x61) + read(0x62));
        long position = 0x200;
        boolean started = false;
        while (position + 512 <= length) {
            int flag = read(position);
            if (flag != 1) {
                if (started || position > 0x2000)
                    break;
                position += 512;
                continue;
            }
            started = true;
            String name = readString(position + 1, 8);
            String type = readString(position + 9, 3);
            int part = readInt16(position + 0x10);
            String key = key(name, type);
            Entry entry = entries.get(key);
            if (entry == null) {
                entry = new Entry(name, type);
                entries.put(key, entry);
            }
            if (part == 0)
                entry.size = (int) readUInt32(position + 0x0C);
            for (int i = 0; i < 240; i++) {
                int block = readInt16(position + 0x20 + i * 2);
                if (block == 0xffff)
                    break;
                entry.blocks.add(block);
            }
            position += 512;
        }
        // The nameless first entry describes the header and directory themselves.
        entries.remove(key("        ", "   "));
    }

    public static String key(String name, String type) {
        return name + "." + type;
    }

    public Entry getEntry(String name, String type) {
        return entries.get(key(name, type));
    }

    public void close() throws IOException {
        raf.close();
        pages.clear();
    }
}
