package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * Removes leftovers of earlier runs: files handed to other apps and temporary files more than a
 * day old.
 */
public abstract class OfflineCleanup {
    public static final long MAX_AGE = 24L * 60 * 60 * 1000;

    public static void run() {
        FileUtils.deleteFilesOlderThan(new File(Aplicacion.instance.getCacheDir(), "shared/"), MAX_AGE);
        FileUtils.deleteFilesOlderThan(Aplicacion.instance.getTempDir(), MAX_AGE);
    }
}
