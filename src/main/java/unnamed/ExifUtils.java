package unnamed;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream, array and file descriptor helpers used for EXIF handling.
 */
public abstract class ExifUtils {
    /**
     * Returns whether the byte array starts with the given bytes or not.
     */
    public static boolean startsWith(byte[] bytes, byte[] start) {
        if (bytes == null || start == null) return false;
        if (bytes.length < start.length) return false;
        for (int i = 0; i < start.length; i++) {
            if (bytes[i] != start[i]) return false;
        }
        return true;
    }

    /**
     * Closes 'closeable', ignoring any checked exceptions. Does nothing if 'closeable' is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            // Runtime exceptions still propagate; only checked exceptions from close are
            // swallowed.
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies all of the bytes from {@code in} to {@code out}. Neither stream is closed.
     */
    static public int copy(InputStream in, OutputStream out) throws IOException {
        // Returns the number of bytes copied. The output stream is not flushed.
        int total = 0;
        byte[] buffer = new byte[8192];
        int c;
        while ((c = in.read(buffer)) != -1) {
            total += c;
            out.write(buffer, 0, c);
        }
        return total;
    }

    /**
     * Copies the given amount of bytes from {@code in} to {@code out}. {@code in} is not closed.
     */
    static public void copyExact(InputStream in, OutputStream out, int amount) throws IOException {
        byte[] buffer = new byte[8192];
        // An amount of zero or less copies nothing.
        while (amount > 0) {
            int toRead = Math.min(amount, buffer.length);
            int c = in.read(buffer, 0, toRead);
            // Each read must fill the requested chunk. Any short read, including end of stream
            // (-1), throws, and bytes already written stay written.
            if (c != toRead) {
                throw new IOException("Failed to copy the given amount of bytes from the input"
                        + "stream to the output stream.");
            }
            amount -= c;
            out.write(buffer, 0, c);
        }
    }

    /**
     * An int[] is widened into a new long[]. A long[] is returned as is. Any other type, or null,
     * gives null.
     */
    static public long[] toLongArray(Object object) {
        if (object instanceof int[]) {
            int arr[] = (int[]) object;
            long converted[] = new long[arr.length];
            for (int i = 0; i < converted.length; i++) {
                converted[i] = arr[i];
            }
            return converted;
        } else if (object instanceof long[]) {
            return (long[]) object;
        }
        return null;
    }

    /**
     * Closes a file descriptor, logging any failure instead of throwing it.
     */
    static public void closeFd(FileDescriptor fd) {
        try {
            FileDescriptorOs.close(fd);
        } catch (Exception ex) {
            // Only a fixed message is logged; the exception itself is dropped.
            Log.e("ExifInterfaceUtils", "Error closing fd.");
        }
    }

    /**
     * Thin static wrappers over android.system.Os. Each throws ErrnoException when the system call
     * fails.
     */
    public static abstract class FileDescriptorOs {
        public static void close(FileDescriptor fd) throws ErrnoException {
            Os.close(fd);
        }

        public static long seek(FileDescriptor fd, long offset, int whence)
                throws ErrnoException {
            return Os.lseek(fd, offset, whence);
        }

        public static FileDescriptor dup(FileDescriptor oldFd) throws ErrnoException {
            return Os.dup(oldFd);
        }
    }

    public static abstract class MetadataRetrieverHelper {
        public static void setDataSource(MediaMetadataRetriever retriever,
                                         MediaDataSource dataSource) {
            retriever.setDataSource(dataSource);
        }
    }
}
