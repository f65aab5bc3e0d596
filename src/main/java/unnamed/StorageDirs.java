package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Storage directory helpers.
 */
public abstract class StorageDirs {

    /**
     * Returns the directory of the application's files that are excluded from backups.
     */
    public static File getNoBackupDir(Context context) {
        // The platform creates the directory if it is absent.
        return context.getNoBackupFilesDir();
    }

}
