package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Extracts a zip archive into a folder, and zips a folder. cancel() stops an extraction running
 * in another thread; it then reports failure.
 */
public class Unzipper {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /**
     * Extracts zipPath into destDir, creating folders as needed. With keepExisting, files that
     * already exist are left as they are. Entries that would land outside destDir are skipped.
     * Returns false on any error or when cancelled.
     */
    public boolean unzip(String zipPath, String destDir, boolean keepExisting) {
        File dest = new File(destDir);
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            String root = dest.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (cancelled) {
                    return false;
                }
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        return false;
                    }
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return false;
                }
                if (keepExisting && out.exists()) {
                    continue;
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buffer)) > 0) {
                        if (cancelled) {
                            return false;
                        }
                        os.write(buffer, 0, n);
                    }
                }
            }
            return !cancelled;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Zips the files under folder into zipPath. With withFolderName the entries start with the
     * folder's own name, so the archive unpacks into a folder of that name.
     */
    public void zipFolder(String folder, String zipPath, boolean withFolderName) throws IOException {
        File dir = new File(folder);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addToZip(zos, dir, withFolderName ? dir.getName() + "/" : "");
        }
    }

    private void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[64 * 1024];
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zos, f, prefix + f.getName() + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, n);
                }
            }
            zos.closeEntry();
        }
    }
}
