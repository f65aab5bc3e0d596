package unnamed;

import java.nio.ByteOrder;

/** Compression 1: the bytes are stored as they are. */
public class NoneDecompressor implements Decompressor {
    @Override
    public byte[] decode(byte[] bytes, ByteOrder order) {
        return bytes;
    }
}
