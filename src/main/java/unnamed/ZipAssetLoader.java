/*
 * Loads a zip stream into memory once, keyed by entry name without a leading slash, and serves
 * those bytes to a mapsforge theme as resources. The constructor skips directories and entries
 * over the size limit, records the names ending in .xml, and closes a non-null stream even when
 * reading throws. createInputStream then resolves a relative path against a directory and looks it
 * up. listXmlEntries scans a stream for XML names without keeping any contents.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

public class ZipAssetLoader implements XmlThemeResourceProvider {

    public final Map entries;
    public final List xmlNames;

    public ZipAssetLoader(ZipInputStream zipInputStream) throws IOException {
        // The limit is the largest int, so only entries whose declared size exceeds the int range
        // are skipped.
        this(zipInputStream, 0x7fffffff);
    }

    public ZipAssetLoader(ZipInputStream zipInputStream, int maxEntrySize) throws IOException {
        entries = new HashMap();
        xmlNames = new ArrayList();
        // A null stream gives an empty loader and nothing to close.
        if(zipInputStream == null)
            return;
        try {
            for(ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null;)
            if(!zipEntry.isDirectory() && zipEntry.getSize() <= (long)maxEntrySize) {
                byte data[] = zipEntry.getSize() < 0 ? readToEnd(zipInputStream, maxEntrySize)
                        : readFully(zipInputStream, (int)zipEntry.getSize());
                if(data == null)
                    continue;
                String s = stripLeadingSlash(zipEntry.getName());
                entries.put(s, data);
                if(isXmlFile(s))
                    xmlNames.add(s);
            }

        }
        finally {
            IoUtils.closeQuietly(zipInputStream);
        }
    }

    @Override
    public InputStream createInputStream(String dir, String path) {
        // For example, dir "/themes/" and path "file:/icons/a.png" become "themes/icons/a.png".
        // Only one leading slash is removed from each. A dir that trims to empty leaves the path
        // alone, and a key that is not found gives null.
        String parentDir = path;
        if (parentDir.startsWith("file:"))
            parentDir = parentDir.substring(5);
        if (parentDir.startsWith("/")) {
            parentDir = parentDir.substring(1);
        }
        if (dir != null) {
            if (dir.startsWith("/")) {
                dir = dir.substring(1);
            }
            if (dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }
            if (!dir.isEmpty()) {
                parentDir = dir + "/" + parentDir;
            }
        }
        if (entries.containsKey(parentDir)) {
            return new ByteArrayInputStream((byte[]) entries.get(parentDir));
        }
        return null;
    }

    public static boolean isXmlFile(String p) {
        // The root locale keeps the case folding independent of the device language.
        return p.toLowerCase(Locale.ROOT).endsWith(".xml");
    }

    public static List listXmlEntries(ZipInputStream zipInputStream) throws IOException {
        if (zipInputStream == null)
            return Collections.emptyList();
        List xmlFileNames = new ArrayList();
        try {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    String strippedName = stripLeadingSlash(zipEntry.getName());
                    if (isXmlFile(strippedName)) {
                        xmlFileNames.add(strippedName);
                    }
                }
            }
            return xmlFileNames;
        }
        finally {
            IoUtils.closeQuietly(zipInputStream);
        }
    }

    public static byte[] readFully(InputStream inputStream, int totalLength) throws IOException {
        byte data[] = new byte[totalLength];
        int offset = 0;
        int remaining = totalLength;
        // The loop ends when read returns 0, which happens once remaining reaches 0, or when it
        // returns -1 at the end of the stream.
        for (int bytesRead; (bytesRead = inputStream.read(data, offset, remaining)) > 0; ) {
            offset += bytesRead;
            remaining -= bytesRead;
        }

        return data;
    }

    private static byte[] readToEnd(InputStream inputStream, int maxLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[8192];
        for (int bytesRead; (bytesRead = inputStream.read(buffer)) != -1; ) {
            // The long sum avoids int overflow when maxLength is near the largest int. For
            // example, limit 10000 with 8192 bytes stored and 8192 more read gives 16384, so the
            // method returns null.
            if ((long) out.size() + bytesRead > maxLength)
                return null;
            out.write(buffer, 0, bytesRead);
        }
        return out.toByteArray();
    }

    public static String stripLeadingSlash(String name) {
        if (name.startsWith("/"))
            return name.substring(1);
        else
            return name;
    }
}
