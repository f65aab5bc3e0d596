/*
 * Reads a DBF table record by record from a buffered stream. Opening parses the fixed file header
 * and the data that DbfReader.readRecords consumes after it, sizes a buffer to the record length,
 * then rewinds and skips to the first record. Each readRecord call then fills that one buffer and
 * wraps it in a DbfRecord numbered from 1.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DbfRecordReader implements Closeable {
    public InputStream stream;
    public DbfHeader header;
    public byte[] buffer;
    public int recordIndex = 0;

    /**
     * If opening fails, the FileInputStream this constructor created is closed before the
     * exception is rethrown. The InputStream constructor below leaves the caller's stream open.
     */
    public DbfRecordReader(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            this.stream = new BufferedInputStream(in, 8192);
            open();
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    public DbfRecordReader(InputStream stream) throws IOException {
        this.stream = new BufferedInputStream(stream, 8192);
        open();
    }

    public final DbfRecord createRecord() {
        return new DbfRecord(this.buffer, this.header, null, ++this.recordIndex);
    }

    public DbfHeader getHeader() {
        return this.header;
    }

    public final void open() throws IOException {
        // Marking before any read lets seekToData reset to byte 0. Everything read during open
        // must stay within 1,048,576 bytes, or BufferedInputStream drops the mark and reset
        // throws.
        this.stream.mark(1048576);
        this.header = new DbfHeader();
        this.readFileHeader();
        DbfReader.readRecords(this.header, this.stream);
        this.buffer = new byte[this.header.getRecordLength()];
        this.seekToData();
    }

    public DbfRecord readRecord() throws IOException {
        // The buffer is zeroed before each read. A read shorter than the record length ends
        // reading with null.
        Arrays.fill(this.buffer, (byte) 0);
        if (this.stream.read(this.buffer) < this.header.getRecordLength()) {
            return null;
        }

        return this.createRecord();
    }

    public final void readFileHeader() throws IOException {
        // Reads two 16-byte blocks, 32 bytes in all; only the first block is parsed, and the
        // second only advances the stream.
        byte[] buf = new byte[16];
        if (this.stream.read(buf) != 16) {
            throw new IOException("The file is corrupted or is not a dbf file");
        } else {
            DbfReader.readFileInfo(this.header, buf);
            if (this.stream.read(buf) != 16) {
                throw new IOException("The file is corrupted or is not a dbf file");
            }
        }
    }

    public final void resetAndSkip(InputStream stream, int nBytes) throws IOException {
        stream.reset();
        stream.skip(nBytes);
    }

    public final void seekToData() throws IOException {
        this.resetAndSkip(this.stream, this.header.getHeaderLength());
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }

        this.header = null;
        this.recordIndex = 0;
    }
}
