/*
 * Keeps a rows-by-cols grid of textured terrain tiles around a moving focus point and draws it
 * with OpenGL ES 1.x. A worker thread builds each tile's mesh from the elevation provider and then
 * requests its bitmap. The provider callback copies the bitmap, paints the registered overlays
 * onto it and hands it to the matching sprite, and draw uploads pending bitmaps as textures on the
 * GL thread. onRotate turns the camera target and heading into one of four directions, and when
 * the focus leaves its tile or the direction changes it queues a recenter that reuses the tiles
 * still inside the grid and builds the rest. Dropped sprites are queued under lock and their
 * textures are deleted in the next draw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class TileMap {

    public enum Direction {
        UP, DOWN, LEFT, RIGTH;

        Direction() {
        }

        /**
         * Returns a new array on every call.
         */
        public static Direction[] getAll() {
            return new Direction[]{UP, DOWN, LEFT, RIGTH};
        }
    }

    /**
     * Shared by every instance. Each constructor sets its preferred config to ARGB_8888, and
     * loadTexture decodes with it.
     */
    public static final BitmapFactory.Options DECODE_OPTIONS = new BitmapFactory.Options();

    public final int centerX;
    public final int centerY;
    public final int endX;
    public final int endY;
    public final int startX;
    public final int startY;
    public final int originY;
    public final int midY;
    public final int cols;
    public final int rows;
    public final int tileSize;
    public final int halfTile;
    public final int zoomLevel;
    /**
     * One-element scratch array that createTexture passes to glGenTextures.
     */
    public final int[] textureIdBuffer;
    public final ElevationTileProvider tileProvider;
    public final int maxTexSize;
    public final boolean wrap;
    /**
     * Sprites whose GL textures wait to be deleted on the GL thread. Access is synchronized on
     * lock.
     */
    public final ArrayList<TextureSprite> texturesToDelete = new ArrayList<>();
    /**
     * Overlays painted onto each tile bitmap as it arrives. Access is synchronized on the list
     * itself.
     */
    public final ArrayList<MapOverlay> listeners = new ArrayList<>(5);
    /**
     * Held when tiles is replaced or searched and whenever texturesToDelete is touched, since the
     * worker, the provider callback and the GL thread all reach them.
     */
    public final Object lock = new Object();
    /**
     * The last position passed to onRotate; draw replays it when needsRefresh is set.
     */
    public final Vector3 target = new Vector3();
    public final WeakReference listenerRef;
    public Direction direction;
    /**
     * The starting focus. Sprite positions, the marker and onRotate all use world coordinates
     * relative to this point.
     */
    public int anchorX;
    public int anchorY;
    public int focusX;
    public int focusY;
    public float heading;
    /**
     * Where the focus tile's centre sits inside the grid, in pixels from the grid origin, for the
     * current direction; computeDirectionOffset updates it.
     */
    public int offsetX;
    public int offsetY;
    public boolean busy;
    public boolean cancelled;
    public boolean needsRefresh;
    public int filterMode;
    public TextureSprite[] tiles;
    /**
     * Fallback texture shared by sprites without a bitmap. It is -1 until loadDefaultTexture runs.
     */
    public int textureId;
    public float scale;
    /**
     * False while a recenter is queued; during that time onRotate parks its requests in
     * needsRefresh.
     */
    public boolean needsLoad;
    public TerrainPositionMarker marker;
    /**
     * Set once the first grid has been built; draw does nothing before then.
     */
    public boolean ready;

    public interface MapListener {
        void onMapChanged();

        void onMapReady();
    }

    /**
     * The provider callback is registered before the first build is started on the worker pool, so
     * bitmaps requested by that build already find the callback in place. offsetX and offsetY
     * start at the DOWN placement because direction starts as DOWN.
     */
    public TileMap(MapListener listener, ElevationTileProvider tileProvider, int rows, int cols, int tileSize, boolean wrap, int zoomLevel, int maxTexSize, int filterMode, float scale, int focusX, int focusY) {
        this.direction = Direction.DOWN;
        this.needsLoad = true;
        this.textureId = -1;
        loadOverlays();
        this.tileProvider = tileProvider;
        this.tileSize = tileSize;
        this.halfTile = tileSize / 2;
        this.maxTexSize = maxTexSize;
        this.filterMode = filterMode;
        this.scale = scale;
        this.textureIdBuffer = new int[1];
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
        this.rows = rows;
        this.wrap = wrap;
        this.cols = cols;
        this.zoomLevel = zoomLevel;
        this.tiles = new TextureSprite[cols * rows];
        // Runs for each tile the provider delivers. Under lock it looks for the sprite whose
        // getWidth and getHeight match the tile's column and row, since loadTiles creates sprites
        // with the column and row as their first two arguments. After cancel no sprite is looked
        // up. onMapReady is posted for every event, whether or not a sprite matched.
        tileProvider.setTileListener(new MapController.MapEventListener() {
            @Override
            public void onEvent(Tile tile) {
                    if (tile != null && tile.hasBitmap()) {
                        TextureSprite tm = null;
                        synchronized (lock) {
                            if (!cancelled) {
                                for (TextureSprite tt : tiles) {
                                    if (tt != null) {
                                        if (tt.getWidth() == tile.column && tt.getHeight() == tile.row && tile.hasBitmap()) {
                                            tm = tt;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (tm != null) {
                            try {
                                // The bitmap is copied into a mutable ARGB_8888 bitmap so the
                                // overlays can draw on it. The tile is then released and reset to
                                // CREATED with no bitmap.
                                Bitmap b = tile.acquireBitmap().copy(Bitmap.Config.ARGB_8888, true);
                                tile.release();
                                tile.state = Tile.State.CREATED;
                                tile.setBitmap(null);
                                Canvas canvas = new Canvas(b);
                                // Overlays are drawn onto the tile bitmap in two passes
                                for (int i = 1; i < 3; i++) {
                                    synchronized (listeners) {
                                        for (MapOverlay l : listeners) {
                                            // Each overlay receives the tile's pixel origin. For
                                            // example, column 3 with 256-pixel tiles gives x 768.
                                            l.draw(canvas, i, tile.column * tileSize, tile.row * tileSize, 0, 0, 0.0f, 1.0f);
                                        }
                                    }
                                }
                                // The sprite only holds the bitmap here; draw turns it into a
                                // texture on the GL thread.
                                tm.setBitmap(b);
                            } catch (Exception e) {

                            }

                        }
                    }
                    // The listener is held weakly, so this callback does not keep a discarded
                    // listener alive; notifications are posted to the main thread.
                    MapListener l = (MapListener) listenerRef.get();
                    if (l != null) {
                        Aplicacion.instance.runOnMainThread(() -> l.onMapReady());
                    }
            }
        });
        // Grid placements in pixels, each measured to a tile centre. With a 5x5 grid of 256-pixel
        // tiles, halfTile is 128, centerX, startX, centerY and midY are 640 (index 2), endX and
        // endY are 1152 (index 4), and startY and originY are 128 (index 0).
        this.centerX = this.rows / 2 * tileSize + this.halfTile;
        this.endX = (this.cols - 1) * tileSize + this.halfTile;
        final int startX = this.centerX;
        this.startX = startX;
        this.startY = this.halfTile;
        final int startY = this.startY;
        this.originY = startY;
        this.centerY = this.cols / 2 * tileSize + startY;
        this.endY = (this.rows - 1) * tileSize + startY;
        this.midY = this.cols / 2 * tileSize + startY;
        // The initial placement matches DOWN: the focus sits in the middle column of the last row.
        this.offsetX = startX;
        this.offsetY = this.endX;
        this.focusX = focusX;
        this.focusY = focusY;
        this.anchorX = focusX;
        this.anchorY = focusY;

        listenerRef = new WeakReference(listener);
        // The first build runs off the calling thread, and draw stays a no-op until initialize
        // sets ready.
        Aplicacion.instance.getWorkerPool().execute(() -> initialize());
    }

    /**
     * Builds a sprite for each empty slot and then requests bitmaps for those slots only. A slot's
     * pixel origin is its grid position plus the focus minus the offset. For example, with DOWN
     * offsets 640 and 1152 and 256-pixel tiles, row 4, column 2 gets x = focusX - 128 and y =
     * focusY - 128, which is the tile centred on the focus.
     */
    public final void loadTiles(int focusX, int focusY, TextureSprite[] cachedTiles) {
        TextureSprite ts = null;
        int numMiss = this.rows * this.cols;
        // coords[0] holds tile columns and coords[1] holds tile rows. They are filled in order for
        // new slots only, although the arrays are sized for the whole grid.
        int[][] coords = new int[2][numMiss];
        int i = 0;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (cachedTiles[this.rows * r + c] == null) {
                    int x = c * this.tileSize + focusX - this.offsetX;
                    int y = r * this.tileSize + focusY - this.offsetY;
                    coords[1][i] = y / this.tileSize;
                    coords[0][i] = x / this.tileSize;
                    GridMesh mesh = this.tileProvider.buildTile(this.zoomLevel, x, y, this.tileSize, this.scale);
                    // Checked after the possibly slow mesh build. A cancelled map returns without
                    // publishing the new grid or requesting any bitmaps.
                    if (this.cancelled) {
                        return;
                    }
                    ts = cachedTiles[this.rows * r + c] = new TextureSprite(coords[0][i], coords[1][i], this.tileSize);
                    ts.setMesh(mesh);
                    // Sprites are placed relative to the anchor, with y 0; the mesh supplies the
                    // height.
                    ts.setPosition((float) (x - this.anchorX), 0.0f, (float) (y - this.anchorY));
                    ++i;
                }
            }
        }
        // The grid is published under lock before the bitmaps are requested, so the provider
        // callback, which searches tiles under the same lock, can find each new sprite.
        synchronized (this.lock) {
            this.tiles = cachedTiles;
            this.focusX = focusX;
            this.focusY = focusY;
        }
        this.tileProvider.loadTiles(coords);
    }

    /**
     * Clears the busy flag set by pause, so onRotate can schedule recenters again.
     */
    public void resume() {
        this.busy = false;
    }

    /**
     * Collects the overlay of each tracker service that has one. It runs at the start of the
     * constructor, before the provider callback that reads this list is registered.
     */
    public final void loadOverlays() {
        SparseArray<BaseLogger> loggers = Aplicacion.instance.tracker.copyServices();
        for (int i = 0; i < loggers.size(); ++i) {
            BaseLogger lg = loggers.valueAt(i);
            if (lg.getOverlay() != null) {
                this.listeners.add(lg.getOverlay());
            }
        }
    }

    /**
     * After this call, tile events and unfinished builds see cancelled and stop. Every current
     * sprite is queued for texture deletion with its bitmap released, and the overlays are
     * dropped. The GL textures themselves are deleted only by a later call on the GL thread.
     */
    public void cancel() {

        this.cancelled = true;
        synchronized (this.lock) {
            for (TextureSprite ts : this.tiles) {
                if (ts != null) {
                    this.texturesToDelete.add(ts);
                    ts.releaseBitmap();
                }
            }
        }
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }

    /**
     * Needs a current GL context. The shared default texture is skipped because every sprite
     * without its own bitmap draws with it. Java monitors are reentrant, so draw can call this
     * while it already holds lock.
     */
    public final void deleteTextures(GL10 gl) {
        synchronized (this.lock) {
            for (TextureSprite ts : this.texturesToDelete) {
                int texId = ts.getTextureId();
                if (texId != this.textureId) {
                    gl.glBindTexture(3553, texId);
                    int[] texIdBuffer = {ts.getTextureId()};
                    gl.glDeleteTextures(1, texIdBuffer, 0);
                }
            }
            this.texturesToDelete.clear();
        }
    }

    /**
     * Renders one frame. Pending deletions run first. Then each sprite whose recycle flag is not
     * set gets a texture, either a new one uploaded from its bitmap or the shared default. Finally
     * all sprites and the optional marker are drawn, all under lock.
     */
    public void draw(GL10 gl) {
        if (!this.ready) {
            return;
        }
        TextureSprite.enableClientStates(gl, this.wrap);
        synchronized (this.lock) {
            if (!this.texturesToDelete.isEmpty()) {
                this.deleteTextures(gl);
            }
            for (TextureSprite ts : this.tiles) {
                if (ts != null) {
                    if (!ts.recycle) {
                        Bitmap bitmap = ts.getBitmap();
                        if (bitmap != null) {
                            int id = this.uploadBitmap(gl, bitmap);
                            ts.setTextureId(id, true);
                        } else {
                            ts.setTextureId(this.textureId, false);
                        }
                    }
                    ts.draw(gl);
                }
            }

            if (this.marker != null) {
                this.marker.draw(gl);
            }
        }

        TextureSprite.disableVertexArray(gl);

        // Replays the last rotation that arrived while a recenter was still pending; onRotate
        // clears needsRefresh once it can act on it.
        if (this.needsRefresh) {
            onRotate(this.target.x, this.target.y, this.target.z, this.heading);
        }

    }

    /**
     * x and z are world coordinates. The marker is lifted to the terrain height at that point.
     */
    public void setMarker(float x, float z) {
        this.marker = new TerrainPositionMarker();
        float h = this.getHeightAt(x, z);
        this.marker.setPosition(x, h, z);
    }

    /**
     * Adds the anchor to turn world x and z back into provider pixels, and multiplies by the same
     * scale that loadTiles passes to buildTile.
     */
    public float getHeightAt(float x, float z) {
        float height = this.tileProvider.getElevation((int) x + this.anchorX, (int) z + this.anchorY);
        return height * this.scale;
    }

    /**
     * Runs on the worker pool. Because direction is already DOWN and every slot is empty, moveTo
     * reuses nothing and loadTiles builds the whole grid. Only after that is ready set and
     * onMapChanged posted.
     */
    public final void initialize() {
        this.moveTo(this.focusX, this.focusY, Direction.DOWN);
        this.ready = true;

        MapListener l = (MapListener) listenerRef.get();
        if (l != null) {
            Aplicacion.instance.runOnMainThread(() -> l.onMapChanged());
        }

    }

    // Snaps the position to the centre of its tile before moving the grid there
    public final void recenter(int focusY, int x, Direction dir) {
        // Example with tileSize 256: x 700 and focusY 300 give a new focus of 640, 384.
        int newX = x / this.tileSize;
        int newY = focusY / this.tileSize;
        this.moveTo(newX * this.tileSize + this.halfTile, newY * this.tileSize + this.halfTile, dir);
        // Re-enables scheduling in onRotate, which scheduleRecenter turned off when it queued this
        // call.
        this.needsLoad = true;

    }

    /**
     * Decodes a raw resource and uploads it. The bitmap is recycled afterwards because texImage2D
     * has already copied its pixels into GL. A decode failure is swallowed and leaves bmp null.
     */
    public final int loadTexture(final Context context, final GL10 buffer, final int resid) {

        int textureId;
        Bitmap bmp = null;
        try (final InputStream is = context.getResources().openRawResource(resid)) {
            bmp = BitmapFactory.decodeStream(is, null, TileMap.DECODE_OPTIONS);
        } catch (Exception ioe) {

        }
        textureId = uploadBitmap(buffer, bmp);
        if (bmp != null) {
            BitmapUtils.recycle(bmp);
        }
        return textureId;

    }

    /**
     * When maxTexSize is positive, any bitmap whose larger side differs from it is rescaled to a
     * maxTexSize square. For example, both 256x256 and 300x200 become 512x512 when maxTexSize is
     * 512. A maxTexSize of zero or less uploads the bitmap unchanged.
     */
    public final int uploadBitmap(final GL10 buffer, Bitmap bmp) {
        if (this.maxTexSize > 0) {
            int maxDim = Math.max(bmp.getWidth(), bmp.getHeight());
            if (maxDim != this.maxTexSize) {
                bmp = Bitmap.createScaledBitmap(bmp, this.maxTexSize, this.maxTexSize, false);
            }
        }
        return this.createTexture(buffer, bmp);
    }

    /**
     * Returns -1 when there is no GL object. Otherwise it generates a name through textureIdBuffer
     * and binds it, then sets the filters: nearest when filterMode is 0, linear otherwise. Both
     * axes are clamped at the edges, the texture is modulated with the fragment colour, and the
     * bitmap is uploaded as level 0.
     */
    public final int createTexture(final GL10 buffer, final Bitmap bitmap) {
        int textureId = -1;
        if (buffer != null) {
            buffer.glGenTextures(1, this.textureIdBuffer, 0);
            textureId = this.textureIdBuffer[0];
            buffer.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            if (this.filterMode == 0) {
                buffer.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            } else {
                buffer.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            }
            if (this.filterMode == 0) {
                buffer.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            } else {
                buffer.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            }
            buffer.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            buffer.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            buffer.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        return textureId;
    }

    public void loadDefaultTexture(final Context context, final GL10 buffer) {
        // Provides the fallback for sprites still waiting for a bitmap. This needs the GL thread.
        this.textureId = this.loadTexture(context, buffer, R.drawable.texture);
    }

    /**
     * computeDirectionOffset updates the placement and fills offset when the direction changes;
     * offset stays {0, 0} otherwise. reuseTiles then carries over sprites that stay in the grid,
     * and loadTiles builds the gaps.
     */
    public final void moveTo(int focusX, int focusY, Direction direction) {
        int[] nd = new int[]{0, 0};
        final int[] offset = nd;
        this.computeDirectionOffset(direction, offset);
        final TextureSprite[] cachedTiles = this.reuseTiles(focusX, focusY, offset);
        this.loadTiles(focusX, focusY, cachedTiles);
    }

    public final void scheduleRecenter(final int x, final int y, final Direction dir) {
        // Cleared on the calling thread before the task is queued, so later onRotate calls defer
        // through needsRefresh instead of queueing more recenters. Arguments are passed as (y, x)
        // to match recenter's parameter order.
        this.needsLoad = false;
        Aplicacion.instance.getWorkerPool().submit(() -> recenter(y, x, dir));

    }

    public void onRotate(float x, float y, float z, float heading) {
        // The target and heading are stored first so that draw can replay this call. Adding the
        // anchor turns world x and z into provider pixels xx and yy.
        this.target.set(x, y, z);
        final int xx = this.anchorX + (int) x;
        final int yy = this.anchorY + (int) z;
        this.heading = heading;
        // Heading in radians, split into four quadrants centred on the axes
        Direction dir;
        // For example, heading 1.57 falls in DOWN and 3.14 falls in LEFT. Anything below 0.785 or
        // from 5.498 up, including negative headings, falls to RIGTH.
        if (heading >= 0.7853982f && heading < 2.3561945f) {
            dir = Direction.DOWN;
        } else if (heading >= 2.3561945f && heading < 3.926991f) {
            dir = Direction.LEFT;
        } else if (heading >= 3.926991f && heading < 5.4977875f) {
            dir = Direction.UP;
        } else {
            dir = Direction.RIGTH;
        }
        // While paused nothing is scheduled or recorded. While a recenter is pending, the request
        // waits in needsRefresh.
        if (!this.busy) {
            if (this.needsLoad) {
                // In the same direction the grid moves only once the point is more than halfTile
                // from the focus on either axis. For example, with focusX 640 and halfTile 128, xx
                // 800 triggers a recenter and xx 700 does not. A new direction always recenters.
                if (dir == this.direction) {
                    if (xx > this.focusX + this.halfTile || xx < this.focusX - this.halfTile) {
                        this.scheduleRecenter(xx, yy, dir);
                    } else if (yy < this.focusY - this.halfTile || yy > this.focusY + this.halfTile) {
                        this.scheduleRecenter(xx, yy, dir);
                    }
                } else {
                    this.scheduleRecenter(xx, yy, dir);
                }
                this.needsRefresh = false;
            } else {
                this.needsRefresh = true;
            }
        }
    }

    public void pause() {
        this.busy = true;
    }

    // On a change of direction, moves the grid origin and returns in offset how far the kept tiles shift
    public final void computeDirectionOffset(final Direction direction, final int[] offset) {
        // An unchanged direction leaves both the placement and offset as they are. Otherwise the
        // focus moves to its new place in the grid: UP puts it in the middle column of row 0, DOWN
        // in the last row, LEFT in column 0 of the middle row, and RIGTH in the last column.
        // reuseTiles subtracts offset[0] from the column shift and offset[1] from the row shift.
        if (direction != this.direction) {
            int rowOffset = 0;
            int colOffset = 0;
            switch (direction) {
                case UP: {
                    this.offsetX = this.startX;
                    this.offsetY = this.startY;
                    switch (this.direction) {
                        // Example with a 5x5 grid going from DOWN to UP: offset becomes {0, 4}, so
                        // the old row 4, which held the focus, becomes row 0, where UP keeps the
                        // focus.
                        case DOWN: {
                            rowOffset = 0;
                            colOffset = this.cols - 1;
                            break;
                        }
                        case LEFT: {
                            rowOffset = -this.rows / 2;
                            colOffset = this.cols / 2;
                            break;
                        }
                        case RIGTH: {
                            rowOffset = this.rows - 1 - this.rows / 2;
                            colOffset = this.cols / 2;
                            break;
                        }
                    }
                    break;
                }
                case DOWN: {
                    this.offsetX = this.centerX;
                    this.offsetY = this.endX;
                    switch (this.direction) {
                        case UP: {
                            rowOffset = 0;
                            colOffset = 1 - this.cols;
                            break;
                        }
                        case LEFT: {
                            rowOffset = -this.rows / 2;
                            colOffset = -this.cols + 1 + this.cols / 2;
                            break;
                        }
                        case RIGTH: {
                            rowOffset = this.rows - 1 - this.rows / 2;
                            colOffset = -this.cols + 1 + this.cols / 2;
                            break;
                        }
                    }
                    break;
                }
                case LEFT: {
                    this.offsetX = this.originY;
                    this.offsetY = this.centerY;
                    switch (this.direction) {
                        case UP: {
                            rowOffset = this.rows / 2;
                            colOffset = -this.cols / 2;
                            break;
                        }
                        case DOWN: {
                            rowOffset = this.rows / 2;
                            colOffset = this.cols - 1 - this.cols / 2;
                            break;
                        }
                        case RIGTH: {
                            // Example with a 5x5 grid going from RIGTH to LEFT: offset becomes {4,
                            // 0}, so the old column 4 becomes column 0.
                            rowOffset = this.rows - 1;
                            colOffset = 0;
                            break;
                        }
                    }
                    break;
                }
                case RIGTH: {
                    this.offsetX = this.endY;
                    this.offsetY = this.midY;
                    switch (this.direction) {
                        case UP: {
                            rowOffset = this.rows / 2 + (-this.rows + 1);
                            colOffset = -this.cols / 2;
                            break;
                        }
                        case DOWN: {
                            rowOffset = this.rows / 2 + (-this.rows + 1);
                            colOffset = this.cols - 1 - this.cols / 2;
                            break;
                        }
                        case LEFT: {
                            rowOffset = 1 - this.rows;
                            colOffset = 0;
                            break;
                        }
                    }
                    break;
                }
            }
            // The new direction is stored here, so the next call compares against it.
            this.direction = direction;
            offset[0] = rowOffset;
            offset[1] = colOffset;
        }
    }

    /**
     * Builds the next grid array and leaves the current one unchanged. Column shift is (old focusX
     * - new focusX) / tileSize - offset[0], and row shift is the same with y and offset[1]. For
     * example, moving focusX from 640 to 896 with 256-pixel tiles shifts columns by -1. A sprite
     * is kept only if its recycle flag is set and its new slot is inside the grid. All others, and
     * every sprite in a row shifted out, are queued and have their bitmaps released.
     */
    public final TextureSprite[] reuseTiles(final int focusX, final int focusY, final int[] offset) {
        final TextureSprite[] cachedTiles = new TextureSprite[this.rows * this.cols];
        final int xOffset = (this.focusX - focusX) / this.tileSize - offset[0];
        final int yOffset = (this.focusY - focusY) / this.tileSize - offset[1];
        for (int i = 0; i < this.rows; ++i) {
            if (i + yOffset >= 0 && i + yOffset < this.rows) {
                for (int j = 0; j < this.cols; ++j) {
                    final int newXOffset = j + xOffset;
                    if (this.tiles[this.rows * i + j] != null) {
                        if (this.tiles[this.rows * i + j].recycle && newXOffset >= 0 && newXOffset < this.cols) {
                            final int n = this.rows * (i + yOffset) + (j + xOffset);
                            final TextureSprite[] array = cachedTiles;
                            array[n] = this.tiles[this.rows * i + j];
                        } else {
                            // Additions are made under lock because draw iterates this list on the
                            // GL thread.
                            synchronized (this.lock) {
                                this.texturesToDelete.add(this.tiles[this.rows * i + j]);
                            }
                            this.tiles[this.rows * i + j].releaseBitmap();
                        }
                    }
                }
            } else {
                synchronized (this.lock) {
                    for (int j = 0; j < this.cols; ++j) {
                        if (this.tiles[this.rows * i + j] != null) {
                            this.texturesToDelete.add(this.tiles[this.rows * i + j]);
                            this.tiles[this.rows * i + j].releaseBitmap();
                        }
                    }
                }
            }
        }
        return cachedTiles;
    }
}
