/*
 * Base for typed reads from a byte array: it keeps the buffer, a read position that starts at zero
 * and a byte order, and leaves every decoding method, seek and order change to subclasses.
 */
package unnamed;

import java.nio.ByteOrder;

public abstract class ByteReader {
	
	public byte[] data;
	public int position;
	public ByteOrder order;
	
	public ByteReader(byte[] data) {
		// With no order given, the platform's native byte order is used.
		this(data, ByteOrder.nativeOrder());
	}
	
	public ByteReader(byte[] data, ByteOrder dataorder) {
		this.data = data;
		position = 0;
		order = dataorder;
	}
	
	public abstract byte readByte();
	public abstract int readUnsignedByte();
	public abstract short readShort();
	public abstract short readUnsignedShort();
	public abstract int readInt();
	public abstract long readUnsignedInt();
	public abstract long readLong();
	public abstract float readFloat();
	public abstract double readDouble();
	
	public abstract String readString(int len);
	
	public abstract void seek(long offset);
	
	public abstract void setOrder(ByteOrder taskOrder);
}
