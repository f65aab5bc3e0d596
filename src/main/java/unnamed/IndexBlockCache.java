/*
 * Reads 5-byte packed index entries from a file channel and caches whole blocks of 128 entries in
 * a synchronized LRU map keyed by segment and block number. readIndexEntry returns the decoded
 * entry, or -1 when the position is out of range, the read comes up short, or I/O fails.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This represents a loading cache for the index blocks.
 */
public class IndexBlockCache {

  public static final Logger LOGGER = Logger.getLogger(
      IndexBlockCache.class.getName());

  public final FileChannel channel;
  public final Map cache;

  public IndexBlockCache(FileChannel channel, int capacity) {
    this.channel = channel;
    cache = Collections.synchronizedMap(new LruCache(capacity));
  }

  public void clear() {
    cache.clear();
  }
  
  public synchronized long readIndexEntry(FileSegment segment, long position) {
    try {
      if (position < segment.indexLength) {
        // 128 entries of 5 bytes per block
        long blockStart = position / 128L;
        BlockKey blockKey = new BlockKey(segment, blockStart);
        byte[] blockContent = (byte[]) cache.get(blockKey);
        if (blockContent == null) {
          // Example: position 300 falls in block 2 at indexOffset + 1280 and is entry 44, starting
          // at byte 220. The last block is clipped at dataEnd.
          long indexBlockOffset = 
              segment.indexOffset+(blockStart*640L);
          int indexBlockSize = Math.min(
              640,
              (int) (segment.dataEnd-indexBlockOffset));
          blockContent = new byte[indexBlockSize];
          ByteBuffer buffForBlock =
              ByteBuffer.wrap(blockContent, 0, blockContent.length);
          // Positioning and reading are two separate steps, so locking the shared channel stops
          // other readers from moving its position in between.
          synchronized (channel) {
            channel.position(indexBlockOffset);
            if (channel.read(buffForBlock) != indexBlockSize) {
              LOGGER.warning("reading the current index block has failed");
              return -1;
            }
          }
          cache.put(blockKey, blockContent);
        }
        int blockIdx = (int) (position % 128L);
        return PackedLongs.read(blockContent, (blockIdx*5));
      }
    } catch (IOException ioex) {
      LOGGER.log(Level.SEVERE, null, ioex);
    }
    return -1;
  }

}
