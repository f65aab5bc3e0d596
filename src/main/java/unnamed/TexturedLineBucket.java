/*
 * Builds and draws textured line geometry. drawPath turns each polyline into quads whose endpoints
 * carry a position, a unit normal scaled by 2048 and the distance along the line, and addQuad
 * interleaves the quads in pairs. LineRenderer walks a run of these buckets, picks a shader mode
 * from each line style, and draws the first and second quads of every pair in separate passes with
 * shifted attribute pointers. createTexture must run before drawLines, because it creates the
 * shared shader and the alternating flip buffer.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;

public final class TexturedLineBucket extends LineSegment {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TexturedLineBucket.class);

    /**
     * Counts of quads written in the first and second slot of a pair; drawLines sizes its two
     * passes from them.
     */
    public int leftQuads;
    public int rightQuads;
    /**
     * True when the next quad starts a new pair, false while a pair's second slot is still open.
     */
    public boolean alternate;
    /**
     * When false, every segment of a polyline starts its pattern at the polyline's starting
     * distance instead of continuing from the previous segment.
     */
    public boolean accumulateDistance = true;

    public TexturedLineBucket(int size) {
        super((byte) 1, false, true);
        this.level = size;
        this.alternate = true;
    }

    @Override
    public void clear() {
        alternate = true;
        leftQuads = 0;
        rightQuads = 0;
        super.clear();
    }

    @Override
    public void compile(ShortBuffer buffer, ShortBuffer shortBase) {
        // Leaves one 6-short vertex slot after the compiled items.
        compileVertexItems(buffer);
        ((Buffer) buffer).position(buffer.position() + 6);
    }

    @Override
    public void draw(Contour contour) {
        drawPath(contour.points, contour.index, -1, false);
    }

    @Override
    public void drawPath(final float[] points, final int[] index, int length, boolean reverse) {
        short normA, normB;
        double norm;
        if (vertexItems.isEmpty()) numVertices = 1;
        VertexData buffer = vertexItems;
        // Between calls the buffer position sits after all written data; with a pair half filled,
        // this steps back 12 shorts to the open second slot, and the seek(12) at the end restores
        // the position.
        if (!alternate) {
            buffer.seek(-12);
        }

        int count = 0;
        float x, y, px, py, dx, dy, nd;
        int ub;
        // With no index array the length argument describes one polyline; otherwise each entry is
        // one polyline's coordinate count, and a negative entry ends the list.
        if (index == null) {
            ub = 1;
        } else {
            ub = index.length;
            length = 0;
        }
        for (int ind = 0; ind < ub; ind++) {
            if (index != null) length = index[ind];
            if (length < 0) break;
            // Fewer than four coordinates is less than one segment, so they are skipped without
            // emitting quads.
            if (length < 4) {
                count += length;
                continue;
            }
            int end = count + length;
            x = points[count++] * GlRenderer.pointSize;
            y = points[count++] * GlRenderer.pointSize;
            // The random offset starts the pattern phase at (x*x + y*y) mod 80 in scaled
            // coordinates, e.g. a start at (6, 8) gives 100 % 80 = 20.
            if (line.randomOffset) nd = (x * x + y * y) % 80;
            else nd = 0;

            while (count < end) {
                px = points[count++] * GlRenderer.pointSize;
                py = points[count++] * GlRenderer.pointSize;
                dx = px - x;
                dy = py - y;

                norm = Math.sqrt(dx * dx + dy * dy);
                // Perpendicular unit vector times 2048, truncated toward zero: dx = 3 and dy = 4
                // give norm 5, normA -1638 and normB 1228.
                normA = (short) (int) (-dy / norm * 2048.0);
                normB = (short) (int) (dx / norm * 2048.0);

                // Restarting the distance at -32768 keeps the running value inside the short range
                // written into each vertex.
                if (nd + norm > 32767) nd = -32768;

                // segments too long for the short length field are split in two halves
                if (norm > 65535) {
                    // The midpoint is computed in float and truncated; both halves share one
                    // normal, and the second half starts where the first half's distance ends.
                    short midX = (short) (int) (dx / 2.0f + x);
                    short midY = (short) (int) (dy / 2.0f + y);
                    short dist = (short) (int) nd;
                    int half = (int) (norm / 2.0);

                    addQuad(buffer, (short) (int) x, (short) (int) y, midX, midY, normA, normB, dist,
                            half);

                    addQuad(buffer, midX, midY, (short) (int) px, (short) (int) py, normA, normB,
                            (short) (dist + half), half);
                    if (accumulateDistance) nd = (float) (nd + norm);
                } else {
                    addQuad(buffer, (short) (int) x, (short) (int) y, (short) (int) px, (short) (int) py,
                            normA, normB, (short) (int) nd, (int) norm);
                    if (accumulateDistance) nd = (float) (nd + norm);
                }
                x = px;
                y = py;
            }
        }
        if (!alternate) {
            buffer.seek(12);
        }
    }

    /**
     * Writes the from and to vertices 12 shorts apart, 6 shorts each: x, y, normal x, normal y,
     * distance and 0. A first-slot quad then steps back so the next quad fills the gaps, giving
     * from1, from2, to1, to2 for one pair, four vertices in all, which is why numVertices grows by
     * 3 and then by 1.
     */
    public final void addQuad(final VertexData buffer, final short fromX, final short fromY,
                              final short toX, final short toY,
                              final short normX, final short normY, final short dist, final int length) {

        buffer.add(fromX, fromY, normX, normY, dist, (short) 0);
        buffer.seek(6);
        buffer.add(toX, toY, normX, normY,
                (short) (dist + length), (short) 0);

        if (alternate) {
            buffer.seek(-12); // backup last quad edge
            alternate = false;
            numVertices += 3;
            leftQuads++;
        } else {
            alternate = true;
            numVertices++;
            rightQuads++;
        }
    }

    public static abstract class LineRenderer {
        /**
         * Undoes the 2048 normal scaling and applies the point size in the width uniform.
         */
        public static final float texScale = GlRenderer.pointSize / 2048f;
        public static int texture;
        public static LineShader shader;

        /**
         * The buffer holds 2048 bytes alternating 0 and 1; drawLines binds it as the byte-wide
         * flip attribute at offset 0, so the k-th vertex reads k % 2.
         */
        public static void createTexture() {
            shader = new LineShader("linetex_layer_tex");

            texture = GLUtils.glGenBuffers(1)[0];
            byte[] b = new byte[2048];
            for (int i = 0; i < 2048; i++) {
                b[i] = (byte) (i % 2);
            }

            ByteBuffer bb = ByteBuffer.allocateDirect(2048).order(ByteOrder.nativeOrder());
            bb.put(b);
            ((Buffer) bb).flip();
            ShortBuffer sb = bb.asShortBuffer();

            GLState.bindVertexBuffer(texture);

            GLAdapter.gl.bufferData(GLES20.GL_ARRAY_BUFFER, 2048, sb, GLES20.GL_STATIC_DRAW);

            GLState.bindVertexBuffer(0);
        }

        /**
         * Consumes consecutive nodes of type 1 and returns the first node of another type, or null
         * at the end of the list.
         */
        public static RenderNode drawLines(RenderNode l, RenderContext rc, final float zoom, RenderPass pass) {
            GLState.blend(true);
            shader.useProgram();
            GLState.enableVertexArrays(GLState.DISABLED, GLState.DISABLED);

            final int len0 = shader.len0Location;
            final int len1 = shader.len1Location;
            final int pos0 = shader.pos0Location;
            final int pos1 = shader.pos1Location;
            final int flip = shader.flipLocation;
            GLAdapter.gl.enableVertexAttribArray(pos0);
            GLAdapter.gl.enableVertexAttribArray(pos1);
            GLAdapter.gl.enableVertexAttribArray(len0);
            GLAdapter.gl.enableVertexAttribArray(len1);
            GLAdapter.gl.enableVertexAttribArray(flip);

            rc.mvp.setAsUniform(shader.mvpLocation);

            GlRenderer.bindIndexBuffer();
            GLState.bindVertexBuffer(texture);

            GLAdapter.gl.vertexAttribPointer(shader.flipLocation, 1, GLES20.GL_BYTE, false, 0, 0);

            pass.indexBuffer.bind();

            final float scale = (float) rc.pos.getScale() / zoom;

            RenderNode ll = l;
            Failure ld = null;
            while (ll != null) {
                if (ll.type != 1) break;
                TexturedLineBucket ls = (TexturedLineBucket) ll;
                ld = ls.line.build();

                int indices, vertices, offset;
                // Mode 2 is used for a dash pattern or a non-fixed texture, 1 for a fixed texture,
                // and 0 for a plain line.
                if (ld.dashPattern != null) {
                    GLAdapter.gl.uniform1i(shader.modeLocation, 2);
                } else if (ld.texture != null && !ld.fixed) {
                    GLAdapter.gl.uniform1i(shader.modeLocation, 2);
                } else {
                    if (ld.texture != null)
                        GLAdapter.gl.uniform1i(shader.modeLocation, 1);
                    else
                        GLAdapter.gl.uniform1i(shader.modeLocation, 0);
                }
                if (ld.texture != null) ld.texture.bind();

                GLUtils.setColor(shader.colorLocation, ld.patternColor, 1);
                GLUtils.setColor(shader.bgColorLocation, ld.color, 1);
                // The pattern scale is divided by 1 + scale; e.g. ls.scale 1, patternLength 10,
                // scale 1 and point size 1 give 5.
                GLAdapter.gl.uniform1f(shader.patternScaleLocation, (ls.scale * ld.patternLength) / (1 + scale) * GlRenderer.pointSize);
                GLAdapter.gl.uniform1f(shader.patternWidthLocation, ld.patternWidth);
                GLAdapter.gl.uniform1f(shader.widthLocation, (ls.scale * ld.width / scale) * TexturedLineBucket.LineRenderer.texScale);

                // Each quad takes 6 indices and each pair takes 48 bytes, so index count i maps to
                // byte offset i * 8. Batches of at most 3072 indices, or 512 quads, reuse the
                // index range from 0; e.g. 1000 quads give batches of 3072 and 2928 indices.
                vertices = ls.leftQuads * 6;
                for (int i = 0; i < vertices; i += 3072) {
                    indices = vertices - i <= 3072 ? vertices - i : 3072;
                    offset = ll.vertexOffset + i * 8;
                    GLAdapter.gl.vertexAttribPointer(shader.pos0Location, 4, GLES20.GL_SHORT, false, 12, offset);
                    GLAdapter.gl.vertexAttribPointer(shader.len0Location, 2, GLES20.GL_SHORT, false, 12, offset + 8);
                    // First-slot quads pair each vertex with the vertex 12 bytes before it.
                    GLAdapter.gl.vertexAttribPointer(shader.pos1Location, 4, GLES20.GL_SHORT, false, 12, offset - 12);
                    GLAdapter.gl.vertexAttribPointer(shader.len1Location, 2, GLES20.GL_SHORT, false, 12, offset - 4);
                    GLAdapter.gl.drawElements(GLES20.GL_TRIANGLES, indices, GLES20.GL_UNSIGNED_SHORT, 0);
                }

                vertices = ls.rightQuads * 6;
                for (int g = 0; g < vertices; g += 3072) {
                    indices = vertices - g <= 3072 ? vertices - g : 3072;
                    offset = ll.vertexOffset + g * 8;
                    // Second-slot quads shift every pointer 12 bytes forward relative to the first
                    // pass.
                    GLAdapter.gl.vertexAttribPointer(shader.pos0Location, 4, GLES20.GL_SHORT, false, 12, offset + 12);
                    GLAdapter.gl.vertexAttribPointer(shader.len0Location, 2, GLES20.GL_SHORT, false, 12, offset + 20);
                    GLAdapter.gl.vertexAttribPointer(shader.pos1Location, 4, GLES20.GL_SHORT, false, 12, offset);
                    GLAdapter.gl.vertexAttribPointer(shader.len1Location, 2, GLES20.GL_SHORT, false, 12, offset + 8);
                    GLAdapter.gl.drawElements(GLES20.GL_TRIANGLES, indices, GLES20.GL_UNSIGNED_SHORT, 0);
                }

                ll = ll.next;
            }

            GLAdapter.gl.disableVertexAttribArray(pos0);
            GLAdapter.gl.disableVertexAttribArray(pos1);
            GLAdapter.gl.disableVertexAttribArray(len0);
            GLAdapter.gl.disableVertexAttribArray(len1);
            GLAdapter.gl.disableVertexAttribArray(flip);

            return ll;
        }
    }

    public static class LineShader extends GLShader {
        public int mvpLocation;
        public int widthLocation;
        public int colorLocation;
        public int bgColorLocation;
        public int modeLocation;
        public int patternWidthLocation;
        public int patternScaleLocation;

        public int pos0Location, pos1Location, len0Location, len1Location, flipLocation;

        public LineShader(String shaderName) {
            super();
            // If create fails, the constructor returns early and every location stays 0.
            if (!create(shaderName)) return;
            mvpLocation = getUniform("u_mvp");
            colorLocation = getUniform("u_color");
            widthLocation = getUniform("u_width");
            bgColorLocation = getUniform("u_bgcolor");
            modeLocation = getUniform("u_mode");
            patternWidthLocation = getUniform("u_pwidth");
            patternScaleLocation = getUniform("u_pscale");

            pos0Location = getAttrib("a_pos0");
            pos1Location = getAttrib("a_pos1");
            len0Location = getAttrib("a_len0");
            len1Location = getAttrib("a_len1");
            flipLocation = getAttrib("a_flip");
        }
    }
}
