package unnamed;

import java.nio.ByteBuffer;

/**
 * Reads one table from a FlatBuffers-style buffer. pos is the table start, and the vtable is found
 * through the signed int stored at pos.
 */
public abstract class FlatBufferTableBase {
    public int pos;
    public ByteBuffer byteBuffer;
    public InstanceProvider cache = InstanceProvider.getInstance();
    public int vtableStart;
    public int vtableSize;

    /**
     * Get the absolute byte buffer position of an indirection (of type "uoffset_t") relative to
     * a specified offset.
     *
     * @param offset (absolute byte buffer position)
     * @return Absolute byte buffer position of indirection
     */
    public int indirect(int offset) {
        return offset + this.byteBuffer.getInt(offset);
    }

    /**
     * Get vtable entry.
     *
     * @param vtableEntry The vtable entry
     * @return Byte offset of vtable entry relative to the absolute byte buffer position
     * of this table. It is zero when the entry lies outside the vtable.
     */
    public int getVtableOffset(int vtableEntry) {
        // vtableEntry is a byte offset into the vtable. Entries at or past vtableSize yield 0,
        // which means the field is not present.
        return (vtableEntry < this.vtableSize ? byteBuffer.getShort(this.vtableStart + vtableEntry) : 0);
    }

    /**
     * Set the internal pointers
     *
     * @param offset Offset of the root table object from the beginning of the byte buffer
     * @param bb     ByteBuffer to read the table from.
     */
    public void init(int offset, ByteBuffer bb) {
        this.byteBuffer = bb;

        if (bb != null) {
            this.pos = offset;
            // The stored int is subtracted from the table position. For example, pos 100 holding
            // 12 puts the vtable at 88.
            this.vtableStart = this.pos - byteBuffer.getInt(this.pos);
            this.vtableSize = this.byteBuffer.getShort(this.vtableStart);
        } else {
            // With no buffer every position is zero, so getVtableOffset returns 0 for any
            // non-negative entry.
            this.pos = 0;
            this.vtableStart = 0;
            this.vtableSize = 0;
        }
    }

    /**
     * Get the absolute byte buffer position of the vector data relative to
     * a specified vector field offset.
     *
     * @param offset The offset of the vector field within this table
     * @return Absolute byte buffer position of the vector data
     */
    public int vectorStart(int offset) {
        offset += this.pos;
        // The stored offset is relative to the field's own position, not to the table start.
        offset += this.byteBuffer.getInt(offset);
        // skip the 4-byte length prefix
        return offset + 4;
    }

    /**
     * Get the length of a vector whose offset is stored at the given field offset of this table.
     *
     * @param offset The offset of the vector field within this table
     * @return The length of the given vector
     */
    public int getVectorLength(int offset) {
        offset += this.pos;
        offset += this.byteBuffer.getInt(offset);
        return this.byteBuffer.getInt(offset);
    }
}
