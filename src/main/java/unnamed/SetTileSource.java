/*
 * Loads tiles of a map set from image files on disk. The first prepare probes the file system with
 * that tile to pick one of two layouts and one of three extensions, caching basePath, subDir,
 * useDaySuffix and extension. loadTile then only formats a path and decodes it. If none of the
 * probed files exists, the extension stays null and the probe repeats on the next prepare.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.Locale;

public class SetTileSource extends AsyncLayer {
    public static final String SET_FOLDER = "set" + File.separator;

    public String basePath;
    public boolean useDaySuffix;
    public String subDir;
    /**
     * Per-zoom layout: basePath "/maps/Foo ", zoom 5, subDir "/set/Foo ", column 3, row 7 and
     * .omc2 give "/maps/Foo 05/set/Foo 05_3_7.omc2" with a forward slash separator.
     */
    public final String dayFileFormat = "%s%02d%s%02d_%d_%d%s";
    /**
     * Flat layout: basePath "/maps/set/Foo" with column 3 and row 7 gives
     * "/maps/set/Foo_3_7.omc2".
     */
    public final String plainFileFormat = "%s_%d_%d%s";
    public String extension;

    public SetTileSource(MapSource layerSource) {
        super(layerSource);
    }

    @Override
    public void prepare(Tile tile) {
        if (extension == null) resolvePaths(tile);
        super.prepare(tile);
    }

    @Override
    public boolean hasSource() {
        // Its result is not used; availability depends only on the configured set maps directory
        // existing.
        super.hasSource();
        String path = Aplicacion.instance.settings.setMapsDir;
        return new File(path).exists();
    }

    // Detects the folder layout of the set and the image extension of its tiles
    public final void resolvePaths(Tile tile) {
        basePath = source.getPath() + source.getName();
        String separator = " ";

        // A folder named after the set plus a space or hyphen and the two-digit zoom selects the
        // per-zoom layout; the matching character is kept in basePath and subDir.
        if (new File(basePath + " " + String.format(Locale.US, "%02d", tile.zoom)).exists()) {
            useDaySuffix = true;
            basePath += " ";
        } else if (new File(basePath + "-" + String.format(Locale.US, "%02d", tile.zoom)).exists()) {
            useDaySuffix = true;
            basePath += "-";
            separator = "-";
        } else {
            // Otherwise tiles are flat files under a set subfolder when one exists, else directly
            // under the source path.
            if (new File(source.getPath() + "set").exists()) {
                basePath = source.getPath() + SET_FOLDER + source.getName();
            } else {
                basePath = source.getPath() + source.getName();
            }
        }
        subDir = File.separator + SET_FOLDER + source.getName() + separator;
        String testFormat;

        if (useDaySuffix) {
            testFormat = String.format(Locale.US,
                    dayFileFormat,
                    basePath,
                    tile.zoom,
                    subDir,
                    tile.zoom,
                    tile.column,
                    tile.row,
                    ".omc2");
        } else {
            testFormat = String.format(Locale.US,
                    plainFileFormat,
                    basePath,
                    tile.column,
                    tile.row,
                    ".omc2");
        }

        // Extensions are tried in the order .omc2, .jpg, .png; the first existing file wins.
        if (new File(testFormat).exists()) {
            extension = ".omc2";
            return;
        }
        if (new File(testFormat.replace(".omc2", ".jpg")).exists()) {
            extension = ".jpg";
            return;
        }
        if (new File(testFormat.replace(".omc2", ".png")).exists()) {
            extension = ".png";
        }

    }

    @Override
    public Bitmap loadTile(Tile tile, int ts) {
        String path;

        if (useDaySuffix) {
            path = String.format(Locale.US,
                    dayFileFormat,
                    basePath,
                    tile.zoom,
                    subDir,
                    tile.zoom,
                    tile.column,
                    tile.row,
                    extension);

        } else {
            path = String.format(Locale.US,
                    plainFileFormat,
                    basePath,
                    tile.column,
                    tile.row,
                    extension);
        }
        return Tile.decodeFile(path, source.getTileSize(), source.getTileSize());
    }
}
