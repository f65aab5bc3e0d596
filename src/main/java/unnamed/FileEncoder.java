package unnamed;
import com.bumptech.glide.load.Options;

import java.io.File;

/**
 * Encodes data into a file.
 */
public interface FileEncoder {
  /**
   * @param data The data to write.
   * @param file The File to write the data to.
   * @param options The options to apply when encoding.
   */
  boolean encode(Object data, File file, Options options);
}
