package unnamed;

import android.graphics.Bitmap;

import java.io.FileInputStream;

/**
 * A PDF read as an image: the largest image of its first page, as GeoPdfTileProvider reads a
 * raster GeoPDF, cut by regions.
 */
public class PdfSource extends ImageSource {
    public Bitmap page;

    public PdfSource(String path) {
        super(path);
    }

    @Override
    public boolean open(boolean requiresAlpha, boolean highQuality) {
        try (PdfDocument doc = PdfDocument.open(new FileInputStream(path))) {
            page = doc == null ? null : GeoPdfTileProvider.largestImage(doc.getPage(0).getPdfPage().getDictionary());
        } catch (Exception e) {
            page = null;
        }
        return page != null;
    }

    @Override
    public void release() {
        page = null;
    }

    @Override
    public int getHeight() {
        return page.getHeight();
    }

    @Override
    public int getWidth() {
        return page.getWidth();
    }

    @Override
    public Bitmap decodeFull() {
        if (page == null && !open(true, true)) return null;
        return page;
    }

    // Returns null when nothing is open or the region leaves the image.
    @Override
    public Bitmap decodeTile(int left, int top, int right, int bottom) {
        try {
            return page == null ? null : Bitmap.createBitmap(page, left, top, right - left, bottom - top);
        } catch (Exception e) {
            return null;
        }
    }
}
