/*
 * Holds a rectangular grid of vertices in direct native-order buffers, with positions as xyz
 * floats and texture coordinates as uv floats, and draws it as indexed triangles through the
 * OpenGL ES 1.x GL10 interface. The constructor allocates these buffers and, while holding the
 * static lock, either reuses the static index buffer or builds a new one with buildIndices, which
 * then becomes the shared buffer. Callers fill vertices with setVertex by column i and row j, then
 * call draw, which binds the buffers and issues one glDrawElements call. The buffers are
 * transient, so after Java deserialization they are null; isUninitialized reports that, and draw
 * does nothing while the vertex buffer is null.
 */
package unnamed;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GridMesh implements Serializable {
    /**
     * Only the most recently built grid size is cached here; building a different size replaces
     * it, so meshes that alternate between two sizes rebuild their indices each time.
     */
    public static transient CharBuffer sharedIndexBuffer;
    public static transient int sharedGridWidth;
    public static transient int sharedGridHeight;
    public static transient int sharedIndexCount;
    public static final transient Object lock = new Object();
    public final int vertsAcross;
    public final int vertsDown;

    public transient ByteBuffer vertexBytes;
    public transient FloatBuffer vertexBuffer;

    public transient ByteBuffer texCoordBytes;
    public transient FloatBuffer texCoordBuffer;
    public final int coordType;
    public transient CharBuffer indexBuffer;
    public int indexCount;

    public GridMesh(int vertsAcross, int vertsDown) {
        if (vertsAcross >= 0 && vertsDown >= 0) {
            this.vertsAcross = vertsAcross;
            this.vertsDown = vertsDown;
            int vertexCount = vertsAcross * vertsDown;
            // Each vertex takes three 4-byte floats: a 3 by 2 grid has 6 vertices and needs 72
            // bytes, and its texture coordinates below take two floats each, 48 bytes.
            this.vertexBytes = ByteBuffer.allocateDirect(12 * vertexCount).order(ByteOrder.nativeOrder());
            this.vertexBuffer = this.vertexBytes.asFloatBuffer();
            this.texCoordBytes = ByteBuffer.allocateDirect(8 * vertexCount).order(ByteOrder.nativeOrder());
            this.texCoordBuffer = this.texCoordBytes.asFloatBuffer();
            this.coordType = GL10.GL_FLOAT;
            // Index buffers are shared between meshes of the same grid size
            synchronized (lock) {
                // The shared size starts at 0 by 0, so the first mesh with any other size builds
                // its own indices.
                if (vertsAcross == sharedGridWidth && vertsDown == sharedGridHeight) {
                    this.indexBuffer = sharedIndexBuffer;
                    this.indexCount = sharedIndexCount;
                } else {
                    buildIndices();
                }
            }

        } else {
            throw new IllegalArgumentException("vertsAcross or vertsDown");
        }
    }

    /**
     * draw only sets the pointers and draws; enabling the vertex and texture-coordinate client
     * arrays and binding a texture are left to the caller.
     */
    public void draw(GL10 gl, boolean isTextureApplied) {
        if (vertexBuffer != null) {
            gl.glVertexPointer(3, coordType, 0, vertexBuffer);

            if (isTextureApplied) {
                gl.glTexCoordPointer(2, coordType, 0, texCoordBuffer);
            }

            // GL_UNSIGNED_SHORT matches the 2-byte char indices, which limits a grid to 65536
            // addressable vertices.
            gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    public final void buildIndices() {
        // Each cell needs six indices: a 3 by 2 grid has 2 cells and 12 indices, and a grid one
        // vertex wide or one vertex tall has none.
        final int nbIndices = 6 * (vertsAcross - 1) * (vertsDown - 1);
        int indexPos = 0;
        indexCount = nbIndices;
        indexBuffer = ByteBuffer.allocateDirect(2 * nbIndices).order(ByteOrder.nativeOrder()).asCharBuffer();
        // Two triangles per grid cell
        for (int j = 0; j < vertsDown - 1; j++) {
            for (int i = 0; i < vertsAcross - 1; i++) {
                // Corners use row-major numbering; with vertsAcross 3, the cell at i 1, j 0 has
                // corners 1, 2, 4 and 5.
                final char ij = (char) (j * vertsAcross + i);
                final char i1j = (char) (j * vertsAcross + i + 1);
                final char ij1 = (char) ((j + 1) * vertsAcross + i);
                final char i1j1 = (char) ((j + 1) * vertsAcross + i + 1);

                indexBuffer.put(indexPos++, ij);
                indexBuffer.put(indexPos++, i1j);
                indexBuffer.put(indexPos++, ij1);

                // The second triangle reuses the diagonal from i1j to ij1.
                indexBuffer.put(indexPos++, i1j);
                indexBuffer.put(indexPos++, ij1);
                indexBuffer.put(indexPos++, i1j1);

            }
        }
        // Publishes this buffer for later meshes of the same size; the constructor calls this
        // method while holding lock.
        sharedIndexBuffer = indexBuffer;
        sharedGridHeight = vertsDown;
        sharedIndexCount = indexCount;
        sharedGridWidth = vertsAcross;
    }

    public boolean isUninitialized() {
        return vertexBuffer == null || texCoordBuffer == null;
    }

    public void setVertex(int i, int j, float x, float y, float z, float u, float v) {
        if (i >= 0 && i < vertsAcross && j >= 0 && j < vertsDown) {
            // Numbering is row-major: in a grid 3 across, i 2, j 1 is vertex 5, whose position
            // floats sit at 15 to 17 and whose texture floats sit at 10 and 11.
            int vertIndex = i + vertsAcross * j;
            int vIndex = 3 * vertIndex;
            int tcIndex = 2 * vertIndex;
            vertexBuffer.put(vIndex, x);
            vertexBuffer.put(vIndex + 1, y);
            vertexBuffer.put(vIndex + 2, z);
            texCoordBuffer.put(tcIndex, u);
            texCoordBuffer.put(tcIndex + 1, v);
        } else {
            throw new IllegalArgumentException("ij");
        }
    }
}
