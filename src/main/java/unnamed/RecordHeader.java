package unnamed;

/**
 * The 8-byte header of one .shp record: its number and its content length in 16-bit words.
 */
public class RecordHeader {
    public final int recordNumber;
    public final int contentLength;

    public RecordHeader(int recordNumber, int contentLength) {
        this.recordNumber = recordNumber;
        this.contentLength = contentLength;
    }

    public int getContentLength() {
        return contentLength;
    }
}
