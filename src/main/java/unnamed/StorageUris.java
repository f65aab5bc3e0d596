package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;

/**
 * Builds external-storage document URIs for the app's files folder and copies files
 * into the app's private storage.
 */
public abstract class StorageUris {

    /**
     * Builds a document URI for an entry inside the app-specific files folder.
     * <p>
     * When the name of an external root has 9 characters and appears as a path segment of
     * {@code absolutePath}, the URI targets {@code Android/data/<pkg>/files<key>} on that
     * volume; otherwise it targets the primary volume.
     *
     * @param absolutePath path whose segments are matched against the root names.
     * @param key          path appended below {@code Android/data/<pkg>/files}; {@code null} targets the folder itself.
     * @return document URI pointing at the app specific folder entry.
     */
    public static String getDocumentUri(String absolutePath, String key) {
        for (String path : SafFileHelper.getExternalRootPaths(Aplicacion.instance)) {
            String rootName = new File(path).getName();
            // Only root names of exactly 9 characters are matched. The surrounding slashes require
            // a whole path segment, not a substring.
            if (rootName.length() == 9 && absolutePath.contains("/" + rootName + "/")) {
                // Slashes in key are percent-encoded. A key of "/maps/a.db" ends the URI with
                // "files%2Fmaps%2Fa.db".
                return "content://com.android.externalstorage.documents/document/" + rootName
                        + ":Android%2Fdata%2F" + Aplicacion.instance.getPackageName() + "%2Ffiles"
                        + (key != null ? key.replace("/", "%2F") : "");
            }
        }

        // This is the fallback when no root matches: the primary volume.
        return "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2F"
                + Aplicacion.instance.getPackageName() + "%2Ffiles"
                + (key != null ? key.replace("/", "%2F") : "");
    }

    /**
     * Copies an item from the external storage into the given folder below the app's private
     * files folder and returns the copy's path. An existing copy of the same length is reused.
     * Returns the original path if the item is not on the external storage or the copy fails.
     *
     * @param itemPath path of the item to copy.
     * @param intDir   folder below the private files folder where it must be stored.
     * @return new path on success or the given path otherwise.
     */
    public static String copyToInternal(String itemPath, String intDir) {
        File item = new File(itemPath);
        // Items not on external storage are returned unchanged and never copied.
        if (!SafFileHelper.isOnExternalStorage(Aplicacion.instance, item)) return itemPath;
        File destDir = new File(Aplicacion.instance.getFilesDir(), intDir);
        destDir.mkdirs();
        File dest = new File(destDir, item.getName());
        // Only length is compared, so an older file with the same name and size is reused as is.
        if (dest.exists() && dest.length() == item.length()) {
            return dest.getAbsolutePath();
        }
        try {
            FileUtils.copyFromPath(itemPath, dest.getAbsolutePath());
            // The path is switched only after the copy succeeds; on IOException the original path
            // is returned.
            itemPath = dest.getAbsolutePath();
        } catch (IOException ignored) {
        }
        return itemPath;
    }
}
