package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

/**
 * A TIFF image read by regions: its first image directory (the full-size image), decoded as
 * GeoTiffTileProvider decodes a GeoTIFF's strips or tiles.
 */
public class TiffSource extends ImageSource {
    public ImageFileDirectory directory;

    public TiffSource(String path) {
        super(path);
    }

    @Override
    public boolean open(boolean requiresAlpha, boolean highQuality) {
        try {
            List<ImageFileDirectory> dirs = TiffFileParser.parse(new FileDataSource(new File(path))).getItems();
            directory = dirs.isEmpty() || dirs.get(0).decompressor == null ? null : dirs.get(0);
        } catch (Exception e) {
            directory = null;
        }
        return directory != null;
    }

    @Override
    public void release() {
        directory = null;
    }

    @Override
    public int getHeight() {
        return directory.getImageLength().intValue();
    }

    @Override
    public int getWidth() {
        return directory.getImageWidth().intValue();
    }

    @Override
    public Bitmap decodeFull() {
        if (directory == null && !open(true, true)) return null;
        return decodeTile(0, 0, getWidth(), getHeight());
    }

    // Returns null when nothing is open or decoding fails.
    @Override
    public Bitmap decodeTile(int left, int top, int right, int bottom) {
        try {
            return directory == null ? null : GeoTiffTileProvider.decodeRegion(directory, left, top, right - left, bottom - top);
        } catch (Exception e) {
            return null;
        }
    }
}
