/*
 * Turns one map tile's data into render buckets. execute prepares a fresh RenderPass and a
 * line-width scale, then asks the data source to load the tile with this layer as the callback
 * target. onTileLoaded resolves the tile's tags and runs the theme over them, and the style
 * callbacks add currentTask's geometry to polygon, line, textured-line or progress buffers at the
 * style's layer plus zoomOffset. onJobFinished reports success, finishes the RenderPass and clears
 * the per-tile state.
 */
package unnamed;

public abstract class TileLayer extends TileLoaderThread implements RenderStyle.Listener {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TileLayer.class);

    public static class NamedText {
        public String name;
        public Tag text;

        public NamedText(String text) {
            this.name = text;
            this.text = new Tag(text, null);
        }
    }

    public TextLayoutEngine theme;
    public TileLoader2 dataSource;

    /**
     * When true, every area goes to the tessellated buffer instead of the polygon buffer.
     */
    public static boolean useLegacyDrawing = false;

    public TileCanvas currentTask;
    public LineSegment lineLayer;
    public RenderPass layers;
    public int zoomOffset;
    public final AbstractSourceLayer mapModel;
    public void attachListeners(RenderStyle[] listeners) {
        if (listeners == null) return;
        for (RenderStyle text : listeners)
            text.addListener(this);
    }

    public void detachListeners(RenderStyle[] listeners) {
        if (listeners == null) return;
        for (RenderStyle text : listeners)
            text.removeListener(this);
    }

    /**
     * Keeps a layer level in 0..10: -2 becomes 0, and 15 becomes 10.
     */
    public static int clampLevel(int val) {
        if (val < 0) return 0;
        if (val >= 11) return 10;
        return val;
    }

    public float scale = 1;

    public abstract TagSet resolveTile(TagSet tile);

    public TileLayer(AbstractSourceLayer layer) {
        super(layer.getTaskQueue());
        this.mapModel = layer;
    }

    /**
     * dispose runs before the swap, so start() goes to the source being replaced, not to the
     * new one.
     */
    public void setDataSource(TileLoader2 task) {
        this.dispose();
        dataSource = task;
    }


    @Override
    public boolean execute(TileAddress tile) {
        if (dataSource == null) {
            LOG.trace("no tile source is set");
            return false;
        }

        theme = mapModel.getSource();

        if (theme == null) {
            LOG.trace("no theme is set");
            return false;
        }

        double lat = org.oscim.core.MercatorProjection.toLatitude(tile.offsetY);

        // Zoom 14 gives 1.4^2 = 1.96, while zooms at or below 12 are floored to 1; latitude then
        // shrinks it. At 30 degrees the factor is 0.4 + 0.6 * 0.5 = 0.7, so 1.96 becomes about
        // 1.37, and at the equator the factor is 0.4.
        this.scale = (float) Math.pow(1.4, tile.zoom - 12);
        if (this.scale < 1) this.scale = 1;
        this.scale *= 0.4f + 0.6f * (float) Math.sin(Math.abs(lat) * (Math.PI / 180));

        layers = new RenderPass();
        tile.renderPass = layers;
        try {
            // A NullPointerException from the source is logged but still counts as success; any
            // other Throwable makes execute return false.
            dataSource.execute(tile, this);
        } catch (NullPointerException e) {
            LOG.trace("NPE {} {}", tile, e.getMessage());
            e.printStackTrace();
        } catch (Throwable e) {
            LOG.trace("{} {}", tile, e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void reset() {
        lineLayer = null;
        currentTask = null;
    }

    @Override
    public void onEvent(ThumbnailOptions event) {
        mapModel.dispatchEvent(tileAddress, layers, currentTask, event, 0);
    }

    @Override
    public void onItem(AreaStyle data, int layer) {
        // Areas whose style level is above the tile's zoom are skipped.
        if (tileAddress.zoom < data.level) return;
        layer += zoomOffset;
        mapModel.dispatchEvent(tileAddress, layers, currentTask, data, layer);
        if (!useLegacyDrawing && !data.legacy) {
            PolygonBuffer dl = layers.getPolygon(layer);
            dl.style = data;
            dl.addRings(currentTask.points, currentTask.index);
        } else {
            TessellatedLayer buffer = layers.getTessellated(layer);
            buffer.style = data;
            buffer.addGeometry(currentTask);
        }
    }

    @Override
    public void onState(ExtrusionStyle data, int layer) {
        mapModel.dispatchEvent(tileAddress, layers, currentTask, data, layer);
    }

    @Override
    public void onTileLoaded(TileCanvas tile) {
        if (isPaused()) return;
        if (tileAddress.hasState(TileAddress.LOADING)) {
            // If processPending returns true, the tile is treated as handled and no theme runs.
            if (mapModel.processPending(tileAddress, layers, tile)) {
                return;
            }

            TagSet list = resolveTile(tile.items);

            if (list == null) return;

            currentTask = tile;

            // Point tiles get this layer added as a listener to the returned styles; other
            // alignments recompute zoomOffset and have it removed.
            if (tile.alignment == Contour.Alignment.POINT) {
                attachListeners(theme.createRuns(tile.alignment, list, tileAddress.zoom));
            } else {
                // Example: tile layer 3 with a theme size of 5 gives offset 15, and a multiplier
                // of 2 makes it 30; a multiplier of 0 or less counts as 1.
                zoomOffset = clampLevel(tile.layer) * theme.getSize();

                int multiplier = tile.multiplier;
                if (multiplier <= 0) multiplier = 1;
                zoomOffset *= multiplier;
                detachListeners(theme.createRuns(tile.alignment, list, tileAddress.zoom));
            }
            // currentTask is cleared again here, so it points at this tile only while the theme
            // runs above.
            reset();
        }
    }

    @Override
    public void onError(Failure error, int layer) {
        // An outline needs a previously drawn plain line to link to; without one it is logged and
        // dropped.
        if (error.outline && lineLayer == null) {
            LOG.info("missing line for outline! " + currentTask.items + " lvl:" + layer + " layer:" + currentTask.layer);
            return;
        }
        layer += zoomOffset;

        // Plain lines have no dash pattern and no texture; anything else goes to the textured line
        // bucket.
        if (error.patternLength == 0 && error.texture == null) {
            LineSegment lineBuffer = layers.getLine(layer);
            // Only the first style fixes a buffer's style and width: 1 for fixed lines, scale
            // otherwise. Bounds reach 16 beyond each tile edge.
            if (lineBuffer.line == null) {
                lineBuffer.line = error;
                lineBuffer.scale = error.fixed ? 1 : scale;
                lineBuffer.setBounds(-16, TileKey.MAX_TILE_SIZE + 16);
            }

            if (error.outline)
                lineBuffer.link(lineLayer);
            else {
                lineBuffer.draw(currentTask);
                // Remembered so that following outline styles of this tile can link to this
                // buffer.
                lineLayer = lineBuffer;
            }
        } else {
            TexturedLineBucket buffer = layers.getLineLayer(layer);
            if (buffer.line == null) {
                buffer.line = error;
                buffer.scale = error.fixed ? 1 : scale;
                buffer.setBounds(-16, TileKey.MAX_TILE_SIZE + 16);
            }
            buffer.draw(currentTask);
        }
    }

    @Override
    public void onProgress(Progress data, int layer) {
        layer += zoomOffset;
        ProgressLayer dl = layers.getProgress(layer);

        dl.progress = data;
        dl.addTile(currentTask);
    }

    @Override
    public void onComplete(Completion event) {
        mapModel.dispatchEvent(tileAddress, layers, currentTask, event, 0);
    }

    @Override
    public void onJobFinished(LoadResult result) {
        boolean success = result == LoadResult.SUCCESS;
        mapModel.fireEvent(tileAddress, success);
        layers.finish();
        reset();
        super.onJobFinished(result);
    }

    @Override
    public void cancel() {
        if (dataSource != null) dataSource.cancel();
    }

    @Override
    public void dispose() {
        if (dataSource != null) dataSource.start();
    }

}
