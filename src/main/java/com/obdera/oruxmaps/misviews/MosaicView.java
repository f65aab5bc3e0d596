/*
 * Draws a tiled map on a SurfaceView from a background render thread, with optional rotation,
 * image zoom and overlays drawn over the tiles. On the UI side, setViewSize, setImageZoom,
 * setAngle and onSizeChanged update canvasWidth/canvasHeight and viewPortZoom under lock. For each
 * frame the render thread copies viewPortZoom and imageZoom into viewport and zoomScale under that
 * same lock, then calls drawMosaic. drawMosaic calls getNewSetOfTiles, which asks the provider for
 * a new set only when the needed tile window leaves the one last filled by fillTileBuffer; it then
 * draws each tile, or a parent-tile piece or placeholder in its place. invalidate and setPaused
 * wake the thread, surfaceCreated starts it and surfaceDestroyed joins it.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.reflect.Array;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BitmapDecoder;
import unnamed.ScreenCapture;
import unnamed.Tile;
import unnamed.TileManager;
import unnamed.MapOverlay;

public class MosaicView extends SurfaceView implements SurfaceHolder.Callback, MapViewContract {

    /**
     * Row 0 holds x offsets and row 1 y offsets, read column by column; fillTileBuffer maps column
     * 0 onto the centre tile and keeps the column order as the request order.
     */
    public static final int[][] tileOffsets = ScreenCapture.getDefaultSpiral();
    public static final int maxTileSize = ScreenCapture.getScreenMaxSize();

    public final Object lock = new Object();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Bitmap placeholderBitmap;
    public boolean paused;

    /**
     * addPintable and removePintable replace this set rather than changing it, so a frame already
     * iterating the old set is not disturbed.
     */
    public TreeSet pintables = new TreeSet();
    public RenderThread renderThread;
    /**
     * While true, tiles are drawn without the filtering paint and drawMosaic skips refreshing the
     * tile set; recycle sets it, resetView and drawMap clear it.
     */
    public boolean moving;
    public float angle;
    public float sinAngle;
    public float cosAngle;
    public float unitX;
    public float unitY;
    /**
     * Set by onSizeChanged; unitX and unitY are the half view sides divided by this half diagonal,
     * used by updateViewport to size the rotated canvas.
     */
    public float halfDiagonal;
    public int halfViewWidth;
    public int halfViewHeight;
    public boolean rotationEnabled;
    public boolean forceRedraw;

    public int tileLevel;
    public int tileCountX;
    public int tileCountY;
    public boolean wrapHorizontal;
    public int worldWidth;
    /**
     * Tile coordinates sent to the provider: tiles[0] holds x, tiles[1] holds y, and only the
     * first tileCount columns are used; init allocates 900 columns.
     */
    public final TileBuffer tileBuffer = new TileBuffer();
    public TileManager tileProvider;

    public int tileSize = 512;
    public int halfTileSize = 256;
    public int maxTileCount = 9;
    public int tileRadius = 3;

    public int canvasWidth;
    public int canvasHeight;
    public int viewWidth;
    public int viewHeight;
    public int offsetX;
    public int offsetY;
    public float imageZoom = 1.0f;
    public int scrollX;
    public int scrollY;
    public int centerOffsetX;
    public int centerOffsetY;
    public float pixelsMapCursorToViewCenter;
    public float cursorRelativePosition = 0.5f;

    public ComputedScrollListener scrollListener;
    public float zoomScale;
    /**
     * Set whenever scroll, zoom or size change, so that drawMosaic rechecks the tile window on the
     * next frame.
     */
    public boolean tilesDirty = true;
    public boolean filtering = true;
    public ChangeSizeListener sizeListener;
    /**
     * Tile window last passed to fillTileBuffer. Starting maxTileX at -1 makes the first check
     * request tiles, and setting minTileX to Integer.MAX_VALUE forces the next check to request
     * again.
     */
    public int minTileX;
    public int maxTileX = -1;
    public int minTileY;
    public int maxTileY;

    public final Rect tileRect = new Rect();
    public final Rect destRect = new Rect();
    public final Rect srcRect = new Rect();
    /**
     * viewPortZoom is the map-pixel rectangle positioned by the UI side; viewport is the render
     * thread's copy, fixed for one frame.
     */
    public final Rect viewPortZoom = new Rect();
    public final Rect viewport = new Rect();

    public static class TileBuffer {
        public int[][] tiles;
        public int tileCount;

        public TileBuffer() {
        }
    }

    public class RenderThread extends Thread {
        public boolean running = false;
        public final MosaicView mosaicView;
        public final SurfaceHolder holder;
        public final Object lock = new Object();
        public final AtomicBoolean redrawNeeded = new AtomicBoolean();

        public RenderThread( MosaicView view) {
            this.mosaicView = view;
            this.holder = mosaicView.getHolder();
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            while (running) {
                synchronized (lock) {
                    // The flag is cleared before drawing, so an invalidate that arrives during the
                    // draw sets it again and the wait below is skipped instead of that request
                    // being lost.
                    redrawNeeded.set(false);
                }
                final Surface surface = holder.getSurface();
                if (!paused && tileProvider != null && surface != null && surface.isValid()) {
                    Canvas canvas = null;
                    try {
                        canvas = holder.lockCanvas(null);
                        if (canvas == null) {
                            // no canvas available: retry without waiting
                            continue;
                        }
                        canvas.drawColor(mosaicView.tileProvider.getBackgroundColor());
                        // Holding the view's lock keeps scroll, zoom and angle updates from
                        // landing halfway through a frame; viewport and zoomScale are copied once
                        // here for the whole frame.
                        synchronized (MosaicView.this.lock) {
                            zoomScale = imageZoom;
                            viewport.set(viewPortZoom);
                            mosaicView.drawMosaic(canvas);
                        }
                    } finally {
                        // Posting in finally hands a locked canvas back to the holder even if
                        // drawing throws.
                        if (canvas != null) {
                            try {
                                holder.unlockCanvasAndPost(canvas);
                            } catch (Exception e3) {
                            }
                        }
                    }
                }
                // sleep until a new frame is requested
                try {
                    synchronized (lock) {
                        // Waits only if no redraw was requested since the flag was cleared;
                        // surfaceDestroyed clears running and notifies to end the wait.
                        if (running && !redrawNeeded.get()) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Fills tileBuffer with the tiles of the window in spiral order from its middle and records
     * the window for getNewSetOfTiles. A window holding more than maxTileCount tiles is cut to
     * tileRadius>>1 tiles on each side of its middle. Example: x and y 0..4 (25 tiles),
     * maxTileCount 9, tileRadius 3: the middle is 2, the window becomes 1..3 by 1..3, and at most
     * 9 tiles are taken.
     */
    public final void fillTileBuffer( int minX,  int maxX, int minY,  int maxY) {
        int count = 0;
        int midX = (minX + maxX) >> 1;
        int midY = (minY + maxY) >> 1;
        int total = ((maxX - minX) + 1) * ((maxY - minY) + 1);
        int limit = maxTileCount;
        if (total > limit) {
            minX = midX - (tileRadius >> 1);
            maxX = (tileRadius >> 1) + midX;
            minY = midY - (tileRadius >> 1);
            maxY = (tileRadius >> 1) + midY;
        } else {
            limit = total;
        }
        // walk the spiral of offsets starting at the centre tile
        int x0 = midX - tileOffsets[0][0];
        // Subtracting the first offset maps column 0 of tileOffsets onto the middle tile, so the
        // nearest tiles are requested first.
        int y0 = midY - tileOffsets[1][0];
        for (int i = 0; i < tileOffsets[0].length; i++) {
            int x = x0 + tileOffsets[0][i];
            int y = tileOffsets[1][i] + y0;
            if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
                tileBuffer.tiles[0][count] = x;
                tileBuffer.tiles[1][count] = y;
                // Stops at limit; otherwise the count is bounded by the spiral length and the
                // window size.
                if (++count == limit) {
                    break;
                }
            }
        }
        maxTileX = maxX;
        maxTileY = maxY;
        minTileX = minX;
        minTileY = minY;
        tileBuffer.tileCount = count;
    }

    @Override
    public void recycle() {
        moving = true;
    }

    @Override
    public void pauseDrawing() {
        tilesDirty = true;
        minTileX = Integer.MAX_VALUE;
    }

    @Override
    public void reset() {
        tileProvider = null;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrollListener != null) {
            scrollListener.onComputedScroll();
        }
    }

    @Override
    public void stopAnimation() {
        minTileX = Integer.MAX_VALUE;
        if (tileProvider != null) {
            tileProvider.cancelPendingTiles();
            tileProvider.releaseTiles();
        }
        tilesDirty = true;
    }

    @Override
    public boolean isReady() {
        return paused;
    }

    @Override
    public void addPintable( MapOverlay pintable) {
        TreeSet set = (TreeSet) pintables.clone();
        set.add(pintable);
        pintables = set;
    }

    @Override
    public void clearPintables() {
        forceRedraw = true;
    }

    @Override
    public float getCursorRelativePosition() {
        return cursorRelativePosition;
    }

    @Override
    public float getImageZoom() {
        return imageZoom;
    }

    @Override
    public TreeSet<MapOverlay> getPintables() {
        return pintables;
    }

    @Override
    public float getPixelsMapCursorToViewCenter() {
        return pixelsMapCursorToViewCenter;
    }

    @Override
    public Rect getViewPortZoom() {
        return viewPortZoom;
    }

    @Override
    public void resetView() {
        moving = false;
    }

    @Override
    public void setViewSize( int viewX,  int viewY) {
        tilesDirty = true;
        if (wrapHorizontal) {
            while (viewX < 0) {
                viewX += worldWidth;
            }
            this.scrollX = viewX % worldWidth;
        } else {
            this.scrollX = viewX;
        }
        this.scrollY = viewY;
        // Example: a cursor offset of 200 at zoom 2 is 100 map pixels; at angle 0 (sin 0, cos 1)
        // the viewport centre moves 100 up, so the scroll point shows 200 screen pixels below the
        // centre.
        float correction = pixelsMapCursorToViewCenter / imageZoom;
        viewX = scrollX + ((int) (sinAngle * correction));
        viewY -= (int) (cosAngle * correction);
        synchronized (lock) {
            viewPortZoom.offsetTo(viewX - centerOffsetX, viewY - centerOffsetY);
        }
    }

    @Override
    public void invalidate() {
        // The flag is set and notified under the thread's lock, so the wake cannot fall between
        // the thread's check and its wait.
        if (renderThread != null) {
            synchronized (renderThread.lock) {
                renderThread.redrawNeeded.set(true);
                renderThread.lock.notify();
            }
        }
        super.invalidate();
    }

    @Override
    public void drawMap( TileManager tileProvider,  int zoom,  int tileCountX,  int tileCountY,  int[] scrollPos,  int maxTileSize, int tileSize,  int tileRadius,  boolean wrapLongitudeI) {
        moving = false;
        this.tileProvider = tileProvider;
        tileLevel = zoom;
        this.tileCountX = tileCountX;
        this.tileCountY = tileCountY;
        wrapHorizontal = wrapLongitudeI;
        this.tileSize = tileSize;
        worldWidth = (tileCountX + 1) * tileSize;
        halfTileSize = tileSize >> 1;
        maxTileCount = maxTileSize;
        this.tileRadius = tileRadius;
        minTileX = Integer.MAX_VALUE;
        setViewSize(scrollPos[0], scrollPos[1]);
    }

    @Override
    public void removePintable( MapOverlay pintable) {
        TreeSet set = (TreeSet) pintables.clone();
        set.remove(pintable);
        pintables = set;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Zero sizes are ignored. Example 800x600: the halves are 400 and 300, halfDiagonal is
        // 500, unitX 0.8 and unitY 0.6; refreshZoom then rebuilds the canvas and viewport.
        if (width != 0 && height != 0) {
            viewWidth = width;
            viewHeight = height;
            halfViewWidth = width >> 1;
            halfViewHeight = height >> 1;
            halfDiagonal = (float) Math.sqrt((double) ((halfViewWidth * halfViewWidth) + (halfViewHeight * halfViewHeight)));
            unitX = ((float) halfViewWidth) / halfDiagonal;
            unitY = ((float) halfViewHeight) / halfDiagonal;
            refreshZoom(width, height);
            updateCursorOffset();
            notifySizeChanged();
        }
    }

    public final void notifySizeChanged() {
        if (sizeListener != null) {
            sizeListener.onSizeChanged();
        }
    }

    @Override
    public void setAngle( float angle) {
        synchronized (lock) {
            if (rotationEnabled) {
                this.angle = angle;
            }
            if (this.angle < -180.0f) {
                this.angle += 360.0f;
            } else if (this.angle > 180.0f) {
                this.angle -= 360.0f;
            }
            if (Aplicacion.instance.settings.alwaysRotateCanvas && Math.abs(angle) < 0.1f) {
                this.angle = 0.1f;
            }
            this.sinAngle = (float) Math.sin(((double) this.angle) * 0.017453292519943295d);
            this.cosAngle = (float) Math.cos(((double) this.angle) * 0.017453292519943295d);
            updateViewport(viewWidth, viewHeight);
        }
        // Rebuilds viewPortZoom from the canvas size just recomputed and moves it back to the
        // scroll position.
        setImageZoom(imageZoom);
    }

    @Override
    public void setCallWhenComputedScroll( ComputedScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void setCursorRelativePosition( float relativePosition) {
        cursorRelativePosition = relativePosition;
        updateCursorOffset();
        refreshZoom(viewWidth, viewHeight);
    }

    @Override
    public void setFiltering( boolean filtering) {
        this.filtering = filtering;
    }

    @Override
    public void setImageZoom( float zoom) {
        // The viewport covers canvas/zoom map pixels: canvasWidth 1000 at zoom 2 gives diff 500
        // and width 500 (centre offset 250); at zoom 0.5 diff is -1000 and width 2000.
        int diffX = (int) (this.canvasWidth * ((zoom - 1.0f) / zoom));
        int diffY = (int) (this.canvasHeight * ((zoom - 1.0f) / zoom));
        synchronized (lock) {
            int width = this.canvasWidth - diffX;
            this.centerOffsetX = width;
            int height = this.canvasHeight - diffY;
            this.centerOffsetY = height;
            this.viewPortZoom.set(0, 0, width, height);
            this.centerOffsetX >>= 1;
            this.centerOffsetY >>= 1;
            imageZoom = zoom;
        }
        setViewSize(scrollX, scrollY);
        tilesDirty = true;
    }

    @Override
    public void setOnChangeSizeListener( ChangeSizeListener listener) {
        sizeListener = listener;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            stopAnimation();
        }
        if (!this.paused && renderThread != null) {
            synchronized (renderThread.lock) {
                renderThread.redrawNeeded.set(true);
                renderThread.lock.notify();
            }
        }
    }

    @Override
    public void setPintables( TreeSet<MapOverlay> pintables) {
        this.pintables = pintables;
    }

    @Override
    public void setRotation( boolean enabled) {
        if (enabled != rotationEnabled) {
            rotationEnabled = enabled;
            onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
            resetRotation();
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder) {
        // A new thread is made for each surface; surfaceDestroyed must have joined the old one
        // first.
        renderThread = new RenderThread(this);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged( SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder surfaceHolder) {
        boolean joined = false;
        renderThread.setRunning(false);
        synchronized (renderThread.lock) {
            renderThread.lock.notify();
        }
        // Retries join after interrupts so the thread has stopped drawing before the surface is
        // released.
        while (!joined) {
            try {
                renderThread.join();
                joined = true;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Draws the visible part tileRect of a tile. destRect becomes that part in bitmap coordinates
     * and is passed as the source; srcRect becomes its viewport position times zoomScale and is
     * passed as the target. Example: bounds (512,0,1024,512), tileRect (600,100,1024,512) gives
     * destRect (88,100,512,512); with scale 2 and offset (256,0) it becomes (300,50,512,256)
     * within the parent bitmap.
     */
    public final void drawTile( Bitmap bitmap,  Canvas canvas,  int left, int top, int scale, int offsetX, int offsetY) {
        destRect.set(tileRect);
        destRect.offset(left, top);
        srcRect.set(tileRect);
        srcRect.offset(-viewport.left, -viewport.top);
        srcRect.set((int) (((float) srcRect.left) * zoomScale), (int) (((float) srcRect.top) * zoomScale), (int) (((float) srcRect.right) * zoomScale), (int) (((float) srcRect.bottom) * zoomScale));
        if (scale > 1) {
            destRect.left /= scale;
            destRect.right /= scale;
            destRect.top /= scale;
            destRect.bottom /= scale;
            destRect.offset(offsetX, offsetY);
        }
        try {
            canvas.drawBitmap(bitmap, destRect, srcRect, (filtering && !moving) ? paint : null);
        } catch (Exception e) {
        }
    }


    /**
     * Allocates the tile buffer before any frame can call fillTileBuffer and registers this view
     * for surface events, which start and stop the render thread.
     */
    public final void init( Context context) {
        setLayerType(1, null);
        resetRotation();
        tileBuffer.tiles = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, 900});
        placeholderBitmap = BitmapDecoder.decodeResource(context.getResources(), com.obdera.oruxmapsIGN.R.drawable.ic_menu_refresh);
        getHolder().addCallback(this);
        setBackgroundColor(0);
    }

    /**
     * Sets the canvas size, its centring offsets and an unscrolled viewPortZoom; callers reapply
     * zoom and scroll afterwards.
     */
    public final void updateViewport( int viewX, int viewY) {
        if (!rotationEnabled) {
            resetRotation();
        }
        if (Math.abs(angle) > 0.1f) {
            // bounding box of the rotated view
            double newY = 2.0 * ((double) this.halfDiagonal) * Math.max(Math.abs((double) (cosAngle * unitY) - (double) (sinAngle * unitX)), Math.abs((double) ((-sinAngle) * unitX) - (double) (cosAngle * unitY)));
            // At 90 degrees (sin 1, cos 0) both terms reduce to unitY, so the width becomes
            // 2*halfViewHeight: an 800x600 view gives a 600x800 canvas.
            viewX = (int) (2.0 * ((double) this.halfDiagonal) * Math.max(Math.abs((double) (cosAngle * unitX) + (double) (sinAngle * unitY)), Math.abs((double) (cosAngle * unitX) - (double) (sinAngle * unitY))));
            viewY = (int) newY;
        }
        canvasHeight = viewY;
        canvasWidth = viewX;
        centerOffsetX = viewX >> 1;
        centerOffsetY = viewY >> 1;
        // Centres the canvas on the view: a canvas 600 wide on an 800 view gives offsetX 100, and
        // 800 high on 600 gives offsetY -100.
        offsetX = -(viewX - viewWidth >> 1);
        offsetY = -(viewY - viewHeight >> 1);
        viewPortZoom.set(0, 0, viewX, viewY);
    }

    /**
     * Rotates about the view centre, shifts by the canvas offset, draws tiles in viewport
     * coordinates times zoomScale, then draws the overlays.
     */
    public void drawMosaic( Canvas canvas) {
        float currentAngle = angle;
        if (rotationEnabled || Aplicacion.instance.settings.alwaysRotateCanvas) {
            canvas.rotate(-currentAngle, (float) halfViewWidth, (float) halfViewHeight);
        }
        canvas.translate((float) offsetX, (float) offsetY);
        // A refresh happens only when forced, or when dirty while filtering is on and the map is
        // not moving.
        if (forceRedraw || (tilesDirty && filtering && !moving)) {
            tilesDirty = false;
            forceRedraw = false;
            getNewSetOfTiles();
        }
        Tile[] tiles = tileProvider.getTiles();
        Tile tile;
        Tile parent;
        for (int i = 0; i < tileBuffer.tileCount && i < tiles.length; i++) {
            tile = tiles[i];
            if (tile != null && tileRect.setIntersect(tile.bounds, viewport)) {
                Bitmap bmp = tile.acquireBitmap();

                int sourceX = 0;
                int sourceY = 0;
                int sampleSize = 1;
                if (bmp == null) {
                    // fall back to the matching part of a parent tile, up to two levels up
                    parent = tile.parent;
                    if (parent != null) {
                        bmp = parent.acquireBitmap();
                        if (bmp == null) {
                            parent = parent.parent;
                            if (parent != null) {
                                bmp = parent.acquireBitmap();
                                if (bmp == null) {
                                    parent = null;
                                }
                            }
                        }
                        if (bmp != null) {
                            // One level up gives sampleSize 2 and two levels gives 4. With
                            // tileSize 512, column 5 one level up reads the 256-pixel quarter at x
                            // 256 (5%2=1); two levels up it reads the 128-pixel piece at x 128
                            // (5%4=1).
                            sampleSize = (tile.zoom - parent.zoom) << 1;
                            int subTileSize = tileSize / sampleSize;
                            sourceX = (tile.column % sampleSize) * subTileSize;
                            sourceY = (tile.row % sampleSize) * subTileSize;
                        }
                    } else {
                        parent = null;
                    }
                }else{
                    // Makes the release below also cover the tile's own acquired bitmap.
                    parent=tile;
                }
                if (bmp != null && !bmp.isRecycled()) {
                    drawTile(bmp, canvas, -tile.bounds.left, -tile.bounds.top, sampleSize, sourceX, sourceY);
                } else if (tileProvider.showsLoadingIcon()) {
                    // Places the placeholder's top-left at the tile's centre, relative to the
                    // viewport and scaled by zoomScale.
                    canvas.drawBitmap(placeholderBitmap,  ((float) ((tile.bounds.left + halfTileSize) - viewport.left)) * zoomScale, ((float) ((tile.bounds.top + halfTileSize) - viewport.top)) * zoomScale, null);
                }
                if (parent != null) {
                    parent.release();
                }
            }
        }
        // Overlays are drawn after all tiles in two passes, 1 then 2, each pass covering every
        // pintable.
        canvas.scale(zoomScale, zoomScale);
        boolean handlesWrapping = false;
        if (wrapHorizontal) {
            // Near either edge of the world, overlays are also drawn shifted by ±worldWidth so
            // wrapped copies appear.
            handlesWrapping = viewport.left < halfViewWidth || viewport.left + (halfViewWidth * 3) > worldWidth;
        }
        for (int i2 = 1; i2 < 3; i2++) {
            for (Object pintable : pintables) {
                ((MapOverlay) pintable).draw(canvas, i2, viewport.left, viewport.top, offsetX, offsetY, currentAngle, zoomScale);
                if (handlesWrapping) {
                    ((MapOverlay) pintable).draw(canvas, i2, viewport.left + worldWidth, viewport.top, offsetX, offsetY, currentAngle, zoomScale);
                    ((MapOverlay) pintable).draw(canvas, i2, viewport.left - worldWidth, viewport.top, offsetX, offsetY, currentAngle, zoomScale);
                }
            }
        }
    }

    private void getNewSetOfTiles() {
        // Adds one tile of margin on each side and clamps to the grid unless wrapping. Example:
        // viewport 1000..2000 with tileSize 512 gives tiles 0..4.
        int left = Math.max(wrapHorizontal ? -Integer.MAX_VALUE : 0, (viewport.left / tileSize) - 1);
        int right = Math.min(((viewport.right / tileSize) + 1), wrapHorizontal ? Integer.MAX_VALUE : tileCountX);
        int top = Math.max(0, (viewport.top / tileSize) - 1);
        int bottom = Math.min(tileCountY, (viewport.bottom / tileSize) + 1);
        // A new request is made only when the needed window extends past the one last filled.
        if (left < minTileX || top < minTileY || right > maxTileX || bottom > maxTileY) {
            tileProvider.cancelPendingTiles();
            fillTileBuffer(left, right, top, bottom);
            tileProvider.requestTiles(tileLevel, tileBuffer.tiles, tileBuffer.tileCount);
        }
        tilesDirty = false;
    }

    public final void refreshZoom( int viewX,  int viewY) {
        float zoom;
        // The viewport is rebuilt at zoom 1, and the old zoom is then applied again only if it
        // lies outside 0.9..1.1. Zooms inside that band snap back to 1. Either way the viewport
        // is moved back to the scroll position, which updateViewport has reset to 0,0.
        synchronized (lock) {
            updateViewport(viewX, viewY);
            zoom = imageZoom;
            imageZoom = 1.0f;
        }
        if (zoom > 1.1f || zoom < 0.9f) {
            setImageZoom(zoom);
        } else {
            setViewSize(scrollX, scrollY);
        }
    }

    public final void resetRotation() {
        // With alwaysRotateCanvas the angle rests at 0.1 rather than 0, while sin and cos are set
        // as for 0.
        angle = Aplicacion.instance.settings.alwaysRotateCanvas ? 0.1f : 0.0f;
        sinAngle = 0.0f;
        cosAngle = 1.0f;
    }

    public final void updateCursorOffset() {
        // Screen pixels from the view centre down to the cursor: 0.75 of an 800-pixel view gives
        // 600-400=200.
        pixelsMapCursorToViewCenter = (cursorRelativePosition * ((float) viewHeight)) - ((float) (viewHeight >> 1));
    }

    public MosaicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MosaicView(Context context) {
        super(context);
        init(context);
    }
}
