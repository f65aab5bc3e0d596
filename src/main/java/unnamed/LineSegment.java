package unnamed;

import org.oscim.backend.GL;
import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;

/**
 * A line bucket: the lines of one level drawn with one style, as a triangle strip whose
 * vertices carry the position and the extrusion vector to either side (x, y, ux, uy). Outlines
 * link the line they are drawn around.
 */
public class LineSegment extends RenderNode {
    /** Extrusion vectors are stored scaled by this; their two low bits carry the texture side. */
    public static final float DIR_SCALE = 2048;

    public Failure line;
    public float scale = 1;
    /** Points beyond these tile coordinates are left out. */
    public float minBound = Float.NEGATIVE_INFINITY, maxBound = Float.POSITIVE_INFINITY;
    /** The outline buckets drawn around this line. */
    public LineSegment outlines;
    public LineSegment nextOutline;

    public LineSegment(int level) {
        this((byte) RenderPass.LINE, false, false);
        this.level = level;
    }

    public LineSegment(byte type, boolean indexed, boolean quads) {
        super(type, indexed, quads);
    }

    public void setBounds(int min, int max) {
        minBound = min;
        maxBound = max;
    }

    /** Draws this bucket as outline of line. */
    public void link(LineSegment line) {
        if (line == null) return;
        for (LineSegment l = line.outlines; l != null; l = l.nextOutline) {
            if (l == this) return;
        }
        nextOutline = line.outlines;
        line.outlines = this;
    }

    public void draw(Contour geom) {
        drawPath(geom.points, geom.index, -1, geom.isPolygon());
    }

    /**
     * Adds the parts of a geometry: index holds the coordinate count of each part (a negative
     * entry ends it); without index, the first length coordinates form one part. closed parts
     * get their first point again at the end.
     */
    public void drawPath(float[] points, int[] index, int length, boolean closed) {
        int parts = index == null ? 1 : index.length;
        for (int i = 0, pos = 0; i < parts; i++) {
            int n = index == null ? length : index[i];
            if (n < 0) break;
            if (n >= 4) addPart(points, pos, n, closed);
            pos += n;
        }
    }

    public void addPart(float[] points, int start, int n, boolean closed) {
        int count = n / 2 + (closed ? 1 : 0);
        float s = GlRenderer.pointSize;
        boolean first = true;
        for (int i = 0; i < count; i++) {
            int p = start + 2 * (i % (n / 2));
            float x = points[p], y = points[p + 1];
            if (x < minBound || x > maxBound || y < minBound || y > maxBound) continue;
            // the extrusion is the mean of the normals of the segments meeting here
            float nx = 0, ny = 0;
            if (i > 0 || closed) {
                int q = start + 2 * ((i - 1 + n / 2) % (n / 2));
                float[] d = unit(x - points[q], y - points[q + 1]);
                nx += -d[1];
                ny += d[0];
            }
            if (i < count - 1 || closed) {
                int q = start + 2 * ((i + 1) % (n / 2));
                float[] d = unit(points[q] - x, points[q + 1] - y);
                nx += -d[1];
                ny += d[0];
            }
            float[] u = unit(nx, ny);
            short vx = (short) (x * s), vy = (short) (y * s);
            short ux = (short) (((int) (u[0] * DIR_SCALE) & ~3) | 1);
            short uy = (short) ((int) (u[1] * DIR_SCALE) & ~3);
            short rx = (short) (((int) (-u[0] * DIR_SCALE) & ~3) | 1);
            short ry = (short) (((int) (-u[1] * DIR_SCALE) & ~3) | 2);
            if (first && numVertices > 0) {
                // degenerate triangles join this part to the previous one
                vertexItems.add(vx, vy, ux, uy);
                numVertices++;
            }
            vertexItems.add(vx, vy, ux, uy);
            vertexItems.add(vx, vy, rx, ry);
            numVertices += 2;
            first = false;
        }
        if (!first) {
            // repeat the last vertex so the next part starts a fresh strip
            VertexData.ShortBuffer c = vertexItems.cur;
            int i = c.used - 4;
            vertexItems.add(c.data[i], c.data[i + 1], c.data[i + 2], c.data[i + 3]);
            numVertices++;
        }
    }

    public static float[] unit(float x, float y) {
        float len = (float) Math.sqrt(x * x + y * y);
        return len == 0 ? new float[]{0, 0} : new float[]{x / len, y / len};
    }

    /** Draws runs of line buckets. */
    public static abstract class Renderer {
        public static LineShader shader;

        public static void init() {
            shader = new LineShader("line_aa");
        }

        /** Draws the run of line buckets starting at l; returns the first bucket after it. */
        public static RenderNode draw(RenderNode l, RenderContext v, float scale, RenderPass pass) {
            LineShader s = shader;
            s.useProgram();
            GLState.blend(true);
            GLState.enableVertexArrays(s.aPos, GLState.DISABLED);
            GLAdapter.gl.vertexAttribPointer(s.aPos, 4, GL.SHORT, false, 0, pass.lineOffset);
            v.mvp.setAsUniform(s.uMVP);
            double variableScale = Math.sqrt(scale);
            GLAdapter.gl.uniform1f(s.uFade, (float) (1.5 / scale));
            GLAdapter.gl.uniform1i(s.uMode, 0);
            GLAdapter.gl.uniform1f(s.uHeight, 0);
            for (; l != null && l.type == RenderPass.LINE; l = l.next) {
                LineSegment lb = (LineSegment) l;
                for (LineSegment o = lb.outlines; o != null; o = o.nextOutline) {
                    // the outline is drawn as a wider line under the one it surrounds
                    drawLine(lb, o.line.build(), s, scale, variableScale, lb.line.build().width);
                }
                drawLine(lb, lb.line.build(), s, scale, variableScale, 0);
            }
            return l;
        }

        public static void drawLine(LineSegment lb, Failure style, LineShader s, float scale, double variableScale, float inner) {
            GLUtils.setColor(s.uColor, style.color, 1);
            double width = style.fixed ? Math.max(style.width, 1) / scale
                    : lb.scale * (style.width + inner) / variableScale;
            GLAdapter.gl.uniform1f(s.uWidth, (float) (width * GlRenderer.pointSize / DIR_SCALE));
            GLAdapter.gl.drawArrays(GL.TRIANGLE_STRIP, lb.vertexOffset, lb.numVertices);
        }
    }

    public static class LineShader extends GLShader {
        public int uMVP, uFade, uWidth, uColor, uMode, uHeight, aPos;

        public LineShader(String shaderFile) {
            if (!create(shaderFile)) return;
            uMVP = getUniform("u_mvp");
            uFade = getUniform("u_fade");
            uWidth = getUniform("u_width");
            uColor = getUniform("u_color");
            uMode = getUniform("u_mode");
            uHeight = getUniform("u_height");
            aPos = getAttrib("a_pos");
        }
    }
}
