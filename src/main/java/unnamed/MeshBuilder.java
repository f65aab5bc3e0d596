/*
 * Collects tessellated polygon chunks in a linked list of PolygonTriangulator nodes and uploads
 * them as one pair of GL index and vertex buffers. addChunk groups chunks by their source point
 * array; build sums every node's counts, compiles all nodes into shared short buffers and loads
 * the buffer objects. release and replaceHead clear the nodes, and release frees the GL buffers
 * only when built is set.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.oscim.renderer.BufferObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshBuilder extends TileAddress.Data {

    public static final Logger LOG = LoggerFactory.getLogger(MeshBuilder.class);

    public final int vertexCount;
    public PolygonTriangulator head;
    public boolean built;
    public BufferObject vertexBuffer;
    public BufferObject indexBuffer;
    public long timestamp;
    public final double offsetX;
    public final double offsetY;

    public MeshBuilder(TileAddress tile) {
        super();
        // vertexCount is copied from the tile's zoom; build works from its own local counts
        // instead.
        this.vertexCount = tile.zoom;
        this.offsetX = tile.offsetX;
        this.offsetY = tile.offsetY;
    }

    @Override
    public void release() {
        replaceHead(null);
        if (built) {
            indexBuffer = BufferObject.release(indexBuffer);
            vertexBuffer = BufferObject.release(vertexBuffer);
        }
    }

    /**
     * Reuses the node whose origin is the very same array as part, compared by reference and not
     * by contents; only if none matches is a new node created and pushed in front of head.
     * Tessellation then goes to that node.
     */
    public void addChunk(Contour label, float mDelta, float[] part, int pointsIndex, int point2Index) {
        var it = head;
        for (; it != null; it = it.getParent()) {
            if (it.getOrigin() == part) {
                break;
            }
        }
        if (it == null) {
            it = new PolygonTriangulator(0, mDelta, part);
            it.next = head;
            head = it;
        }
        it.tessellate(label, pointsIndex, point2Index);
    }

    public PolygonTriangulator getHead() {
        return head;
    }

    public boolean build() {
        if (head == null) {
            return false;
        }

        int indexCount = 0;
        int vertexCount = 0;
        for (var current = head; current != null; current = current.getParent()) {
            indexCount += current.numIndices;
            vertexCount += current.numVertices;
        }
        // Returns false with no head or no indices, leaving built and the GL buffers untouched.
        if (indexCount == 0) {
            return false;
        }

        // Each vertex takes four shorts, so 10 vertices need 40 shorts, which is 80 bytes.
        ShortBuffer vboBuf = GlRenderer.getShortBuffer(vertexCount * 4);
        ShortBuffer iboBuf = GlRenderer.getShortBuffer(indexCount);

        // fill buffers
        for (var it = head; it != null; it = it.getParent()) {
            it.compile(vboBuf, iboBuf);
        }

        int size = indexCount * Short.BYTES;
        // If compile wrote a different number of indices than the nodes reported, the upload size
        // follows what was actually written. flip sets the limit to the written position and
        // rewinds to 0 before loading.
        if (iboBuf.position() != indexCount) {
            int cnt = iboBuf.position();
            LOG.debug("invalid indice size: {} {}", indexCount, cnt);
            size = cnt * Short.BYTES;
        }
        indexBuffer = BufferObject.get(GLES20.GL_ELEMENT_ARRAY_BUFFER, size);
        indexBuffer.loadBufferData(((Buffer) iboBuf).flip(), size);

        size = vertexCount * 4 * Short.BYTES;
        if (vboBuf.position() != vertexCount * 4) {
            int cnt = vboBuf.position();
            LOG.debug("invalid vertex size: {} {}", vertexCount, cnt);
            size = cnt * Short.BYTES;
        }
        vertexBuffer = BufferObject.get(GLES20.GL_ARRAY_BUFFER, size);
        vertexBuffer.loadBufferData(((Buffer) vboBuf).flip(), size);

        built = true;
        return true;
    }

    public void unbindAll() {
        for (RenderNode it = head; it != null; it = it.next) {
            it.prepare();
        }
    }


    /**
     * Clears every node of the old list before switching heads, so that list must not be used
     * afterwards; passing null empties the builder.
     */
    public void replaceHead(PolygonTriangulator current) {

        // free all old items
        for (RenderNode it = head; it != null; it = it.next) {
            it.clear();
        }

        head = current;
    }
}
