package unnamed;

public class LineBatch extends RenderNode {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LineBatch.class);

    public Failure mesh;

    public LineBatch(int capacity) {
        // type 5 marks hairline batches
        super((byte) 5, true, false);
        this.capacity = capacity;
    }

    public static abstract class Renderer {
        public static HairlineShader shader;

        public static boolean initShader() {
            shader = new HairlineShader("hairline");

            return true;
        }

        /**
         * Draws every consecutive node of type 5 with one program setup. Returns the first node of
         * another type, or null, so the caller can continue from there.
         */
        public static RenderNode render(RenderNode l, RenderContext info) {
            GlState.setEnabled(true);

            HairlineShader s = shader;
            s.draw(info);

            // Every node of type 5 is cast to LineBatch.
            while (l != null && l.type == 5) {
                LineBatch lp = (LineBatch) l;
                Failure mesh = lp.mesh;
                GlBufferOps.setColorUniform(s.colorLocation, mesh.getState().color, 1f);
                // 5122 = GL_SHORT
                GlApi2.calls.vertexAttribPointer(s.positionLocation, 2, 5122, false, 0, lp.vertexBuffer);
                // 1 = GL_LINES, 5123 = GL_UNSIGNED_SHORT
                GlApi2.calls.drawElements(1, lp.count, 5123, lp.offset);
                l = (RenderNode) l.next;
            }
            return l;
        }

        public static class HairlineShader extends ShaderProgram {
            public int mvpLocation;
            public int colorLocation;
            public int widthLocation;
            public int screenLocation;

            public int positionLocation;

            public HairlineShader(String shaderFile) {
                // If loading fails, the constructor returns early and all locations stay 0.
                if (!load(shaderFile)) {
                    return;
                }

                mvpLocation = uniformLocation("u_mvp");
                colorLocation = uniformLocation("u_color");
                widthLocation = uniformLocation("u_width");
                screenLocation = uniformLocation("u_screen");

                positionLocation = attribLocation("a_pos");
            }

            public void draw(RenderContext info) {
                useProgram();

                GlState.setAttribute(positionLocation, -1);

                info.matrix.upload(mvpLocation);
                // Passes half the viewport size. For example, 1080x1920 gives 540 and 960.
                GlApi2.calls.uniform2f(screenLocation, info.getWidth() / 2f, info.getHeight() / 2f);
                // The width uniform of 1.5 and the GL line width of 2.0 are fixed for all batches.
                GlApi2.calls.uniform1f(widthLocation, 1.5f);
                GlApi2.calls.lineWidth(2.0f);
            }
        }
    }

}
