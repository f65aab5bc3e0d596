/*
 * Chooses an ImageSource from a path's lowercased file name: PdfSource, TiffSource or, for any
 * other ending, RegionImageSource.
 */
package unnamed;

import java.io.File;
import java.util.Locale;

public abstract class PathSourceFactory {

    public static ImageSource forPath(String path) {
        String filename = new File(path).getName().toLowerCase(Locale.ROOT);
        // No dot is required, so a name like "scanpdf" also matches.
        if (filename.endsWith("pdf")) {
            return new PdfSource(path);
        } else if (filename.endsWith("tif") || filename.endsWith("tiff")) {
            return new TiffSource(path);
        } else {
            return new RegionImageSource(path);
        }
    }
}
