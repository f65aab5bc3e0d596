/*
 * Turns a sized surface into one screen-aligned textured quad and draws it with an alpha-modulated
 * shader. attach binds the surface and origin and makes sure a SpriteBatch exists. compile writes
 * the quad's four vertices into the shared vertex buffer and remembers their byte offset.
 * AlphaRenderer.draw later points the shader's attributes at that offset and issues indexed draws
 * for each batch. Layers built with flip false release their surface after their first compile,
 * while flipped layers keep it for later compiles.
 */
package unnamed;

import java.nio.ShortBuffer;

import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;

public class AlphaTextureLayer extends DrawableLayer {

    public final short vertices[];
    public final boolean flipped;
    public int originX;
    public int originY;
    public SizedSurface aplicacion;

    /**
     * Tag 7 is passed to DrawableLayer, and the vertex array holds four vertices of six shorts
     * each.
     */
    public AlphaTextureLayer(boolean flip) {
        super((byte)7);
        flipped = flip;
        vertices = new short[24];
        numVertices = 4;
    }

    /**
     * An existing batch chain is kept; otherwise one is made from the factory, or as a plain
     * SpriteBatch when no factory is given. indexCount is set to 6 on every call, the index count
     * of the single four-vertex quad that fillVertices writes.
     */
    public void attach(SizedSurface sizedSurface, int i, int j, SpriteBatch.Factory factory) {
        originX = i;
        originY = j;
        aplicacion = sizedSurface;
        if(batches == null)
            if(factory == null)
                batches = new SpriteBatch(aplicacion);
            else
                batches = factory.create(aplicacion);
        batches.indexCount = 6;
    }

    @Override
    public void clear() {
        super.clear();
        // Once aplicacion is null, a second clear does nothing beyond super.
        if(aplicacion == null)
            return;
        // Flipped layers skip the refresh but still drop the surface reference.
        if(!flipped)
            aplicacion.refresh();
        aplicacion = null;
    }

    // Each of the four vertices is x, y, -1, -1, u, v.
    public final void fillVertices(ShortBuffer shortBuffer) {
        short[] v = this.vertices;
        // Corner coordinates are the origin times GlRenderer.pointSize, truncated to int and then
        // to short. An origin of 256 at pointSize 8 gives 2048, and products above 32767 wrap when
        // cast.
        float f1 = originX;
        float viewport = GlRenderer.pointSize;
        short ax = (short)(int)(f1 * viewport);
        short ay = (short)(int)((float)originY * viewport);
        v[0] = (short)0;
        v[1] = (short)0;
        v[2] = (short)(-1);
        v[3] = (short)(-1);
        v[4] = (short)0;
        v[5] = (short)0;
        v[6] = (short)0;
        v[7] = ay;
        v[8] = (short)(-1);
        v[9] = (short)(-1);
        v[10] = (short)0;
        v[11] = (short)1;
        v[12] = ax;
        v[13] = (short)0;
        v[14] = (short)(-1);
        v[15] = (short)(-1);
        v[16] = (short)1;
        v[17] = (short)0;
        v[18] = ax;
        v[19] = ay;
        v[20] = (short)(-1);
        v[21] = (short)(-1);
        v[22] = (short)1;
        v[23] = (short)1;
        // The offset is stored in bytes, two per short, so draw can add it straight to the
        // attribute offsets.
        vertexOffset = shortBuffer.position() * 2;
        shortBuffer.put(v);
    }

    @Override
    public void compile(ShortBuffer shortBuffer, ShortBuffer shortbuffer1) {
        // After a non-flipped compile aplicacion is null, so any later compile returns here
        // without doing anything.
        if(aplicacion == null)
            return;
        fillVertices(shortBuffer);
        batches.commit();
        // Non-flipped layers drop their surface and the batch texture once the vertices are
        // committed; flipped layers keep both for the next compile.
        if(!flipped) {
            aplicacion.refresh();
            aplicacion = null;
            batches.texture = null;
        }
    }

    public static abstract class AlphaRenderer {

        public static AlphaShader alphaProgram;

        /**
         * This must run before draw, which reads alphaProgram without a check.
         */
        public static void init() {
            alphaProgram = new AlphaShader("texture_alpha");
        }

        /**
         * Draws each batch of the given layer with blending on, uploading parentAlpha and the
         * context's matrix. It returns the next node so the caller can walk the chain.
         */
        public static RenderNode draw(RenderNode entity, RenderContext ctx, float zOrder, float parentAlpha) {
            GLState.blend(true);
            AlphaShader shader = alphaProgram;
            shader.useProgram();
            DrawableLayer layer = ((DrawableLayer)entity);
            GLAdapter.gl.uniform1f(shader.alphaLocation, parentAlpha);
            ctx.mvp.setAsUniform(shader.mvpLocation);
            GlRenderer.bindIndexBuffer();
            for (SpriteBatch batch = layer.batches; batch != null; batch = batch.next) {
                batch.bind();
                // at most 3072 indices per draw call
                for (int vertexOffset = 0; vertexOffset < batch.indexCount; vertexOffset+=3072) {
                    // Eight bytes per index: a quad has six indices and four 12-byte vertices, 48
                    // bytes in all. A second chunk starting at index 3072 begins 24576 bytes in,
                    // so every chunk can draw from index 0 of the shared index buffer.
                    int vbo = (batch.offset + vertexOffset) * 8;
                    int base = vbo + layer.vertexOffset;
                    // Stride 12 is one six-short vertex; texture coordinates sit 8 bytes in, after
                    // x, y and the two -1 shorts.
                    GLAdapter.gl.vertexAttribPointer(shader.positionLocation, 2, 5122, false, 12, base);
                    GLAdapter.gl.vertexAttribPointer(shader.texCoordLocation, 2, 5122, false, 12, base + 8);
                    int vertCount = batch.indexCount - vertexOffset;
                    if (vertCount > 3072) vertCount = 3072;
                    GLAdapter.gl.drawElements(4, vertCount, 5123, 0);
                }
            }
            return entity.next;
        }
    }

    public static class AlphaShader extends GLShader {

        public int mvpLocation;
        public int alphaLocation;
        public int positionLocation;
        public int texCoordLocation;

        public AlphaShader(String shaderName) {
            // If creation fails, all four locations stay 0.
            if (!create(shaderName))
                return;
            mvpLocation = getUniform("u_mvp");
            alphaLocation = getUniform("u_alpha");
            positionLocation = getAttrib("a_pos");
            texCoordLocation = getAttrib("a_tex_coord");
        }

        @Override
        public boolean useProgram() {
            // Attribute arrays are enabled only after the program has been made active.
            if(super.useProgram()) {
                GLState.enableVertexArrays(positionLocation, texCoordLocation);
                return true;
            }
            return false;
        }
    }
}
