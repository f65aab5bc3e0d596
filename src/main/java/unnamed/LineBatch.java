/*
 * Draws batches of thin lines with OpenGL. Each LineBatch is a render node carrying a mesh colour
 * and offsets into shared vertex and index buffers. Renderer.render draws a run of these nodes
 * with one shader that is set up once per call. initShader must run before render, because render
 * uses the static shader that initShader creates.
 */
package unnamed;

import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;

public class LineBatch extends RenderNode {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LineBatch.class);

    public Failure mesh;

    public LineBatch(int capacity) {
        // type 5 marks hairline batches
        super((byte) 5, true, false);
        // The capacity is stored in the inherited level field.
        this.level = capacity;
    }

    public static abstract class Renderer {
        public static HairlineShader shader;

        public static boolean initShader() {
            shader = new HairlineShader("hairline");

            return true;
        }

        public static RenderNode render(RenderNode l, RenderContext info) {
            GLState.blend(true);

            HairlineShader s = shader;
            s.draw(info);

            // Consecutive nodes of type 5 are drawn in one pass; the first node of another type,
            // or null, is returned so the caller can continue from it.
            while (l != null && l.type == 5) {
                LineBatch lp = (LineBatch) l;
                Failure mesh = lp.mesh;
                // The colour comes from the mesh with alpha 1; the vertex offset is shifted left
                // by 2 because each vertex is two 16-bit shorts, which is four bytes.
                GLUtils.setColor(s.colorLocation, mesh.build().color, 1f);
                // 5122 = GL_SHORT
                GLAdapter.gl.vertexAttribPointer(s.positionLocation, 2, 5122, false, 0, lp.vertexOffset << 2);
                // 1 = GL_LINES, 5123 = GL_UNSIGNED_SHORT
                GLAdapter.gl.drawElements(1, lp.numIndices, 5123, lp.indiceOffset);
                l = l.next;
            }
            return l;
        }

        public static class HairlineShader extends GLShader {
            public int mvpLocation;
            public int colorLocation;
            public int widthLocation;
            public int screenLocation;

            public int positionLocation;

            public HairlineShader(String shaderFile) {
                // Uniform and attribute locations are looked up only after the program has been
                // created.
                if (!create(shaderFile)) {
                    return;
                }

                mvpLocation = getUniform("u_mvp");
                colorLocation = getUniform("u_color");
                widthLocation = getUniform("u_width");
                screenLocation = getUniform("u_screen");

                positionLocation = getAttrib("a_pos");
            }

            /**
             * Binds the program, enables the position attribute, and sets the matrix, half the
             * viewport size and the line widths; a 1080 by 1920 view gives a u_screen of 540 and
             * 960.
             */
            public void draw(RenderContext info) {
                useProgram();

                GLState.enableVertexArrays(positionLocation, GLState.DISABLED);

                info.mvp.setAsUniform(mvpLocation);
                GLAdapter.gl.uniform2f(screenLocation, info.getWidth() / 2f, info.getHeight() / 2f);
                GLAdapter.gl.uniform1f(widthLocation, 1.5f);
                GLAdapter.gl.lineWidth(2.0f);
            }
        }
    }

}
