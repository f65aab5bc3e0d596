/*
 * Turns font data into read-only memory-mapped ByteBuffers, either from a raw resource copied into
 * a uniquely named file in the app cache directory or from content URIs opened through a
 * ContentResolver. loadFontBuffer chains createTempFile, copyResourceToFile (which uses
 * writeStream) and mapFile, then deletes the temporary file. fetchUriBuffers maps each successful
 * FontInfo URI once via mapUriBuffer. Failures come back as null results rather than exceptions,
 * and closeQuietly is the shared way streams are released.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.provider.FontsContractCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class FontFileUtils {
    /**
     * Closes the resource and swallows any IOException; a null argument does nothing, so callers
     * can pass a stream that was never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null when no temp file could be created, the copy failed, or mapping threw. The
     * finally block deletes the temp file on every path, including after a successful map, because
     * the buffer is mapped before the delete runs.
     */
    public static ByteBuffer loadFontBuffer(Context context, Resources resources, int id) {
        File temp = createTempFile(context);
        if (temp == null) {
            return null;
        }
        try {
            if (copyResourceToFile(temp, resources, id)) {
                return mapFile(temp);
            }
            return null;
        } finally {
            temp.delete();
        }
    }

    public static boolean copyResourceToFile(File output, Resources resources, int resourceId) {
        InputStream input = null;
        try {
            input = resources.openRawResource(resourceId);
            return writeStream(output, input);
        } finally {
            // The input is closed here because writeStream reads it but never closes it.
            closeQuietly(input);
        }
    }

    public static boolean writeStream(File output, InputStream inputStream) {
        // Disk writes are allowed under StrictMode for this thread during the copy; the finally
        // block restores the previous policy even when the write fails.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            // Opened with append set to false, so any existing content in the file is overwritten.
            out = new FileOutputStream(output, false);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public static File createTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Names take the form .font<pid>-<tid>-<n>, for example .font1234-1240-0, so different
        // processes and threads do not collide. createNewFile fails on an existing name, and the
        // loop then tries the next ordinal, up to 100, before giving up with null.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int ordinal = 0; ordinal < 100; ordinal++) {
            File file = new File(cacheDir, prefix + ordinal);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns null when the resolver yields no descriptor or any IOException occurs, including
     * FileNotFoundException from opening the URI. The whole file is mapped read-only, and the
     * stream and descriptor are closed by try-with-resources after the mapping is taken.
     */
    public static ByteBuffer mapUriBuffer(Context context, CancellationSignal signal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor fd = ResolverHelper.openFileDescriptor(resolver, uri, "r", signal)) {
            if (fd == null) {
                return null;
            }
            try (FileInputStream stream = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel channel = stream.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same whole-file read-only mapping as mapUriBuffer, returning null on IOException.
     */
    public static ByteBuffer mapFile(File file) {
        try (FileInputStream stream = new FileInputStream(file)) {
            FileChannel channel = stream.getChannel();
            long size = channel.size();
            return channel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0L, size);
        } catch (IOException e) {
            return null;
        }
    }

    public static Map fetchUriBuffers(Context context, FontsContractCompat.FontInfo[] fonts, CancellationSignal signal) {
        HashMap map = new HashMap<>();
        for (FontsContractCompat.FontInfo font : fonts) {
            // Only fonts with result code 0 are mapped; others are skipped and get no entry.
            if (font.getResultCode() != 0) {
                continue;
            }
            Uri uri = font.getUri();
            // containsKey, rather than a null check on get, keeps a URI whose mapping returned
            // null from being retried for a later duplicate FontInfo.
            if (!map.containsKey(uri)) {
                map.put(uri, mapUriBuffer(context, signal, uri));
            }
        }
        // Values may be null for URIs that failed to map, and the returned view cannot be
        // modified.
        return Collections.unmodifiableMap(map);
    }

    public static abstract class ResolverHelper {
        /**
         * Forwards to ContentResolver.openFileDescriptor and passes the cancellation signal
         * through.
         */
        public static ParcelFileDescriptor openFileDescriptor(ContentResolver resolver, Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            return resolver.openFileDescriptor(uri, mode, signal);
        }
    }
}
