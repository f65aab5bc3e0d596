/*
 * Filter that copies the input stream to the output unchanged in 1024-byte blocks. It then flushes
 * and returns the given options wrapped in a ConfigHolder.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier extends BaseFilter {
   @Override
   public ConfigHolder decode(InputStream in, OutputStream out, PdfDictionary opts, int sizeHint) {
      try {
         PdfDictionary options = opts;
         byte[] buf = new byte[1024];

         int read;
         while ((read = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, read);
         }

         out.flush();
         return new ConfigHolder(options);
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The method never returns normally; its RuntimeException return type lets callers write
      // throw sneakyThrow(t).
      throw (T) thrown;
   }
}
