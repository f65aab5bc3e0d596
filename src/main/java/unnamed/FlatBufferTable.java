/*
 * Reads a FlatBuffers table from a ByteBuffer switched to little-endian order. initFrom locates
 * the root table and positions this object on it. The getters then read the vtable fields at
 * offsets 4 and 6, returning 0 or null when the lookup gives 0.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class for accessing Flatbuffer tables
 */
public final class FlatBufferTable extends FlatBufferTableBase {

    /**
     * Reads the root table of the buffer.
     */
    public static FlatBufferTable fromBuffer(ByteBuffer byteBuffer) {
        return initFrom(byteBuffer, new FlatBufferTable());
    }

    public static FlatBufferTable initFrom(ByteBuffer byteBuffer, FlatBufferTable out) {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The root offset is relative to the buffer's position; position 8 holding 12 gives table
        // index 20.
        return out.initAt(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer);
    }

    public FlatBufferTable initAt(int offsetVal, ByteBuffer byteBufferVal) {
        init2(offsetVal, byteBufferVal);
        return this;
    }

    public void init2(int i, ByteBuffer bb) {
        init(i, bb);
    }

    public FlatTableReader getVectorElement(FlatTableReader out, int index) {
        int vOffset = getVtableOffset(6);
        // Elements are 4-byte offsets, followed through indirect.
        return vOffset != 0 ? out.wrapAt(indirect(vectorStart(vOffset) + index * 4), this.byteBuffer) : null;
    }

    public int getIntValue() {
        int o = getVtableOffset(6);
        return o != 0 ? getVectorLength(o) : 0;
    }

    public int getHeaderValue() {
        int o = getVtableOffset(4);
        return o != 0 ? this.byteBuffer.getInt(o + pos) : 0;
    }
}
