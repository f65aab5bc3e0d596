package unnamed;

import org.oscim.backend.GL;
import org.oscim.renderer.BufferObject;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * The render data of one tile: its buckets, ordered by level, and once compiled (prepare) the
 * vertex and index buffers they were uploaded to. The first four vertices of the vertex buffer
 * are the tile's fill quad.
 */
public class RenderPass {
    public static final int LINE = 0, TEXLINE = 1, POLYGON = 2, MESH = 3, HAIRLINE = 5, BITMAP = 7, CIRCLE = 8;
    /** Shorts per vertex, by bucket type. */
    public static final int[] VERTEX_SHORTS = {4, 6, 2, 2, 4, 2, 6, 6, 2};

    public RenderNode buckets;
    public RenderNode current;
    public BufferObject vertexBuffer;
    public BufferObject indexBuffer;
    /** Byte offset of the line buckets' vertices in the vertex buffer. */
    public int lineOffset;

    /** Sets up the GL programs of every bucket kind; run on the GL thread once a context exists. */
    public static void clear() {
        LineSegment.Renderer.init();
        TexturedLineBucket.LineRenderer.createTexture();
        PolygonBuffer.PolygonRenderer.init();
        TessellatedLayer.LayerRenderer.initShader();
        LineBatch.Renderer.initShader();
        AlphaTextureLayer.AlphaRenderer.init();
        ProgressLayer.Renderer.init();
    }

    public RenderNode get() {
        return buckets;
    }

    /** Makes node the only bucket. */
    public void addLayer(RenderNode node) {
        release();
        buckets = node;
        current = null;
    }

    public LineSegment getLine(int level) {
        return (LineSegment) getBucket(level, LINE);
    }

    public TexturedLineBucket getLineLayer(int level) {
        return (TexturedLineBucket) getBucket(level, TEXLINE);
    }

    public PolygonBuffer getPolygon(int level) {
        return (PolygonBuffer) getBucket(level, POLYGON);
    }

    public TessellatedLayer getTessellated(int level) {
        return (TessellatedLayer) getBucket(level, MESH);
    }

    public ProgressLayer getProgress(int level) {
        return (ProgressLayer) getBucket(level, CIRCLE);
    }

    /** The bucket of the level, created when missing; a level holds one kind of bucket. */
    public RenderNode getBucket(int level, int type) {
        if (current != null && current.level == level) {
            if (current.type != type) throw new IllegalArgumentException("bucket " + current.type + " on level " + level);
            return current;
        }
        RenderNode prev = null;
        RenderNode b = buckets;
        while (b != null && b.level < level) {
            prev = b;
            b = b.next;
        }
        if (b == null || b.level != level) {
            RenderNode created = create(level, type);
            created.next = b;
            if (prev == null) buckets = created;
            else prev.next = created;
            b = created;
        } else if (b.type != type) {
            throw new IllegalArgumentException("bucket " + b.type + " on level " + level);
        }
        current = b;
        return b;
    }

    public static RenderNode create(int level, int type) {
        switch (type) {
            case LINE: return new LineSegment(level);
            case TEXLINE: return new TexturedLineBucket(level);
            case POLYGON: return new PolygonBuffer(level);
            case MESH: return new TessellatedLayer(level);
            case CIRCLE: return new ProgressLayer(level);
            default: throw new IllegalArgumentException("bucket type " + type);
        }
    }

    /** Last work on every bucket once the loader is done with the tile (tessellation). */
    public void finish() {
        for (RenderNode b = buckets; b != null; b = b.next) b.prepare();
    }

    public int countVertexShorts() {
        int size = 0;
        for (RenderNode b = buckets; b != null; b = b.next) size += b.numVertices * VERTEX_SHORTS[b.type];
        return size;
    }

    public int countIndices() {
        int size = 0;
        for (RenderNode b = buckets; b != null; b = b.next) size += b.numIndices;
        return size;
    }

    /**
     * Uploads the buckets into the tile's GL buffers (on the GL thread); addFill puts the fill
     * quad first. Returns false when there is nothing to draw or the sizes did not add up.
     */
    public boolean prepare(boolean addFill) {
        int vboSize = countVertexShorts();
        if (vboSize <= 0) {
            vertexBuffer = BufferObject.release(vertexBuffer);
            indexBuffer = BufferObject.release(indexBuffer);
            return false;
        }
        if (addFill) vboSize += 8;
        ShortBuffer vboData = GlRenderer.getShortBuffer(vboSize);
        if (addFill) {
            short s = (short) (TileKey.MAX_TILE_SIZE * GlRenderer.pointSize);
            vboData.put(new short[]{0, s, s, s, 0, 0, s, 0});
        }
        int iboSize = countIndices();
        ShortBuffer iboData = iboSize > 0 ? GlRenderer.getShortBuffer(iboSize) : null;

        int pos = addFill ? 4 : 0;
        for (RenderNode b = buckets; b != null; b = b.next) {
            if (b.type == POLYGON || b.type == HAIRLINE) {
                b.compile(vboData, iboData);
                b.vertexOffset = pos;
                pos += b.numVertices;
            }
        }
        lineOffset = vboData.position() * 2;
        pos = 0;
        for (RenderNode b = buckets; b != null; b = b.next) {
            if (b.type == LINE) {
                b.compile(vboData, iboData);
                b.vertexOffset = pos;
                pos += b.numVertices;
            }
        }
        for (RenderNode b = buckets; b != null; b = b.next) {
            if (b.type != POLYGON && b.type != HAIRLINE && b.type != LINE) b.compile(vboData, iboData);
        }
        if (vboSize != vboData.position()) {
            GlRenderer.logger.debug("wrong vertex buffer size: {} / {}", vboSize, vboData.position());
            return false;
        }
        if (vertexBuffer == null) vertexBuffer = BufferObject.get(GL.ARRAY_BUFFER, vboSize);
        vertexBuffer.loadBufferData(((Buffer) vboData).flip(), vboSize * 2);
        if (iboSize > 0) {
            if (indexBuffer == null) indexBuffer = BufferObject.get(GL.ELEMENT_ARRAY_BUFFER, iboSize);
            indexBuffer.loadBufferData(((Buffer) iboData).flip(), iboSize * 2);
        }
        return true;
    }

    public void bind() {
        if (vertexBuffer != null) vertexBuffer.bind();
        if (indexBuffer != null) indexBuffer.bind();
    }

    /** Frees the buckets and the GL buffers. */
    public void release() {
        for (RenderNode b = buckets; b != null; b = b.next) b.clear();
        buckets = null;
        current = null;
        vertexBuffer = BufferObject.release(vertexBuffer);
        indexBuffer = BufferObject.release(indexBuffer);
    }
}
