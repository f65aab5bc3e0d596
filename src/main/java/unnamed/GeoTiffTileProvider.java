/*
 * Shows a GeoTIFF map as tiles read straight from the file's image data. onStart parses the file
 * on the worker pool into its image directories. getBitmap waits for that, picks the directory as
 * wide as the tile's level, and turns the tile's row and column into a pixel origin. decodeRegion
 * then decompresses each strip or tile overlapping that area, undoes the predictor and copies the
 * samples into ARGB pixels. enqueue runs this on the caller's thread.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The tiles of a GeoTIFF map (GeoTiffLoader): each level is one image directory of the file, cut
 * into tiles of the map's tile size; what lies beyond the image stays transparent. Reads 8-bit grey,
 * RGB and RGBA samples, interleaved, in strips or tiles, with the compressions the directory
 * knows and the horizontal predictor.
 */
public class GeoTiffTileProvider extends AbstractTileLoader {
    /**
     * Volatile because the worker pool writes it and tile requests read it; null before parsing
     * finishes, after a failed parse and after stop.
     */
    public volatile List<ImageFileDirectory> directories;
    public Future openTask;

    public GeoTiffTileProvider(MapSource source) {
        super(source);
    }

    @Override
    protected boolean onStart() {
        final File file = new File(source.getPath());
        if (!file.exists()) return false;
        openTask = Aplicacion.instance.getWorkerPool().submit(() -> {
            try {
                // A parse error leaves directories null, so every tile then fails.
                directories = TiffFileParser.parse(new FileDataSource(file)).getItems();
            } catch (Exception ignored) {
            }
        });
        return true;
    }

    @Override
    protected void onStop() {
        directories = null;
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

    /** The directory of a level: the one as wide as the level's image. */
    public ImageFileDirectory directoryFor(int tileId) {
        List<ImageFileDirectory> dirs = directories;
        if (dirs == null) return null;
        for (TileInfo level : source.tiles) {
            if (level.tileId != tileId) continue;
            // Levels and directories are matched by width only; the first directory as wide as the
            // level wins.
            for (ImageFileDirectory d : dirs)
                if (d.getImageWidth().intValue() == level.tileWidth) return d;
        }
        return null;
    }

    @Override
    public Bitmap getBitmap(Tile tile, int worker) {
        try {
            if (openTask != null) openTask.get();
            ImageFileDirectory dir = directoryFor(tile.zoom);
            // A directory without a decompressor has a compression that cannot be read, so its
            // tiles fail.
            if (dir == null || dir.decompressor == null) return null;
            int size = source.getTileSize();
            // The tile's first pixel: with size 256, column 3 and row 1 start at (768, 256).
            int x0 = tile.column * size, y0 = tile.row * size;
            // A tile wholly past the image is no tile, not a transparent one.
            if (x0 >= dir.getImageWidth().intValue() || y0 >= dir.getImageLength().intValue()) return null;
            return decodeRegion(dir, x0, y0, size, size);
        } catch (Exception e) {
            return null;
        }
    }

    /** The w x h pixels of the directory's image from x0, y0; what lies beyond the image stays transparent. */
    public static Bitmap decodeRegion(ImageFileDirectory dir, int x0, int y0, int w, int h) throws IOException {
        int width = dir.getImageWidth().intValue();
        int height = dir.getImageLength().intValue();
        Object spp = dir.getValue(GeoKey.SamplesPerPixel);
        // A missing SamplesPerPixel means one sample, grey.
        int samples = spp == null ? 1 : ((Number) spp).intValue();
        Object photometric = dir.getValue(GeoKey.PhotometricInterpretation);
        // Photometric value 0 is WhiteIsZero, so samples are inverted further down.
        boolean whiteIsZero = photometric != null && ((Number) photometric).intValue() == 0;
        Object predictor = dir.getValue(GeoKey.Predictor);
        int chunkW = dir.tiled ? dir.getNumber(GeoKey.TileWidth).intValue() : width;
        // Strips span the full width and hold RowsPerStrip rows each, so both layouts are read as
        // a grid of chunks.
        int chunkH = dir.tiled ? dir.getNumber(GeoKey.TileLength).intValue() : dir.getRowsPerStrip().intValue();
        Object offsets = dir.getValue(dir.tiled ? GeoKey.TileOffsets : GeoKey.StripOffsets);
        Object counts = dir.getValue(dir.tiled ? GeoKey.TileByteCounts : GeoKey.StripByteCounts);
        // Chunks per row, rounded up: width 1000 with chunks 256 wide gives 4; strips always give
        // 1.
        int across = (width + chunkW - 1) / chunkW;
        int[] colors = new int[w * h];
        // Only chunks meeting the region are read: y0 256, h 256 and 64-row chunks give chunk rows
        // 4 to 7.
        for (int cy = y0 / chunkH; cy * chunkH < Math.min(height, y0 + h); cy++) {
            for (int cx = x0 / chunkW; cx * chunkW < Math.min(width, x0 + w); cx++) {
                // Chunk offsets and byte counts are listed row by row, so for strips the index is
                // simply the strip number.
                int index = cy * across + cx;
                int start = (int) valueAt(offsets, index);
                // The compressed bytes are cut from the file data at the chunk's offset and
                // decoded with the file's byte order.
                byte[] data = dir.decompressor.decode(Arrays.copyOfRange(dir.source.data, start, start + (int) valueAt(counts, index)), dir.source.order);
                // Predictor 2, horizontal differencing, is undone on 8-bit samples in rows chunkW
                // wide.
                if (predictor != null && ((Number) predictor).intValue() == 2) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
                    TiffPredictor.applyPredictor(2, samples, 8, chunkW, new ByteArrayInputStream(data), out);
                    data = out.toByteArray();
                }
                for (int py = 0; py < chunkH; py++) {
                    int y = cy * chunkH + py;
                    if (y < y0 || y >= y0 + h || y >= height) continue;
                    for (int px = 0; px < chunkW; px++) {
                        int x = cx * chunkW + px;
                        // Chunk rows are chunkW wide even in edge chunks that reach past the
                        // image, so the offset uses chunkW and not the image width.
                        int at = (py * chunkW + px) * samples;
                        // Pixels outside the region or the image are skipped, and so are those
                        // past the decoded data, as in a short last strip.
                        if (x < x0 || x >= x0 + w || x >= width || at + samples > data.length) continue;
                        int r = data[at] & 255;
                        int g = samples >= 3 ? data[at + 1] & 255 : r;
                        int b = samples >= 3 ? data[at + 2] & 255 : r;
                        // With two or four samples the last one is alpha; grey with alpha takes
                        // its grey from the first sample.
                        int a = samples == 4 || samples == 2 ? data[at + samples - 1] & 255 : 255;
                        if (whiteIsZero) r = g = b = 255 - r;
                        // Pixels never written stay 0 and so are transparent.
                        colors[(y - y0) * w + x - x0] = (a << 24) | (r << 16) | (g << 8) | b;
                    }
                }
            }
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /** One value of a tag holding one number or a list of them. */
    public static long valueAt(Object value, int index) {
        // A single value serves every index; a list is read at the index.
        return ((Number) (value instanceof List ? ((List) value).get(index) : value)).longValue();
    }
}
