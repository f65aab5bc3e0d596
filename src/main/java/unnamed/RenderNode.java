package unnamed;

import java.nio.ShortBuffer;

/**
 * One bucket of a tile's render data: geometry of one kind (type) and drawing level, built by a
 * loader into vertexItems/indiceItems and compiled into the tile's buffers by RenderPass. Buckets
 * of a tile are chained through next in drawing order.
 * Types: 0 line, 1 textured line, 2 polygon, 3 mesh, 5 hairline, 7 bitmap, 8 circle.
 */
public abstract class RenderNode {
    public static final VertexData EMPTY = new VertexData();

    public final byte type;
    public final boolean quads;
    public RenderNode next;
    /** Drawing order, bottom to top. */
    public int level;
    public int numVertices;
    public int numIndices;
    public final VertexData vertexItems;
    public final VertexData indiceItems;
    /** For line and polygon buckets the first vertex in the buffer, for others a byte offset. */
    public int vertexOffset;
    /** Byte offset of the indices in the index buffer. */
    public int indiceOffset;

    public RenderNode(byte type, boolean indexed, boolean quads) {
        this.type = type;
        this.quads = quads;
        this.vertexItems = new VertexData();
        this.indiceItems = indexed ? new VertexData() : EMPTY;
    }

    /** Frees the data; the bucket can be filled again. */
    public void clear() {
        vertexItems.dispose();
        indiceItems.dispose();
        numVertices = 0;
        numIndices = 0;
    }

    /** Last work on the data before it is compiled, done off the GL thread. */
    public void prepare() {
    }

    public void compile(ShortBuffer vboData, ShortBuffer iboData) {
        compileVertexItems(vboData);
        if (iboData != null) compileIndiceItems(iboData);
    }

    public void compileVertexItems(ShortBuffer vboData) {
        vertexOffset = vboData.position() * 2;
        vertexItems.compile(vboData);
    }

    public void compileIndiceItems(ShortBuffer iboData) {
        if (indiceItems.isEmpty()) return;
        indiceOffset = iboData.position() * 2;
        indiceItems.compile(iboData);
    }
}
