package unnamed;

/**
 * Splits a BLE advertisement into its structures (length, type, data) and keeps the service data
 * (head, starting with its 16-bit UUID) and the manufacturer data (tail).
 */
public class FrameSplitter {
    public byte[] head;
    public byte[] tail;

    public void splitFrames(byte[] record) {
        head = null;
        tail = null;
        if (record == null) throw new IllegalArgumentException("no advertisement");
        int i = 0;
        while (i < record.length) {
            int len = record[i] & 0xFF;
            if (len == 0) break;
            if (i + len >= record.length) throw new IllegalArgumentException("truncated advertisement");
            int type = record[i + 1] & 0xFF;
            byte[] data = new byte[len - 1];
            System.arraycopy(record, i + 2, data, 0, data.length);
            if (type == 0x16 && head == null && data.length >= 2) head = data;
            else if (type == 0xFF && tail == null) tail = data;
            i += len + 1;
        }
    }

    public byte[] getHead() {
        return head;
    }

    public byte[] getTail() {
        return tail;
    }
}
