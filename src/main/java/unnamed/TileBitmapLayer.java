package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Supplies map tile bitmaps read from one raster file through a RasterReader. The constructor maps
 * each source tile level to the reader's index in reverse order. onStart opens the reader on the
 * worker pool and keeps the Future; getBitmap waits on that Future before decoding, and onStop
 * closes the reader on the worker pool once opening has finished. When the file's tiles are
 * smaller than 256 pixels, getBitmap stitches several of them into one larger bitmap.
 */
public class TileBitmapLayer extends AbstractTileLoader {
    public RasterReader tileReader;
    public int[] tileIndexByLevel = new int[22];
    public int scaleFactor = 1;
    public Future tileLoadFuture;


    public TileBitmapLayer(MapSource t) {
        super(t);
        int ozfIndex = t.tiles.length - 1;
        // Indexes run backwards: tileIds 10, 11, 12 map to 2, 1, 0; a tileId must be below 22 to
        // fit the array.
        for (int i = 0; i < source.tiles.length; i++, ozfIndex--) {
            tileIndexByLevel[source.tiles[i].tileId] = ozfIndex;
        }

        try {

            tileReader = new RasterReader(new File(t.getPath()));
        } catch (Exception e) {

        }
    }

    /**
     * Shares the instance lock with getBitmap, so the reader is never closed while a tile is being
     * decoded.
     */
    private synchronized void closeReader() {
        try {
            if (tileReader == null || !tileReader.opened) return;
            tileReader.unload();
            tileReader.close();
        } catch (Exception ign) {
        }
    }

    private void waitAndCloseReader(Future f) {
        awaitFuture(f);
        closeReader();
    }

    private void openReader() {
        try {
            tileReader.open();
            if (tileReader.tileSize>0) {
                // Example: tileSize 128 gives 2; 100 gives 2 but 256 % 100 is not 0, so the factor
                // stays 1; sizes over 256 give 0 and are ignored.
                int scalefactor = 256 / tileReader.tileSize;
                if (scalefactor > 0 && (256 % tileReader.tileSize == 0)) this.scaleFactor = scalefactor;
            }
        } catch (Exception ign) {
        }
        tileLoadFuture = null;
    }

    private void awaitFuture(Future f) {
        if (f==null) return;
        try {
            f.get();
        } catch (Exception ign) {
        }
    }

    @Override
    protected void onCancel() {

    }



    @Override
    protected void onStop() {
        // Capturing the Future makes the close wait for the open that is in progress, even if
        // tileLoadFuture changes later.
        final Future future=tileLoadFuture;
        Aplicacion.instance.getWorkerPool().submit(()->waitAndCloseReader(future));
    }

    @Override
    public void enqueue(Tile tile) {
        // Decoding happens synchronously on the calling thread, and a null bitmap is simply not
        // delivered.
        Bitmap b = getBitmap(tile, 0);
        if (b != null) deliverTile(b, tile);
    }

    @Override
    protected boolean onStart() {
        File qq = new File(source.getPath());
        try {
            if (qq.exists() && tileReader != null) {
                tileLoadFuture= Aplicacion.instance.getWorkerPool().submit(this::openReader);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    @Override
    public synchronized Bitmap getBitmap(Tile tile, int recursividad) {
        awaitFuture(tileLoadFuture);
        Bitmap ret = null;
        int ti = tileIndexByLevel[tile.zoom];
        // With factor 2 and 128-pixel source tiles, one 256x256 bitmap is filled from a 2x2 block
        // starting at column*2, row*2; blocks that fail to decode stay transparent.
        if (scaleFactor > 1) {
            ret = BitmapUtils.createBitmap(tileReader.tileSize * scaleFactor, tileReader.tileSize * scaleFactor, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ret);
            c.drawARGB(0, 255, 255, 255);
            for (int x = 0; x < scaleFactor; x++) {
                for (int y = 0; y < scaleFactor; y++) {
                    try {
                        if (tileReader.tiles != null) {
                            Bitmap b = tileReader.tiles[ti].decodeBitmap(tile.column * scaleFactor + x, tile.row * scaleFactor + y);
                            if (b != null)
                                c.drawBitmap(b, x * tileReader.tileSize, y * tileReader.tileSize, null);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            try {
                if (tileReader.tiles != null)
                    ret = tileReader.tiles[ti].decodeBitmap(tile.column, tile.row);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @Override
    public void enqueueAll(List tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void setLoadListener(TileLoadListener tileListener) {
        throw new RuntimeException("no implementado");
    }
}
