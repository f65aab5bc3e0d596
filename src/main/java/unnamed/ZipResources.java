/*
 * Reads every file entry of a zip stream into memory, keyed by its path without a leading slash,
 * and records the paths ending in .xml. Later, createInputStream serves a theme resource by
 * joining the optional base directory to the requested path and looking the result up in that map.
 */
package unnamed;

import org.oscim.theme.XmlThemeResourceProvider;
import org.oscim.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipResources implements XmlThemeResourceProvider {
   /**
    * Maps each entry path to its full bytes; filled only by the constructor.
    */
   public final Map entries = new HashMap();
   /**
    * Lists the XML entry paths in archive order.
    */
   public final List xmlPaths = new ArrayList();

   @Override
   public InputStream createInputStream(String base, String path) {
      // Normalizes the request to a key: base "/themes/" with path "file:/a.png" becomes
      // "themes/a.png".
      if (path.startsWith("file:")) {
         path = path.substring(5);
      }

      if (path.startsWith("/")) {
         path = path.substring(1);
      }

      if (base != null) {
         if (base.startsWith("/")) {
            base = base.substring(1);
         }

         if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
         }

         if (!base.isEmpty()) {
            path = base + "/" + path;
         }
      }

      // Unknown paths give null. Each hit gets a new stream over the same stored array.
      return this.entries.containsKey(path) ? new ByteArrayInputStream((byte[])this.entries.get(path)) : null;
   }

   public ZipResources(ZipInputStream in) throws IOException {
      // With Integer.MAX_VALUE as the limit, only an entry whose declared size exceeds the int
      // range is skipped.
      this(in, Integer.MAX_VALUE);
   }

   public ZipResources(ZipInputStream in, int maxSize) throws IOException {
      // A null stream leaves both collections empty.
      if (in != null) {
         try {
            while(true) {
               ZipEntry entry;
               do {
                  do {
                     // Skips directories, and any entry whose declared size exceeds maxSize. An
                     // unknown size reports -1, so such entries are always read.
                     if ((entry = in.getNextEntry()) == null) {
                        return;
                     }
                  } while(entry.isDirectory());
               } while(entry.getSize() > (long)maxSize);

               // A size of -1 makes readBytes read until the end of the entry.
               byte[] data = readBytes(in, (int)entry.getSize());
               String path = stripLeadingSlash(entry.getName());
               this.entries.put(path, data);
               if (isXmlPath(path)) {
                  this.xmlPaths.add(path);
               }
            }
         } finally {
            // The stream is closed on return and on any IOException from reading.
            IOUtils.closeQuietly(in);
         }

      }
   }

   /**
    * Locale.ROOT keeps case folding independent of the device locale, so "STYLE.XML" matches.
    */
   public static boolean isXmlPath(String path) {
      return path.toLowerCase(Locale.ROOT).endsWith(".xml");
   }

   public static byte[] readBytes(InputStream in, int remaining) throws IOException {
      // Fills a buffer of exactly the declared size, stopping once it is full or when read returns
      // 0 or -1. If the stream ends early, the unread tail stays zero.
      if (remaining > 0) {
         byte[] result = new byte[remaining];
         int offset = 0;
         int read;
         while(remaining > 0 && (read = in.read(result, offset, remaining)) > 0) {
            remaining -= read;
            offset += read;
         }
         return result;
      } else {
         // Unknown size: read until the end of the entry
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         byte[] tmp = new byte[1024];
         int read;
         // Copies 1024 bytes at a time until the end of the entry.
         while((read = in.read(tmp, 0, tmp.length)) != -1) {
            buffer.write(tmp, 0, read);
         }
         return buffer.toByteArray();
      }
   }

   /**
    * Removes only one leading slash, matching the normalization in createInputStream.
    */
   public static String stripLeadingSlash(String path) {
      return path.startsWith("/") ? path.substring(1) : path;
   }
}
