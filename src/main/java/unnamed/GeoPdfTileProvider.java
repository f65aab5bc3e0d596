/*
 * Shows a GeoPDF map as tiles by drawing one decoded page image. onStart opens the PDF on the
 * worker pool and stores the largest image of the first page in page. getBitmap waits for that
 * task, then scales the image to the requested level's pixel size and shifts it by the tile's
 * offset into a bitmap of the map's tile size. enqueue calls getBitmap on the caller's thread and
 * either delivers the tile or reports it failed; onStop drops the image.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The tiles of a GeoPDF map (GeoPdfLoader): the largest image of the first page, stretched over the
 * page (as raster GeoPDFs hold their map), drawn at each level's size and cut into tiles of the
 * map's tile size. Reads JPEG images and 8-bit RGB or grey ones, plain or deflated.
 */
public class GeoPdfTileProvider extends AbstractTileLoader {
    /**
     * Volatile because the worker pool writes it and tile requests read it; it stays null until
     * the open task finishes, and also when opening fails.
     */
    public volatile Bitmap page;
    /**
     * getBitmap blocks on this, so tiles asked for before the PDF is decoded wait for it instead
     * of failing.
     */
    public Future openTask;

    public GeoPdfTileProvider(MapSource source) {
        super(source);
    }

    @Override
    protected boolean onStart() {
        final File file = new File(source.getPath());
        // With no file the start fails at once and no work is submitted.
        if (!file.exists()) return false;
        openTask = Aplicacion.instance.getWorkerPool().submit(() -> {
            // The document is closed after the image is decoded; any error is only logged, page
            // stays null and every tile then fails.
            try (PdfDocument doc = PdfDocument.open(new FileInputStream(file))) {
                page = largestImage(doc.getPage(0).getPdfPage().getDictionary());
            } catch (Exception e) {
                Log.w("GeoPdfTileProvider", "Cannot open map " + file, e);
            }
        });
        return true;
    }

    /** The largest image among the page's XObjects, or null. */
    public static Bitmap largestImage(PdfDictionary pageDict) {
        // Resources may be inherited from parent page-tree nodes, and either it or the XObject
        // entries may be indirect references, which are resolved first.
        CosBase resources = PdfPage.getInheritableAttribute(pageDict, PdfName.of("Resources"));
        if (resources instanceof CosObject) resources = ((CosObject) resources).getObject();
        if (!(resources instanceof PdfDictionary)) return null;
        CosBase xobjects = ((PdfDictionary) resources).getItem("XObject");
        if (!(xobjects instanceof PdfDictionary)) return null;
        PdfStream best = null;
        for (CosBase value : ((PdfDictionary) xobjects).getValues()) {
            if (value instanceof CosObject) value = ((CosObject) value).getObject();
            if (!(value instanceof PdfStream)) continue;
            PdfStream s = (PdfStream) value;
            if (!PdfName.of("Image").equals(s.getItem(PdfName.Subtype))) continue;
            // Images are ranked by Width × Height, with 0 for a missing entry; on a tie the one
            // met first is kept.
            if (best == null || s.getInt(PdfName.of("Width"), 0) * s.getInt(PdfName.of("Height"), 0)
                    > best.getInt(PdfName.of("Width"), 0) * best.getInt(PdfName.of("Height"), 0)) best = s;
        }
        return best == null ? null : decodeImage(best);
    }

    public static Bitmap decodeImage(PdfStream image) {
        CosBase filter = image.getItem(PdfName.FILTER);
        // Only the first filter of a filter array is looked at to spot JPEG data.
        if (filter instanceof PdfArray && ((PdfArray) filter).size() > 0) filter = ((PdfArray) filter).getItem(0);
        // JPEG streams are handed to BitmapFactory undecoded, since it reads the JPEG bytes
        // itself.
        if (PdfName.of("DCTDecode").equals(filter))
            return BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        int width = image.getInt(PdfName.of("Width"), 0), height = image.getInt(PdfName.of("Height"), 0);
        if (image.getInt(PdfName.of("BitsPerComponent"), 8) != 8 || width <= 0 || height <= 0) return null;
        // Any colour space other than DeviceGray is read as three samples per pixel.
        int samples = PdfName.of("DeviceGray").equals(image.getItem("ColorSpace")) ? 1 : 3;
        byte[] data = image.getDecoded();
        // Too few bytes gives null instead of reading past the end: a 100 × 50 RGB image needs
        // 15000 bytes.
        if (data.length < width * height * samples) return null;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int r = data[i * samples] & 255;
            int g = samples == 3 ? data[i * samples + 1] & 255 : r;
            int b = samples == 3 ? data[i * samples + 2] & 255 : r;
            // Pixels are opaque; a grey sample is copied into red, green and blue.
            colors[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onStop() {
        // After stop every tile fails until the provider is started again.
        page = null;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    public void enqueue(Tile tile) {
        Bitmap b = getBitmap(tile, 0);
        if (b != null) deliverTile(b, tile);
        else notifyTileFailed(tile);
    }

    @Override
    public void enqueueAll(List tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void setLoadListener(TileLoadListener listener) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public Bitmap getBitmap(Tile tile, int worker) {
        try {
            // A failed or interrupted open is ignored here; page is then null and the tile fails.
            if (openTask != null) openTask.get();
        } catch (Exception ignored) {
        }
        Bitmap image = page;
        if (image == null) return null;
        for (TileInfo level : source.tiles) {
            if (level.tileId != tile.zoom) continue;
            int size = source.getTileSize();
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Matrix m = new Matrix();
            // The scale maps the whole image onto the level's full pixel size: an image 2000 wide
            // on a level 1000 wide scales by 0.5, and tile column 2 of size 256 is shifted left by
            // 512.
            m.setScale((float) level.tileWidth / image.getWidth(), (float) level.tileHeight / image.getHeight());
            m.postTranslate(-tile.column * size, -tile.row * size);
            new Canvas(out).drawBitmap(image, m, null);
            return out;
        }
        // No level with the tile's zoom gives no tile.
        return null;
    }
}
