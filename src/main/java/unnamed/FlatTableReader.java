/*
 * Reads fields and one int vector from a table in a ByteBuffer. wrapAt or initAt must position the
 * reader first. Each getter then looks up its vtable slot through the inherited lookup and reads
 * relative to pos, returning 0 or false when the lookup yields 0.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class FlatTableReader extends FlatBufferTableBase {

    public FlatTableReader wrapAt(int index, ByteBuffer buffer) {
        this.initAt(index, buffer);
        return this;
    }

    public void initAt(int index, ByteBuffer buffer) {
        super.init(index, buffer);
    }

    /**
     * Reads element index of the slot-16 int vector. Elements are 4 bytes apart, so index 3 reads
     * at vectorStart + 12. Callers keep index below getChild(), since nothing here checks it.
     */
    public int getIntArrayItem(int index) {
        int offset = getVtableOffset(16);
        return offset != 0 ? this.byteBuffer.getInt(this.vectorStart(offset) + index * 4) : 0;
    }

    /**
     * Returns the element count of the same slot-16 vector that getIntArrayItem indexes, or 0 when
     * the slot is absent.
     */
    public int getChild() {
        int offset = getVtableOffset(16);
        return offset != 0 ? this.getVectorLength(offset) : 0;
    }

    public boolean isFlagSet() {
        int offset = getVtableOffset(6);
        // Any nonzero byte counts as true.
        return offset != 0 && this.byteBuffer.get(offset + pos) != 0;
    }

    public short getShortField14() {
        int offset = getVtableOffset(14);
        return offset != 0 ? this.byteBuffer.getShort(offset + pos) : 0;
    }

    public int getIntField4() {
        int offset = getVtableOffset(4);
        return offset != 0 ? this.byteBuffer.getInt(offset + pos) : 0;
    }

    public short getShortField8() {
        int offset = getVtableOffset(8);
        return offset != 0 ? this.byteBuffer.getShort(offset + pos) : 0;
    }

    public short getShortField12() {
        int offset = getVtableOffset(12);
        return offset != 0 ? this.byteBuffer.getShort(offset + pos) : 0;
    }
}
