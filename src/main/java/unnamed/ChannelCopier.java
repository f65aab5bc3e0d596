package unnamed;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Helper for safely copying between two {@link FileChannel FileChannels}.
 * 
 */
public abstract class ChannelCopier {

  /**
   * Copies the content of the source channel to the destination.
   * Both channels will be closed at the end.
   * 
   * @param source the source channel.
   * @param destination the destination channel.
   * @throws IOException when the underlying I/O has failed.
   */
  public static void transferAndClose(ReadableByteChannel source, FileChannel destination)
      throws IOException {
    try {
      // Writing starts at destination position 0. Long.MAX_VALUE leaves the count limited only by
      // what the source supplies.
      destination.transferFrom(source, 0, Long.MAX_VALUE);
      // Flushes file content, but not metadata, to storage before closing.
      destination.force(false);
    } finally {
      source.close();
      destination.close();
    }
  }

}
