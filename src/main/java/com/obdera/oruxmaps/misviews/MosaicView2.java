/*
 * Shows a tiled map on a SurfaceView, drawn by a background RenderThread that sleeps until a
 * redraw is requested. Callers set the grid with setTileSource, then move and shape it with
 * setMapOffset, setImageZoom and setAngulo, which update the viewport fields under `lock`. On each
 * pass the thread copies viewPortZoom's size into viewPort and calls drawTiles. drawTiles picks a
 * new set of tile coordinates when needed and asks the TileManager for them. It then draws each
 * tile, falling back to a lower-level tile's bitmap when needed, and finally draws the pintables.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActionBarSetup;
import unnamed.BitmapUtil;
import unnamed.MosaicView;
import unnamed.Pintable;
import unnamed.Tile;
import unnamed.TileManager;

public class MosaicView2 extends SurfaceView implements SurfaceHolder.Callback, MosaicView {

    /**
     * Column 0 holds x offsets and column 1 holds y offsets; selectTiles walks them in order, so
     * their order sets which tiles are requested first.
     */
    public final static int[][] tileOffsets = ActionBarSetup.getTileOffsets();
    public final static int defaultTileSize = ActionBarSetup.getDefaultTileSize();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);// filtering
    /**
     * Guards viewPort, viewPortZoom, imageZoom and the zoom offsets, which the UI thread writes
     * and the render thread reads.
     */
    public final Object lock = new Object();
    public int mapWidth, mapHeight;
    /**
     * Replaced as a whole by addPintable and removePintable rather than changed in place, so
     * drawTiles keeps walking the set it started with.
     */
    public TreeSet<Pintable> pintables = new TreeSet<Pintable>();
    public int centerOffsetX, centerOffsetY, zoomOffsetX, zoomOffsetY;
    public boolean paused, wrapX, needsTileUpdate = true, forceRedraw, drawingPaused;

    /**
     * coords[0] holds tile x and coords[1] holds tile y; only the first tileCount entries are
     * valid.
     */
    public final MosaicView2.TileList tiles = new MosaicView2.TileList();
    public Bitmap refreshIcon;
    public RenderThread renderThread;

    // dynamic
    public int viewWidth, viewHeight, tileSize = 512, halfTileSize = 256, mapOffsetX, mapOffsetY, tileMinX, tileMinY, tileMaxXBound = -1, tileMaxYBound, maxTiles = 9, tileRadius = 3, wrapWidth, halfViewWidth, halfViewHeight;
    public TileManager tileCache;
    public float pixelsMapCursorToViewCenter, imageZoom = 1f, cursorRelativePosition = .5f;
    public boolean filtering = true;
    public OnChangeSizeListener changeSizeListener;
    public ScrollCallback scrollCallback;

    // rotation
    public int tileLevel, tileCountX, tileCountY;
    public float angle, cosAngle, sinAngle, ratioX, ratioY, halfDiagonal;
    public boolean rotationEnabled;

    // runtime
    public final Rect viewPortZoom = new Rect(), tileBounds = new Rect(), srcRect = new Rect(), dstRect = new Rect();
    public final Rect viewPort = new Rect();
    /**
     * Copied from imageZoom by the render thread under lock, so one frame uses a single scale even
     * if the zoom changes mid-draw.
     */
    public float drawScale;

    /////////////////////////////////////////////////
    // INIT
    /////////////////////////////////////////////////

    public MosaicView2(Context context) {
        super(context);
        init(context);
    }

    public MosaicView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MosaicView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public final void init(final Context context) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        resetRotation();
        // Room for 900 coordinates; selectTiles writes at most one entry per tileOffsets element,
        // capped by maxTiles.
        tiles.coords = new int[2][9 * 100];

        refreshIcon = BitmapUtil.loadBitmap(context.getResources(), R.drawable.ic_menu_refresh);

        // Drawing starts only once surfaceCreated has started the render thread.
        getHolder().addCallback(this);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /////////////////////////////////////////////////
    // PUBLIC INTERFACE
    /////////////////////////////////////////////////

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrollCallback != null)
            scrollCallback.onScrollComputed();
    }

    @Override
    public TreeSet<Pintable> getPintables() {
        return pintables;
    }

    @Override
    public float getImageZoom() {
        return imageZoom;
    }

    @Override
    public Rect getViewPortZoom() {
        return viewPortZoom;
    }

    @Override
    public float getPixelsMapCursorToViewCenter() {
        return pixelsMapCursorToViewCenter;
    }

    @Override
    public void setOnChangeSizeListener(OnChangeSizeListener changeSizeListener) {
        this.changeSizeListener = changeSizeListener;
    }

    @Override
    public void setCallWhenComputedScroll(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public float getCursorRelativePosition() {
        return cursorRelativePosition;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;

        if (paused)
            releaseTiles();

        // Wakes the render thread, which skips drawing while paused, so it repaints as soon as
        // drawing may resume.
        if (!this.paused && renderThread != null) {
            synchronized (renderThread.lock) {
                renderThread.redraw.set(true);
                renderThread.lock.notify();
            }
        }
    }

    @Override
    public void pauseDrawing() {
        drawingPaused = true;
    }

    @Override
    public void resumeDrawing() {
        drawingPaused = false;
    }

    @Override
    public void resetTileSelection() {
        // Integer.MAX_VALUE makes any minTX smaller than tileMinX, so the next getNewSetOfTiles
        // always reselects tiles.
        needsTileUpdate = true;
        tileMinX = Integer.MAX_VALUE;
    }

    @Override
    public void invalidate() {
        if (renderThread != null)
            synchronized (renderThread.lock) {
                renderThread.redraw.set(true);
                renderThread.lock.notify();
            }
        super.invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderThread = new RenderThread(this);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // Stops the loop, wakes the thread if it is waiting, then joins so it no longer touches
        // the surface after this returns; an interrupted join is retried until it succeeds.
        renderThread.setRunning(false);
        synchronized (renderThread.lock) {
            renderThread.redraw.set(true);
            renderThread.lock.notify();
        }
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }

    @Override
    public void requestRedraw() {
        forceRedraw = true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void removePintable(Pintable pintable) {
        // Copy-on-write: the current set is never changed, so a render pass already iterating it
        // is unaffected.
        TreeSet<Pintable> newTT = (TreeSet<Pintable>) pintables.clone();
        newTT.remove(pintable);
        pintables = newTT;
    }

    @Override
    public void setPintables(TreeSet<Pintable> givenPintables) {
        pintables = givenPintables;
    }

    @Override
    public void addPintable(Pintable pintable) {
        TreeSet<Pintable> newTT = (TreeSet<Pintable>) pintables.clone();
        newTT.add(pintable);
        pintables = newTT;
    }

    @Override
    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    @Override
    public void setCursorRelativePosition(float cursorRelativePosition) {
        this.cursorRelativePosition = cursorRelativePosition;
        updateCursorOffset();
        // The cursor offset moves where the viewport sits, so the viewport and zoom offsets are
        // rebuilt with the new value.
        applyViewport(viewWidth, viewHeight);
    }

    @Override
    public void setTileSource(TileManager cache, int zoomLevel, int tileCountX, int tileCountY, int[] mapOffsetXY, int maxTiles, int tileSize, int tileRadius, boolean wrapX) {
        this.drawingPaused = false;
        this.tileCache = cache;
        this.tileLevel = zoomLevel;
        this.tileCountX = tileCountX;
        this.tileCountY = tileCountY;
        this.wrapX = wrapX;
        this.tileSize = tileSize;
        // One tile wider than the count. For example tileCountX 3 and tileSize 256 give 1024, the
        // period used for wrapping in setMapOffset.
        this.wrapWidth = (tileCountX + 1) * this.tileSize;
        this.halfTileSize = tileSize >> 1;
        this.maxTiles = maxTiles;
        this.tileRadius = tileRadius;
        // Forces a fresh tile selection for the new source.
        this.tileMinX = Integer.MAX_VALUE;

        // Called last because it reads wrapWidth, which is set above.
        setMapOffset(mapOffsetXY[0], mapOffsetXY[1]);
    }

    @Override
    public void clearTileSource() {
        tileCache = null;
    }

    @Override
    public void releaseTiles() {
        tileMinX = Integer.MAX_VALUE;
        if (tileCache != null) {
            // tell tile loader not to load tiles
            tileCache.cancelPendingTiles();
            tileCache.releaseTiles();
        }
        needsTileUpdate = true;
    }

    @Override
    public void setMapOffset(int x, int y) {
        needsTileUpdate = true;

        if (wrapX) {
            // Brings negative x into range before the modulo. For example, with wrapWidth 1024, x
            // -100 becomes 924.
            while (x < 0)
                x += wrapWidth;
            mapOffsetX = x % wrapWidth;
        } else {
            mapOffsetX = x;
        }

        mapOffsetY = y;

        // correct with offset
        float value = pixelsMapCursorToViewCenter / imageZoom;
        int vpX = mapOffsetX + (int) (sinAngle * value);
        int vpY = mapOffsetY - (int) (value * cosAngle);
        synchronized (lock) {
            viewPort.offsetTo(vpX - zoomOffsetX, vpY - zoomOffsetY);
        }
    }

    @Override
    public void setImageZoom(float scale) {
        // The viewport shrinks as scale grows. With mapWidth 1000 and scale 2, decr is 0.5 and w
        // is 500, so viewPortZoom is 500 wide and zoomOffsetX becomes 250. With scale 0.5, decr is
        // -1, giving a width of 2000 and an offset of 1000.
        float decr = (scale - 1) / scale;
        int w = (int) (mapWidth * decr);
        int h = (int) (mapHeight * decr);
        synchronized (lock) {
            zoomOffsetX = (mapWidth - w);
            zoomOffsetY = (mapHeight - h);
            viewPortZoom.set(0, 0, zoomOffsetX, zoomOffsetY);
            zoomOffsetX = zoomOffsetX >> 1;
            zoomOffsetY = zoomOffsetY >> 1;
            this.imageZoom = scale;
        }
        // Re-places the viewport so that it stays centered with the new zoom offsets.
        setMapOffset(mapOffsetX, mapOffsetY);
        needsTileUpdate = true;
    }

    @Override
    public void setAngulo(float angulo) {
        synchronized (lock) {
            // The stored angle changes only when rotation is on; otherwise the previous angle is
            // normalized and reused.
            if (rotationEnabled) {
                this.angle = angulo;
            }
            // Keeps the angle within -180 to 180 degrees.
            if (angle < -180f)
                angle = angle + 360f;
            else if (angle > 180f)
                angle = angle - 360f;
            if (Aplicacion.instance.preferences.alwaysRotate && Math.abs(angulo) < 0.1f)
                angle = 0.1f;
            sinAngle = (float) Math.sin((double) angle * (Math.PI / 180d));
            cosAngle = (float) Math.cos((double) angle * (Math.PI / 180d));
            // recompute viewport
            computeViewport(viewWidth, viewHeight);
        }
        setImageZoom(imageZoom);
    }

    @Override
    public void setRotacion(boolean rotacion) {
        if (rotacion != rotationEnabled) {
            rotationEnabled = rotacion;
            // Rebuilds the viewport at the same size with the new rotationEnabled value;
            // computeViewport resets the angle when rotation is off.
            onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
            resetRotation();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size arrives before layout and would divide by zero in the ratios below.
        if (w == 0 || h == 0)
            return;
        viewWidth = w;
        viewHeight = h;

        // get display offset
        halfViewWidth = viewWidth>>1;
        halfViewHeight = viewHeight>>1;
        // For an 800x600 view, half sizes are 400 and 300, so halfDiagonal is 500, ratioX 0.8 and
        // ratioY 0.6.
        halfDiagonal = (float) Math.sqrt(halfViewWidth*halfViewWidth+halfViewHeight*halfViewHeight);
        ratioX = halfViewWidth * 1f/ halfDiagonal;
        ratioY = halfViewHeight * 1f/ halfDiagonal;
        applyViewport(w, h);
        updateCursorOffset();
        notifySizeChanged();
    }

    public void drawTiles(Canvas canvas) {

        float angulo = angle;
        if (rotationEnabled || Aplicacion.instance.preferences.alwaysRotate) {
            // Rotates around the view center so the map turns opposite to the heading.
            canvas.rotate(-angulo, halfViewWidth, halfViewHeight);
        }
        // Center the map
        canvas.translate(centerOffsetX, centerOffsetY);

        // Select tiles if needed
        if (forceRedraw || (needsTileUpdate && filtering && !drawingPaused)) {
            needsTileUpdate = false;
            forceRedraw = false;
            getNewSetOfTiles();
        }

        Tile tiles[] = tileCache.getTiles();

        // Draw tiles
        int i;
        int si = this.tiles.tileCount;

        // Bounded by both the selected count and the cache's array, whichever is shorter.
        for (i = 0; i < si && i < tiles.length; i++) {

            // skip empty tiles
            Tile tile = tiles[i];
            if (tile == null)
                continue;

            // skip tiles out of viewport
            if (!tileBounds.setIntersect(tile.bounds, viewPort))
                continue;

            // try to get tile
            Bitmap tileBitmap = tile.getBitmap();
            Tile bottomEnd = null;
            int squareFactor = 0;
            int gridOffsetX = 0;
            int gridOffsetY = 0;

            // fallback to lower tiles
            if (tileBitmap == null) {
                bottomEnd = tile.lowerTile;
                if (bottomEnd != null) {
                    tileBitmap = bottomEnd.getBitmap();
                    // load from lower level
                    if (tileBitmap == null) {
                        bottomEnd = bottomEnd.lowerTile;
                        if (bottomEnd != null) {
                            tileBitmap = bottomEnd.getBitmap();
                            if (tileBitmap == null)
                                bottomEnd = null;
                        }
                    }
                    if (tileBitmap != null) {
                        // One level down gives factor 2 and two levels down give 4. For example,
                        // with tileSize 256 and tile.x 5 one level down, squareSize is 128, gridX
                        // is 1 and gridOffsetX is 128, selecting the right half of the lower
                        // bitmap.
                        squareFactor = (tile.level - bottomEnd.level) << 1;
                        int squareSize = tileSize / squareFactor;
                        int gridX = tile.x % squareFactor;
                        int gridY = tile.y % squareFactor;
                        gridOffsetX = gridX * squareSize;
                        gridOffsetY = gridY * squareSize;
                    }
                }
            } else {
                bottomEnd = tile;
            }

            if (tileBitmap != null && !tileBitmap.isRecycled()) {
                drawTile(tileBitmap, canvas,
                        -tile.bounds.left, -tile.bounds.top,
                        squareFactor, gridOffsetX, gridOffsetY);
            } else {
                if (tileCache.showsLoadingIcon()) {
                    // draw waiting icon
                    canvas.drawBitmap(refreshIcon,
                            (halfTileSize + tile.bounds.left - viewPort.left) * drawScale,
                            (halfTileSize + tile.bounds.top - viewPort.top) * drawScale, null);
                }
            }

            // free references of the tile whose bitmap was used
            if (bottomEnd != null) {
                // Releases the tile whose bitmap was used, which may be the lower fallback tile
                // rather than the tile itself.
                bottomEnd.release();
            }
        }

        // Pintables draw in map pixels, so the canvas is scaled once; passes 1 and 2 let every
        // pintable draw a first layer before any draws its second.
        canvas.scale(drawScale,drawScale);
        for (i=1;i<3;i++) {
            for (Pintable po : pintables){
                po.draw(canvas, i, viewPort.left, viewPort.top,centerOffsetX,centerOffsetY,angulo,drawScale);
            }
        }

    }

    public final void updateCursorOffset() {
        // offset between map cursor and map center
        pixelsMapCursorToViewCenter = (viewHeight * cursorRelativePosition) - (viewHeight >> 1);
    }

    private void getNewSetOfTiles() {

        // One tile of margin on each side. When wrapping, x has no lower bound, so negative tile
        // columns are allowed. For example, viewport left 300, right 1100 and tileSize 256 give
        // columns 0 to 5 before clamping to tileCountX.
        int minTX = Math.max(wrapX ? Integer.MIN_VALUE + 1 : 0, viewPort.left / tileSize - 1);
        int maxTX = Math.min(viewPort.right / tileSize + 1, wrapX ? Integer.MAX_VALUE : tileCountX);
        int minTY = Math.max(0, viewPort.top / tileSize - 1);
        int maxTY = Math.min(tileCountY, viewPort.bottom / tileSize + 1);

        // Only update tile list if needed
        if (minTX < tileMinX || minTY < tileMinY ||
                maxTX > tileMaxXBound || maxTY > tileMaxYBound) {
            // tell loader to stop loading removed tiles
            tileCache.cancelPendingTiles();
            selectTiles(minTX, maxTX, minTY, maxTY);
            tileCache.requestTiles(tileLevel, tiles.coords, tiles.tileCount);
        }
        needsTileUpdate = false;
    }

    public final void selectTiles(int minTX, int maxTX, int minTY, int maxTY) {
        // The center of the range, used as the origin of the tileOffsets walk.
        int x = (maxTX + minTX) >> 1;
        int y = (maxTY + minTY) >> 1;
        int numNeededTiles = (maxTX - minTX + 1) * (maxTY - minTY + 1);
        numNeededTiles = Math.min(numNeededTiles, maxTiles);
        // When too many tiles are needed, the range shrinks to a square around the center. For
        // example, tileRadius 3 gives dxy 1, so the range becomes 3x3.
        if (numNeededTiles < (maxTX - minTX + 1) * (maxTY - minTY + 1)) {
            int dxy = tileRadius >> 1;
            minTX = x - dxy;
            maxTX = x + dxy;
            minTY = y - dxy;
            maxTY = y + dxy;
        }

        // Shifts the offsets so the first one lands on the center tile.
        int radiusX = x - tileOffsets[0][0];
        int radiusY = y - tileOffsets[1][0];
        int idx = 0;
        for (int i = 0; i < tileOffsets[0].length; i++) {
            x = radiusX + tileOffsets[0][i];
            y = radiusY + tileOffsets[1][i];
            if (x >= minTX && x <= maxTX && y >= minTY && y <= maxTY) {
                tiles.coords[0][idx] = x;
                tiles.coords[1][idx] = y;
                idx++;
                // Stops once maxTiles coordinates have been collected; offsets outside the range
                // are skipped without counting.
                if (idx == numNeededTiles)
                    break;
            }
        }

        // Saved so getNewSetOfTiles can tell whether a later viewport still falls inside this
        // selection.
        tileMaxXBound = maxTX;
        tileMaxYBound = maxTY;
        tileMinX = minTX;
        tileMinY = minTY;
        tiles.tileCount = idx;
    }

    public final void drawTile(Bitmap tile, Canvas canvas, int dstOffsetX, int dstOffsetY,
                          int squareFactor, int gridOffsetX, int gridOffsetY) {

        // select source
        srcRect.set(tileBounds);
        srcRect.offset(dstOffsetX, dstOffsetY);

        dstRect.set(tileBounds);
        dstRect.offset(-viewPort.left, -viewPort.top);
        // The destination is in screen pixels, so viewport-relative map pixels are scaled by
        // drawScale.
        dstRect.set((int) (dstRect.left * drawScale), (int) (dstRect.top * drawScale), (int) (dstRect.right * drawScale), (int) (dstRect.bottom * drawScale));

        if (squareFactor > 1) {
            // For a fallback bitmap, local coordinates are shrunk by the factor and shifted to
            // this tile's sub-square. With factor 2 and grid offset 128, the local range 0 to 256
            // maps to 128 to 256.
            srcRect.left /= squareFactor;
            srcRect.right /= squareFactor;
            srcRect.top /= squareFactor;
            srcRect.bottom /= squareFactor;
            srcRect.offset(gridOffsetX, gridOffsetY);
        }
        // draw tile
        try {
            // Filtering is dropped while drawing is paused.
            canvas.drawBitmap(tile, srcRect, dstRect, filtering && !drawingPaused ? paint : null);
        } catch (Exception e) {

        }
    }

    public final void resetRotation() {
        // With alwaysRotate set, the angle rests at 0.1 instead of 0, matching the small-angle
        // rule in setAngulo.
        if (Aplicacion.instance.preferences.alwaysRotate) {
            angle = 0.1f;
        } else {
            angle = 0;
        }

        sinAngle = 0;
        cosAngle = 1;
    }

    public final void computeViewport(int w, int h) {

        if (!rotationEnabled) {
            // disable
            resetRotation();
        }

        // Above 0.1 degrees, the map area becomes the bounding box of the rotated view. For
        // 800x600 at 90 degrees this gives w 600 and h 800; at 45 degrees both are about 990.
        if (Math.abs(angle) > 0.1f) {
            // rotated viewport
            double rcosY = cosAngle * ratioY;
            double rsinX = sinAngle * ratioX;
            double rcosX = cosAngle * ratioX;
            double rsinY = sinAngle * ratioY;
            h = (int) (halfDiagonal * 2d * Math.max(Math.abs(rcosY - rsinX), Math.abs(-rsinX - rcosY)));
            w = (int) (halfDiagonal * 2d * Math.max(Math.abs(rcosX + rsinY), Math.abs(rcosX - rsinY)));
        }
        mapHeight = h;
        mapWidth = w;
        zoomOffsetX = w >> 1;
        zoomOffsetY = h >> 1;
        // Unary minus binds before the shift, so this is -((w - viewWidth) >> 1). For w 990 and
        // viewWidth 800 it gives -95, which centers the larger map area on the view.
        centerOffsetX = -(w - viewWidth >> 1);
        centerOffsetY = -(h - viewHeight >> 1);
        viewPortZoom.set(0, 0, w, h);
        // Stores the larger side in the shared preferences.
        Aplicacion.instance.preferences.maxViewportSize = Math.max(w, h);
    }

    public final void applyViewport(int w, int h) {
        float zoom;
        synchronized (lock) {
            computeViewport(w, h);
            zoom = imageZoom;
            // imageZoom is set to 1 so that it matches the unzoomed viewPortZoom that
            // computeViewport just built.
            imageZoom = 1;
        }
        // Zooms between 0.9 and 1.1 are not reapplied, so they end up as 1.
        if (zoom > 1.1f || zoom < 0.9f)
            setImageZoom(zoom);
    }

    public final void notifySizeChanged() {
        if (changeSizeListener != null) {
            changeSizeListener.onSizeChanged();
        }
    }

    public static class TileList {
        public int[][] coords;
        public int tileCount;

        public TileList() {
        }
    }

    /////////////////////////////////////////////////
    // THREAD CLASS
    /////////////////////////////////////////////////

    public class RenderThread extends Thread {
        public final MosaicView2 view;
        public final SurfaceHolder holder;
        public final Object lock = new Object();
        public final AtomicBoolean redraw = new AtomicBoolean();
        public boolean running = false;

        public RenderThread(MosaicView2 view) {
            this.view = view;
            this.holder = view.getHolder();
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            while (running) {
                synchronized (lock) {
                    // Cleared before drawing, so any request made during this pass leaves the flag
                    // set and skips the wait below.
                    redraw.set(false);
                }

                Surface surface = holder.getSurface();

                if (!paused && tileCache != null && surface != null && surface.isValid()) {
                    Canvas canvas = null;
                    try {
                        canvas = holder.lockCanvas(null);
                        if (canvas != null) {
                            canvas.drawColor(view.tileCache.getBackgroundColor());
                            synchronized (MosaicView2.this.lock) {
                                // Copies the zoomed size into viewPort but keeps its current
                                // top-left corner, so drawTiles sees a consistent rectangle.
                                drawScale = imageZoom;
                                int vpLeft = viewPort.left, vpTop = viewPort.top;
                                viewPort.set(viewPortZoom);
                                viewPort.offsetTo(vpLeft, vpTop);
                            }
                            view.drawTiles(canvas);
                        } else {
                            // no canvas available yet, retry without waiting
                            continue;
                        }
                    } finally {
                        try {
                            if (canvas != null) {
                                holder.unlockCanvasAndPost(canvas);
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                if (running) {
                    try {

                        synchronized (lock) {
                            // Waits only when no redraw was requested since the pass began;
                            // invalidate, setPaused and surfaceDestroyed set the flag and notify.
                            if (!redraw.get()) {
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException ignored) {
                        // we will try it again and again...
                    }
                }
            }
        }
    }

}
