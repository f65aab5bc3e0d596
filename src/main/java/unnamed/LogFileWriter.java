/*
 * Writes UTF-8 text lines to a file opened through SafFileHelper with the Aplicacion instance.
 * open must run before writeLine does anything; before open, after close, or after a failed open
 * the writer is null and lines are silently dropped. Every method synchronizes on the instance and
 * swallows I/O errors, so callers never see a failure.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class LogFileWriter {
   public BufferedWriter writer;

   public synchronized void close() {
      try {
         if (this.writer != null) {
            this.writer.flush();
            this.writer.close();
         }
      } catch (Exception e) {
         // ignored
      }

      this.writer = null;
   }

   public synchronized void flush() {
      try {
         if (this.writer != null) {
            this.writer.flush();
         }
      } catch (Exception e) {
         // ignored
      }

   }

   public synchronized void writeLine(String line) {
      if (this.writer != null) {
         try {
            this.writer.write(line);
            // Writes character 10, a line feed, after each line.
            this.writer.write(10);
         } catch (IOException e) {
            // ignored
         }
      }

   }

   public synchronized void open(String fileName, String directory) {
      try {
         OutputStream stream = SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(directory, fileName), false);
         this.writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF8"));
      } catch (Exception e) {
         this.writer = null;
      }

   }
}
