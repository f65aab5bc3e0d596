/*
 * Map layer renderer that decides each frame which tiles are visible and gets their render data
 * ready. update refreshes the shared tile set from the TaskQueue grid, lets the span callback mark
 * tiles inside the view and append wrapped copies past the x edges, then prepares pending tiles
 * through countPending. collectTiles hands a caller a locked snapshot of ready visible tiles,
 * returning a zoom only when updateCount has moved. The lock object guards the tile set between
 * update, reset and collectTiles.
 */
package unnamed;

import org.oscim.renderer.BufferObject;

public abstract class TileRenderer extends GlLayerRenderer {
    public TaskQueue grid;
    /**
     * Receives the visible row y = i with x from i2 up to but excluding i3, and flags matching
     * tiles as visible.
     */
    public final SpanRasterizer tileListener = new SpanRasterizer() {
        @Override
        public void fillSpan(int i, int i2, int i3) {
            TileAddress[] tileAddressArr = TileRenderer.this.tiles.tiles;
            int tileTotal = TileRenderer.this.tiles.count;
            for (int index = 0; index < tileTotal; index++) {
                TileAddress tileAddress = tileAddressArr[index];
                if (tileAddress.y == i && tileAddress.x >= i2 && tileAddress.x < i3) {
                    tileAddress.visible = true;
                }
            }
            // A level has 1 << level columns, e.g. 4 at level 2, so a span inside 0..3 needs no
            // wrapping.
            int i4 = 1 << level;
            if (i2 >= 0 && i3 < i4) {
                return;
            }
            // add copies of tiles wrapped around the x range
            for (; i2 < i3; i2++) {
                if (i2 < 0 || i2 >= i4) {
                    // An out-of-range x is folded back by one world width: at level 2, x = -1
                    // becomes 3 and x = 4 becomes 0.
                    int i5 = i2 < 0 ? i2 + i4 : i2 - i4;
                    if (i5 >= 0 && i5 < i4) {
                        // Copies live after the first tileTotal entries; an existing copy for this
                        // x and row stops the search, so none is added twice.
                        int i6 = tileTotal;
                        while (true) {
                            if (i6 >= TileRenderer.this.tileCount + tileTotal) {
                                TileAddress wrapped = null;
                                for (int index = 0; index < tileTotal; index++) {
                                    TileAddress candidate = tileAddressArr[index];
                                    if (candidate.x == i5 && candidate.y == i) {
                                        wrapped = candidate;
                                        break;
                                    }
                                }
                                // With no original tile at the folded position nothing is copied;
                                // with no free slot left, the rest of the span is abandoned.
                                if (wrapped == null) {
                                    break;
                                }
                                if (TileRenderer.this.tileCount + tileTotal >= tileAddressArr.length) {
                                    return;
                                }
                                // The copy keeps the original as holder and shares its state, and
                                // the original is marked visible so its data gets prepared.
                                TileAddress tileAddress3 = new TileAddress(null, i2, i, (byte) level);
                                tileAddress3.visible = true;
                                tileAddress3.holder = wrapped;
                                tileAddress3.state = wrapped.state;
                                wrapped.visible = true;
                                tileAddressArr[TileRenderer.this.tileCount++ + tileTotal] = tileAddress3;
                                break;
                            }
                            if (tileAddressArr[i6].x == i2 && tileAddressArr[i6].y == i) {
                                break;
                            }
                            i6++;
                        }
                    }
                }
            }
        }
    };
    public int flags = 0;
    public float scale = 1.0f;
    public float zoom;
    /**
     * Number of wrapped copies stored after tiles.count in the tile array; it is reset to 0
     * whenever visibility is recomputed.
     */
    public int tileCount;
    public int lastOrder;
    /**
     * Incremented on each update that prepared at least one tile; collectTiles uses it as a serial
     * to detect changes.
     */
    public int updateCount = 0;
    public int overdrawColor;
    public float alpha = 1;
    public final TileSet tiles = new TileSet();
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TileRenderer.class);
    public final Object lock = new Object();

    @Override
    public synchronized void update(RenderContext renderContext) {
        // A scale of 0 makes update clear the tile set and go inactive.
        if (this.scale != 0.0f) {
            this.zoom = this.scale;
            this.lastOrder = this.flags;
            synchronized (this.lock) {
                boolean refresh = this.grid.refresh(this.tiles);
                if (this.tiles.count == 0) {
                    setActive(false);
                    this.tileCount = 0;
                    return;
                }
                // Visibility is recomputed only when the grid changed the set or the render
                // context reports a change. All flags are cleared first so tiles that left the
                // view stay hidden, and the view is rasterized at the first tile's zoom.
                if (refresh || renderContext.changed()) {
                    this.tileCount = 0;
                    TileAddress[] tileAddressArr = this.tiles.tiles;
                    byte tileZoomLevel = tileAddressArr[0].zoom;
                    for (int index = 0; index < this.tiles.count; index++) {
                        tileAddressArr[index].visible = false;
                    }
                    this.tileListener.rasterizeTriangle(renderContext.pos.x, renderContext.pos.y, renderContext.pos.scale, tileZoomLevel, renderContext.plane);
                }
            }
            // Runs after the lock is released and walks the wrapped copies as well as the tiles.
            if (countPending(this.tiles.tiles, this.tiles.count + this.tileCount) > 0) {
                this.updateCount++;
                BufferObject.checkBufferUsage(false);
            }
            setActive(true);
            return;
        }
        this.tiles.clear();
        setActive(false);
    }

    public void reset() {
        synchronized (this.lock) {
            this.tiles.clear();
            this.tiles.tiles = new TileAddress[1];
            this.tiles.count = 0;
        }
    }

    /**
     * Returns null for a null set, and also when tileSet's serial already equals updateCount, so
     * callers see a value only after new tiles were prepared. Otherwise it returns the first
     * tile's zoom, or null for an empty set.
     */
    public Integer collectTiles(TileSet tileSet, boolean z) {
        if (tileSet == null) {
            return null;
        }
        if (this.tiles == null) {
            clearTiles(tileSet);
            return null;
        }
        int i = tileSet.serial;
        Integer valueOf;
        synchronized (this.lock) {
            TileAddress[] tileAddressArr = this.tiles.tiles;
            int tileTotal = this.tiles.count;
            // Ready visible tiles are locked before the caller's set is cleared.
            for (int index = 0; index < tileTotal; index++) {
                if (tileAddressArr[index].visible) {
                    if (tileAddressArr[index].hasState(8)) {
                        tileAddressArr[index].lock();
                    }
                }
            }
            valueOf = tileTotal > 0 ? Integer.valueOf(tileAddressArr[0].zoom) : null;
            tileSet.clear();
            // The caller's array is sized to match the source array, which bounds how many tiles
            // it can receive.
            if (tileSet.tiles.length != tileAddressArr.length) {
                tileSet.tiles = new TileAddress[tileAddressArr.length];
            }
            // Only the first tileTotal entries are read, so wrapped copies are never handed out.
            for (int index = 0; index < tileTotal; index++) {
                if (tileAddressArr[index].visible) {
                    if (tileAddressArr[index].hasState(8)) {
                        tileSet.tiles[tileSet.count++] = tileAddressArr[index];
                    } else if (z) {
                        // When z is true, a visible tile that is not ready is replaced by its
                        // nearest ready ancestor above grid.maxZoom. For example, a zoom-10 tile
                        // at (600,300) tries (300,150) at 9, then (150,75) at 8.
                        for (int level = tileAddressArr[index].zoom - 1; level > this.grid.maxZoom; level--) {
                            int levelDiff = tileAddressArr[index].zoom - level;
                            TileAddress tile = this.grid.getTile(tileAddressArr[index].x >> levelDiff, tileAddressArr[index].y >> levelDiff, level);
                            if (tile != null && tile.hasState(8)) {
                                tile.lock();
                                tileSet.tiles[tileSet.count++] = tile;
                                break;
                            }
                        }
                    }
                }
            }
            tileSet.serial = this.updateCount;
            if (i == tileSet.serial) {
                valueOf = null;
            }
        }
        return valueOf;
    }

    public void clearTiles(TileSet tileSet) {
        tileSet.clear();
    }

    /**
     * Prepares render data for the first i entries that are visible but not yet in state 8, and
     * returns how many preparations succeeded.
     */
    public static int countPending(TileAddress[] tileAddressArr, int i) {
        int uploaded = 0;
        for (int index = 0; index < i; index++) {
            TileAddress tileAddress = tileAddressArr[index];
            if (tileAddress.visible && !tileAddress.hasState(8)) {
                if (tileAddress.hasState(4)) {
                    uploaded += prepareTile(tileAddress);
                } else if (tileAddress.holder == null || (!tileAddress.holder.hasState(4) && !tileAddress.holder.hasState(8))) {
                    TileAddress proxy = tileAddress.getProxy(16, (byte) 4);
                    if (proxy == null) {
                        for (int child = 0; child < 4; child++) {
                            TileAddress childProxy = tileAddress.getProxyChild(child, (byte) 4);
                            if (childProxy != null) {
                                uploaded += prepareTile(childProxy);
                            }
                        }
                        if (uploaded >= 8) {
                            break;
                        }
                    } else {
                        uploaded += prepareTile(proxy);
                    }
                } else {
                    // A wrapped copy whose holder is in state 4 or 8 takes state 4 and is prepared
                    // like a loaded tile.
                    tileAddress.state = 4;
                    uploaded += prepareTile(tileAddress);
                }
            }
        }
        return uploaded;
    }

    /**
     * Returns the smallest positive lastDrawTime near a tile, never later than lastFrameTime - 50.
     * Children are searched when i <= 0, recursing while i >= -1, so i = 0 reaches three levels
     * down. The .root walk then follows one link per step while i >= -1, so i = 0 checks two
     * ancestors.
     */
    public static long findOldestTime(TileAddress tileAddress, int i) {
        long j = GlRenderer.lastFrameTime - 50;
        if (i <= 0) {
            for (int child = 0; child < 4; child++) {
                TileAddress tileAddress2 = (TileAddress) tileAddress.node.getChild(child);
                if (tileAddress2 != null) {
                    if (tileAddress2.lastDrawTime > 0 && tileAddress2.lastDrawTime < j) {
                        j = tileAddress2.lastDrawTime;
                    }
                    if (i >= -1) {
                        long oldest = findOldestTime(tileAddress2, i - 1);
                        if (oldest < j) {
                            j = oldest;
                        }
                    }
                }
            }
        }
        for (TreeNode node = (TileAddress.Node) tileAddress.node.root; i >= -1 && node != null; node = (TileAddress.Node) node.root) {
            Object value = node.value;
            if (value != null && ((TileAddress) value).lastDrawTime > 0 && ((TileAddress) value).lastDrawTime < j) {
                j = ((TileAddress) value).lastDrawTime;
            }
            i--;
        }
        return j;
    }

    /**
     * Marks the tile state 8 before anything else, so it is not tried again even when it has no
     * render data or preparation fails. A failed preparation releases the data, and 1 is returned
     * only on success.
     */
    public static int prepareTile(TileAddress tileAddress) {
        tileAddress.setState((byte) 8);
        RenderPass renderData = tileAddress.getRenderData();
        if (renderData == null) {
            return 0;
        }
        if (renderData.prepare(true)) {
            return 1;
        }
        renderData.release();
        return 0;
    }

    /**
     * Read by update; 0 clears the tiles on the next update.
     */
    public synchronized void setScale(float f) {
        this.scale = f;
    }

    /** The colour drawn where a tile has no data yet, the theme's map background. */
    public synchronized void setCount(int color) {
        this.overdrawColor = color;
    }

    /** Opacity the tiles are drawn with, 0..1. */
    public synchronized void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Copied into lastOrder on the next update.
     */
    public synchronized void setFlags(int i) {
        this.flags = i;
    }

    /**
     * update calls grid.refresh without a null check, so this must be set before the first update.
     */
    public void setGrid(TaskQueue taskQueue) {
        this.grid = taskQueue;
    }
}
