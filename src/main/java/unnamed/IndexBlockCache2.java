/*
 * Reads five-byte index entries through BigEndianReader.readUint40, loading 128-entry blocks from
 * the file channel and caching them in an LruMap built with the given size. Keys pair the sub-file
 * with its block number.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

public class IndexBlockCache2 {
    public final FileChannel channel;
    public final Map blocks;

    public IndexBlockCache2(FileChannel fileChannel, int size) {
        this.channel = fileChannel;
        this.blocks = new LruMap(size);
    }

    public void clear() {
        this.blocks.clear();
    }

    public long readBlockValue(SubFileParameter tileKey, long offset) throws IOException {
        // offset is an entry number within the sub-file, not a byte position.
        if (offset >= tileKey.tileCount) {
            throw new IOException("invalid block number: " + offset);
        }
        // Each block holds 128 entries of five bytes.
        long index = offset / 128;
        CacheKey key = new CacheKey(tileKey, index);
        byte[] block = (byte[]) this.blocks.get(key);
        if (block == null) {
            // For offset 300, block 2 starts 1280 bytes past tileKey.offset, and the entry is
            // number 44 there, at byte 220.
            long startOffset = tileKey.offset + index * 128 * 5;
            // The last block may be shorter, cut off at endOffset.
            int blockSize = Math.min((128 * 5), (int) (tileKey.endOffset - startOffset));
            block = new byte[blockSize];
            ByteBuffer buffer = ByteBuffer.wrap(block, 0, blockSize);
            // Position and read run under the channel's lock so another reader cannot move the
            // position between them.
            synchronized (this.channel) {
                this.channel.position(startOffset);
                if (this.channel.read(buffer) != blockSize) {
                    throw new IOException("could not read index block with size: " + blockSize);
                }
            }
            // A block is cached only after a full read.
            this.blocks.put(key, block);
        }
        int index2 = (int)(5 * (offset % 128));
        return BigEndianReader.readUint40(block, index2);
    }
}
