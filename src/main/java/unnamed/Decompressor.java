package unnamed;

import java.nio.ByteOrder;

/** Undoes the compression of one TIFF strip or tile. */
public interface Decompressor {
    byte[] decode(byte[] bytes, ByteOrder order);
}
