package unnamed;

import android.content.Context;
import android.os.Environment;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * Whether the app's storage folder (Aplicacion.getStorageDir) can be used now: its volume is
 * mounted and the folder exists or can be made, and can be written.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isReady(Context context) {
        String dir = Aplicacion.instance.getStorageDir();
        if (dir == null) return false;
        File folder = new File(dir);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folder))) return false;
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }
}
