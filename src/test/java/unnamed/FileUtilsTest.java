package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copies from a path, a content address or an entry of a zip archive. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** A source that cannot be opened is reported as not found, and no empty copy is left behind. */
    @Test
    public void copyingAMissingJarEntrySaysNotFound() throws Exception {
        File zip = new File(Aplicacion.instance.getCacheDir(), "photos.kmz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("files/a.jpg"));
            out.write(new byte[]{1, 2, 3});
        }
        File dest = new File(Aplicacion.instance.getCacheDir(), "b.jpg");
        assertThrows(FileNotFoundException.class, () -> FileUtils.copyFromPath("jar://" + zip.getPath() + "!files/b.jpg", dest.getPath()));
        assertFalse(dest.exists());
    }
}
