package unnamed;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers that try plain java.io access first and fall back to Storage Access Framework documents
 * reached through persisted tree permissions.
 */
public abstract class SafFileHelper {
    public static final String TAG = "geoapp->";

    /***
     * Finds the content:// uri for a file. Returns null if no Uri permission has been granted
     * by the user for that file.
     * @param isDirectory When true, a missing file is created as a directory, otherwise as a file.
     * @param createParents When true, missing parent directories are created.
     * @return The file info, or null when the system does not provide a uri for the file.
     */
    public static DocumentFile findDocumentFile(Context context, File file, boolean isDirectory, boolean createParents) {
        // Only persisted grants are searched, in the order returned; the first grant that yields a
        // document wins.
        Iterator<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions().iterator();
        while (permissions.hasNext()) {
            UriPermission perm = permissions.next();
            // Read-only grants are skipped because the result may be used to create or write
            // files.
            if (!perm.isWritePermission()) {
                continue;
            }
            Uri uri = perm.getUri();
            String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                continue;
            }
            String rootPath = SafFileHelper.getTreeUriPath(context, uri);
            // The tree root must be a strict prefix of the path, so the substring below can skip
            // the separator. Example: root "/storage/12AF-231C/DCIM" and path
            // "/storage/12AF-231C/DCIM/a/b.jpg" give relpath "a/b.jpg".
            if ((rootPath == null) || !path.startsWith(rootPath) || (rootPath.length() >= path.length())
                    || (path.charAt(rootPath.length()) != File.separatorChar)) {
                continue;
            }
            String relpath = path.substring(rootPath.length() + 1);
            DocumentFile info = DocumentFile.fromTreeUri(context, uri);
            if (info != null) {
                // Segments are resolved one by one from the tree root; missing ones are created
                // according to the flags.
                String[] split = relpath.split("/");
                for (int idx = 0; idx < split.length; idx++) {
                    DocumentFile child = info.findFile(split[idx]);
                    if (child == null) {
                        if (idx < split.length - 1) {
                            // Without parent creation, the next segment is looked up in the same directory.
                            if (!createParents) {
                                continue;
                            }
                            child = info.createDirectory(split[idx]);
                        } else if (isDirectory) {
                            child = info.createDirectory(split[idx]);
                        } else {
                            // A missing last segment that is not a directory is created as a
                            // document with MIME type "image".
                            child = info.createFile("image", split[idx]);
                        }
                    }
                    info = child;
                    // A failed creation ends the walk with null, and the next grant is tried.
                    if (info == null) {
                        break;
                    }
                }
            }
            if (info != null) {
                return info;
            }
        }

        return null;
    }

    /**
     * Tree document ids have the form "volume:path", and the part after the first colon is
     * returned. Example: "primary:DCIM/Camera" gives "DCIM/Camera". For "primary:", split drops
     * the trailing empty string, so the separator is returned.
     */
    public static String getTreeDocumentPath(Uri treeUri) {
        final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");

        if (split.length >= 2) {
            final String path = split[1];
            if (path != null) return path;
        }
        return File.separator;
    }

    public static boolean isOnExternalStorage(Context context, File file) {
        return getStorageRootFor(context, file) != null;
    }

    /***
     * @return The absolute paths of the external file directories.
     */
    public static String[] getExternalFilesDirPaths(Context context) {
        // Entries for volumes that are not available can be null and are skipped.
        File[] dirs = context.getExternalFilesDirs("");

        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; ((dirs != null) && (i < dirs.length)); i++) {
            File file = dirs[i];
            if (file != null) {
                paths.add(file.getAbsolutePath());
            }
        }

        String[] pathsArray = new String[paths.size()];
        pathsArray = paths.toArray(pathsArray);

        return pathsArray;
    }

    /***
     * Check if the given file is on an external storage device, and return the mount point.
     * @param file The file to check.
     * @return The mount point or null if the file is not hosted on external storage.
     */
    public static String getStorageRootFor(Context context, File file) {
        // Only secondary volumes are among the roots, so a file on primary storage yields null.
        String[] roots = getExternalRootPaths(context);

        try {
            for (String root : roots) {
                String path = file.getCanonicalPath();
                if (path.startsWith(root)) {
                    return root;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /***
     * Determines the paths of external storage directories root directories
     * like /storage/sdcard1.
     * @param context The context to use.
     * @return List of path names.
     */
    public static String[] getExternalRootPaths(Context context) {
        List<String> paths = new ArrayList<>();

        File[] dirs = context.getExternalFilesDirs("external");
        for (File dir : dirs) {
            // The primary volume's directory is skipped, leaving only secondary volumes.
            if ((dir == null) || dir.equals(context.getExternalFilesDir("external"))) {
                continue;
            }
            // Example: "/storage/12AF-231C/Android/data/pkg/files/external" gives the root
            // "/storage/12AF-231C".
            int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {
                Log.w(TAG, "Unexpected external file dir: " + dir.getAbsolutePath());
            } else {
                String path = dir.getAbsolutePath().substring(0, index);
                try {
                    // Canonical form keeps prefix checks against canonical file paths consistent
                    // across symlinked mounts.
                    path = new File(path).getCanonicalPath();
                } catch (IOException e) {
                    // Keep non-canonical path.
                }
                paths.add(path);
            }
        }

        String[] result = new String[paths.size()];
        result = paths.toArray(result);

        return result;
    }

    /***
     * Get the filesystem path for a tree uri.
     * @param treeUri
     * @return The corresponding filesystem path, null if the uri is null, or the separator
     * when the volume cannot be found.
     */
    public static String getTreeUriPath(Context context, Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        // The result joins the volume mount point with the tree's document path. Example: volume
        // "/storage/12AF-231C" and id "12AF-231C:DCIM/" give "/storage/12AF-231C/DCIM".
        String volumePath = getVolumePathById(context, getVolumeId(treeUri));
        if (volumePath == null) {
            // An unknown volume yields the separator rather than null.
            return File.separator;
        }
        // Trailing separators are trimmed so callers can take the relative path at length + 1.
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        String documentPath = getTreeDocumentPath(treeUri);
        if (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }

        if (documentPath.length() > 0) {
            if (documentPath.startsWith(File.separator)) {
                return volumePath + documentPath;
            } else {
                return volumePath + File.separator + documentPath;
            }
        } else {
            return volumePath;
        }
    }

    /***
     * Get the SAF volume ID for the given Uri. This is the ID used to identify the volume(s)
     * during SAF Uri path handling.
     * @param treeUri
     * @return The volume ID (e.g., "primary" or "12AF-231C"), or null if no ID could be extracted.
     */
    public static String getVolumeId(Uri treeUri) {
        // split drops trailing empty strings, so an id made only of colons gives an empty array
        // and null.
        final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }

    /***
     * Identify a volume's mount point from its volume ID used for SAF Uri persistence.
     * @param volumeId The volume ID ("primary", or the UUID of the volume).
     * @return The mount point or null if it cannot be determined.
     */
    public static String getVolumePathById(Context context, String volumeId) {
        // Volume lookup goes through reflection; any failure along the way returns null.
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = null;
            try {
                // Either getPath or getDirectory may be absent; whichever exists is used, getPath
                // first.
                getPath = storageVolumeClazz.getMethod("getPath");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Method getDirectory = null;
            try {
                getDirectory = storageVolumeClazz.getMethod("getDirectory");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                final Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);
                // The id "primary" matches the primary volume regardless of its UUID.
                if (primary && "primary".equals(volumeId)) {
                    if (getPath != null) {
                        return (String) getPath.invoke(storageVolumeElement);
                    } else if (getDirectory != null) {
                        return ((File) getDirectory.invoke(storageVolumeElement)).getAbsolutePath();
                    } else {
                        return null;
                    }
                }
                if ((uuid != null) && uuid.equals(volumeId)) {
                    if (getPath != null) {
                        return (String) getPath.invoke(storageVolumeElement);
                    } else if (getDirectory != null) {
                        return ((File) getDirectory.invoke(storageVolumeElement)).getAbsolutePath();
                    } else {
                        return null;
                    }
                }
            }
            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /***
     * Helper function to distinguish how to handle a file (using SAF or direct POSIX I/O).
     * @return true if the file can be opened and written directly.
     */
    public static boolean canWriteDirectly(File file) {
        // This probe has side effects: missing parent directories are created and kept even when
        // false is returned.
        boolean preexisting = file.exists();
        File parent = file.getParentFile();
        if ((parent != null) && !parent.exists()) {
            parent.mkdirs();
        }

        // Append mode leaves an existing file's content untouched.
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            stream.flush();
        } catch (IOException e) {
            return false;
        }

        boolean canWrite = file.canWrite();
        // Only a file created by this probe is removed again.
        if (!preexisting) {
            file.delete();
        }
        return canWrite;
    }

    /***
     * Determine whether the given directory can be used for file creation.
     * @param directory
     * @return True if files can be created or were already created.
     */
    public static boolean canCreateIn(Context context, File directory) {
        if ((directory == null) || !directory.exists() || !directory.isDirectory()) {
            return false;
        }

        // The first unused name is picked: dummy_file1, dummy_file2, and so on.
        File file;
        int id = 0;
        do {
            id++;
            String fname = "dummy_file" + id;
            file = new File(directory, fname);
        } while (file.exists());

        // check write access.
        if (canWriteDirectly(file)) {
            return true;
        }

        // create through the storage access framework.
        DocumentFile uriFileInfo;
        try {
            // The directory already exists, so no parents need creating.
            uriFileInfo = findDocumentFile(context, file, false, false);
            if (uriFileInfo == null) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        // Success also requires that the document is visible through the File API. The probe
        // document is deleted in either case.
        boolean result = uriFileInfo.canWrite();
        if (result) {
            result = file.exists();
        }
        uriFileInfo.delete();
        return result;
    }

    /***
     * Create a single directory (using SAF or POSIX API directly).
     * @param context The context to use.
     * @param directory The directory to create.
     * @return True if the directory was created successfully or already existed as a directory.
     */
    public static boolean createDirectory(Context context, File directory) {
        // An existing non-directory at this path gives false.
        if (directory.exists()) {
            return directory.isDirectory();
        }

        // try direct creation.
        if (directory.mkdir()) {
            return true;
        }

        // The SAF fallback also creates any missing parents.
        DocumentFile uriFileInfo = findDocumentFile(context, directory, true, true);
        boolean doesExist = (uriFileInfo != null) && uriFileInfo.exists();
        return doesExist;
    }

    /***
     * Create the given directory and all parents, if necessary.
     * @param context The context to use.
     * @param directory The path of the directory to create.
     * @return True if the given directory and all their parents exist.
     */
    public static boolean createDirectories(Context context, File directory) {
        if (directory.exists()) {
            return directory.isDirectory();
        }

        // try direct creation.
        if (directory.mkdirs()) {
            return true;
        }

        DocumentFile uriFileInfo = findDocumentFile(context, directory, true, true);
        boolean doesExist = (uriFileInfo != null) && uriFileInfo.exists();
        return doesExist;
    }

    /**
     * When fileSize is 0 or less, or no listener is given, no progress is reported.
     */
    public static boolean copyFile(Context context, File src, File dst, SafFileHelper.ProgressListener progressListener, long fileSize) {
        OutputStream fos = null;
        try (FileInputStream fis = new FileInputStream(src)) {
            if (SafFileHelper.canWriteDirectly(dst)) {
                fos = new FileOutputStream(dst);
            } else {
                // Missing destination directories are created through SAF.
                DocumentFile uriFileInfo = SafFileHelper.findDocumentFile(context, dst, false, true);
                if (uriFileInfo != null) {
                    fos = context.getContentResolver().openOutputStream(uriFileInfo.getUri());
                }
            }

            if (fos != null) {
                byte[] buffer = new byte[128 * 1024];
                int len;
                long byteCount = 0;
                while ((len = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    byteCount += len;
                    if ((fileSize > 0) && (progressListener != null)) {
                        // Long arithmetic avoids overflow. Example: 262144 of 1048576 bytes gives
                        // 25.
                        progressListener.onProgress((int) ((byteCount * 100) / fileSize));
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when copying file from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath(), e);
            return false;
        } finally {
            // The output stream is opened outside try-with-resources, so it is closed here; close
            // failures are ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore.
                }
            }
        }

        return true;
    }

    /***
     * Copy the content of a content:// uri to a destination file.
     * @param context The Android context.
     * @param src The source uri.
     * @param dst The destination file.
     * @return True iff copying succeeded.
     */
    public static boolean copyUriToFile(Context context, Uri src, File dst) {
        // Only direct file output is used here; there is no SAF fallback for dst.
        try (InputStream in = context.getContentResolver().openInputStream(src)) {
            try (FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[128 * 1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /***
     * Delete a file or directory, falling back to SAF when direct deletion fails.
     * @param context
     * @param file
     * @return True if and only if deletion succeeded.
     */
    public static boolean deleteFile(Context context, File file) {
        // Directories are delegated to recursive deletion.
        if (file.isDirectory()) {
            return deleteRecursive(context, file, true);
        }
        if (file.delete()) {
            return true;
        }

        DocumentFile uriFileInfo = findDocumentFile(context, file, false, true);
        return (uriFileInfo != null) ? uriFileInfo.delete() : false;
    }

    /***
     * @return True if and only if the file and all subfolders were deleted.
     */
    public static boolean deleteRecursive(Context context, File fileOrDirectory, boolean rootInvolved) {
        // Failures do not stop the walk; the result is true only if everything was removed. A
        // non-directory argument returns true without deleting.
        boolean isSuccess = true;

        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // Note: list() returns null on error (such as broken symlinks).
            // In this case, only the deletion of the directory itself is attempted.
            if (children != null) {
                for (String name : children) {
                    File child = new File(fileOrDirectory, name);
                    if (child.isDirectory()) {
                        // Subdirectories are only descended when rootInvolved is set. Otherwise
                        // they remain, and the parent's deletion fails.
                        if (rootInvolved && !deleteRecursive(context, child, true)) {
                            isSuccess = false;
                        }
                    } else {
                        if (!deleteFile(context, child)) {
                            isSuccess = false;
                        }
                    }
                }
            }

            // This is attempted even after child failures, and it fails while anything remains.
            if (!deleteEmptyDirectory(context, fileOrDirectory)) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /***
     * @param path The directory to be deleted, which must be empty.
     * @return True if and only if the directory was deleted.
     */
    public static boolean deleteEmptyDirectory(Context context, File path) {
        // A missing path counts as deleted.
        if (!path.exists()) {
            return true;
        }
        if (!path.isDirectory()) {
            return false;
        }

        String[] children = path.list();
        // A null listing does not block the deletion attempt.
        if ((children != null) && (children.length > 0)) {
            return false;
        }

        if (path.delete()) {
            return true;
        }

        DocumentFile uriFileInfo = findDocumentFile(context, path, true, true);
        return (uriFileInfo != null) ? uriFileInfo.delete() : false;
    }

    /***
     * Rename the file given, falling back to copying and deleting the source.
     * @return True if and only if renaming succeeded.
     */
    public static boolean renameFile(Context context, File src, File dest) {
        // renameTo fails across mount points. In that case the file is copied, and the source is
        // deleted only after the copy succeeded.
        boolean isSuccess = src.renameTo(dest);
        if (!isSuccess) {
            isSuccess = copyFile(context, src, dest, null, 0);
            if (isSuccess) {
                isSuccess = deleteFile(context, src);
            }
        }

        return isSuccess;
    }

    /***
     * Move the contents of directory 'src' into directory 'dest'.
     * When 'dest' does not yet exist, it is created.
     * 'src' is removed and must not exist after the call anymore.
     * @return True if and only if moving succeeded.
     */
    public static boolean moveDirectory(Context context, File src, File dest) {
        boolean isSuccess = src.renameTo(dest);
        if (isSuccess) {
            return true;
        }
        // No merge into an existing destination is attempted.
        if (dest.exists()) {
            return false;
        }

        // With the same parent, an in-place SAF rename avoids copying the whole tree.
        if (src.getParent().equals(dest.getParent())) {
            DocumentFile uriFileInfo = findDocumentFile(context, src, true, true);
            if ((uriFileInfo != null) && uriFileInfo.renameTo(dest.getName())) {
                return true;
            }
        }

        if (!createDirectory(context, dest)) {
            return false;
        }

        File[] files = src.listFiles();
        if (files == null) {
            return true;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                if (!moveDirectory(context, file, new File(dest, file.getName()))) {
                    return false;
                }
            } else {
                if (!copyFile(context, file, new File(dest, file.getName()), null, 0)) {
                    return false;
                }
            }
        }

        // all files were copied.
        // now delete original tree.
        for (File file : files) {
            if (!deleteFile(context, file)) {
                return false;
            }
        }

        // src itself is removed last, once it is empty.
        return deleteFile(context, src);
    }

    /***
     * Open a (writeable) OutputStream for the given file.
     * @param context
     * @param file
     * @param append True to open file for appending, false to delete existing contents.
     * @return An OutputStream, or null if the file could not be opened.
     */
    public static OutputStream openOutputStreamFor(Context context, File file, boolean append) {
        try {
            // The probe decides between direct I/O and SAF. SAF mode "wa" appends and "w"
            // truncates. The caller must close the stream.
            if (SafFileHelper.canWriteDirectly(file)) {
                return new FileOutputStream(file, append);
            } else {
                DocumentFile uriFileInfo = SafFileHelper.findDocumentFile(context, file, false, true);
                if (uriFileInfo != null) {
                    return context.getContentResolver().openOutputStream(uriFileInfo.getUri(), append ? "wa" : "w");
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives the copied share as a percentage.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }
}
