package unnamed;

import androidx.documentfile.provider.DocumentFile;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into a file, through the storage access framework where the file cannot be
 * written directly.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Copies in to the file at path and closes in. With a size above 0, the listener (if any) is
     * told the percent copied after each block.
     */
    public static void copyStreamToFile(InputStream in, String path, SafFileHelper.ProgressListener listener, long size) throws IOException {
        if (in == null) {
            throw new IOException("no input for " + path);
        }
        File dst = new File(path);
        try (InputStream src = in; OutputStream out = open(dst)) {
            byte[] buffer = new byte[128 * 1024];
            long count = 0;
            int n;
            while ((n = src.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count += n;
                if (size > 0 && listener != null) {
                    listener.onProgress((int) (count * 100 / size));
                }
            }
        }
    }

    private static OutputStream open(File dst) throws IOException {
        if (SafFileHelper.canWriteDirectly(dst)) {
            return new FileOutputStream(dst);
        }
        DocumentFile info = SafFileHelper.findDocumentFile(Aplicacion.instance, dst, false, true);
        OutputStream out = info == null ? null : Aplicacion.instance.getContentResolver().openOutputStream(info.getUri());
        if (out == null) {
            throw new IOException("cannot write " + dst);
        }
        return out;
    }
}
