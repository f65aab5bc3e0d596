/*
 * Draws each frame's tile layer in two passes: first every visible tile whose data is ready, then,
 * for visible tiles still loading, a ready parent or grandparent, or failing that any ready
 * children. drawSerial is bumped once per frame and stamped on each tile drawn. A tile reached
 * twice in one frame, such as a parent shared by several loading tiles, is therefore drawn only
 * once. drawTile places the tile relative to the map position, then hands each run of buckets to
 * the renderer for its type.
 */
package unnamed;

import org.oscim.renderer.GLState;

/**
 * Draws the tiles of a tile layer: every visible tile with data, or in its place a loaded parent
 * or children, each bucket through the renderer of its kind.
 */
public class LayerRenderer extends TileRenderer {
    public int drawSerial;

    @Override
    public synchronized void draw(RenderContext v) {
        TileAddress[] tiles = this.tiles.tiles;
        int count = this.tiles.count + this.tileCount;
        // A fresh serial per frame makes every tile's lastDrawTime stale, so each tile can be
        // drawn again.
        drawSerial++;
        long now = GlRenderer.lastFrameTime;
        for (int i = 0; i < count; i++) {
            TileAddress t = tiles[i];
            if (t.visible && t.hasState(TileAddress.READY)) drawTile(t, v, now);
        }
        // tiles still loading: show what the tree holds for them
        for (int i = 0; i < count; i++) {
            TileAddress t = tiles[i];
            if (!t.visible || t.hasState(TileAddress.READY)) continue;
            // An ancestor covers the whole loading tile, so it is tried before the four children,
            // which may only partly cover it.
            TileAddress proxy = t.getProxy(TileAddress.PROXY_PARENT | TileAddress.PROXY_GRAMPA, TileAddress.READY);
            if (proxy != null) {
                drawTile(proxy, v, now);
                continue;
            }
            for (int c = 0; c < 4; c++) {
                TileAddress child = t.getProxyChild(c, TileAddress.READY);
                if (child != null) drawTile(child, v, now);
            }
        }
        GLState.test(false, false);
    }

    /** Places the tile relative to the map position and draws its buckets. */
    public void drawTile(TileAddress tile, RenderContext v, long now) {
        // Already drawn this frame, either itself or as the parent of another loading tile.
        if (tile.lastDrawTime == drawSerial) return;
        RenderPass pass = tile.holder == null ? tile.getRenderData() : tile.holder.getRenderData();
        if (pass == null || pass.vertexBuffer == null) return;
        // The stamp is set only once data exists, so a tile skipped for lack of data is tried
        // again later in the same frame.
        tile.lastDrawTime = drawSerial;
        MapPosition pos = v.pos;
        int z = tile.zoom;
        // Ratio of tile zoom to map zoom, e.g. a zoom 14 tile on a zoom 12 map gives 2^2 = 4.
        float div = (float) Math.pow(2, z - pos.zoomLevel);
        double tileScale = TileKey.MAX_TILE_SIZE * pos.scale;
        float x = (float) ((tile.offsetX - pos.x) * tileScale);
        float y = (float) ((tile.offsetY - pos.y) * tileScale);
        float scale = (float) (pos.scale / (1 << z));
        // Vertices were stored multiplied by GlRenderer.pointSize, so the scale divides it back
        // out.
        v.mvp.setTransScale(x, y, scale / GlRenderer.pointSize);
        v.mvp.multiplyLhs(v.viewproj);
        pass.bind();
        // Only the first polygon run of a tile gets first = true.
        boolean first = true;
        // Each renderer draws a run of buckets of its type and returns the first bucket after that
        // run; the default case steps one bucket so an unknown type cannot stall the loop.
        for (RenderNode b = pass.get(); b != null; ) {
            switch (b.type) {
                case RenderPass.POLYGON:
                    b = PolygonBuffer.PolygonRenderer.drawLayer(b, v, div, first);
                    first = false;
                    break;
                case RenderPass.LINE:
                    b = LineSegment.Renderer.draw(b, v, scale, pass);
                    break;
                case RenderPass.TEXLINE:
                    b = TexturedLineBucket.LineRenderer.drawLines(b, v, div, pass);
                    break;
                case RenderPass.MESH:
                    b = TessellatedLayer.LayerRenderer.drawLayers(b, v);
                    break;
                case RenderPass.HAIRLINE:
                    b = LineBatch.Renderer.render(b, v);
                    break;
                case RenderPass.BITMAP:
                    b = AlphaTextureLayer.AlphaRenderer.draw(b, v, 1, alpha);
                    break;
                case RenderPass.CIRCLE:
                    b = ProgressLayer.Renderer.draw(b, v);
                    break;
                default:
                    b = b.next;
                    break;
            }
        }
    }
}
