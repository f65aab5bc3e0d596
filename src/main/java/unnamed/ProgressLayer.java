/*
 * Collects a level's points as circle vertices and draws them. addTile fills one bucket, and
 * Renderer.draw renders each following circle bucket as GL points with the shared shader, which
 * Renderer.init must have built first.
 */
package unnamed;

import org.oscim.backend.GL;
import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;

/**
 * A circle bucket: the points of one level drawn as circles in the style progress.
 */
public class ProgressLayer extends RenderNode {
    public Progress progress;

    public ProgressLayer(int level) {
        super((byte) RenderPass.CIRCLE, false, false);
        this.level = level;
    }

    /** Adds the element's points that lie on the tile. */
    public void addTile(Contour geom) {
        float s = GlRenderer.pointSize;
        // Coordinates are interleaved x, y pairs, so i steps by two, and a trailing odd value is
        // ignored.
        for (int i = 0; i + 1 < geom.pointCount; i += 2) {
            float x = geom.points[i], y = geom.points[i + 1];
            // Points outside the tile are dropped, while points on its edges are kept. Kept points
            // are multiplied by pointSize and stored as shorts.
            if (x < 0 || x > TileKey.MAX_TILE_SIZE || y < 0 || y > TileKey.MAX_TILE_SIZE) continue;
            vertexItems.add((short) (x * s), (short) (y * s));
            numVertices++;
        }
    }

    public static abstract class Renderer {
        public static CircleShader shader;

        public static void init() {
            shader = new CircleShader("circle_point");
        }

        /** Draws the run of circle buckets starting at b; returns the first bucket after it. */
        public static RenderNode draw(RenderNode b, RenderContext v) {
            GLState.blend(true);
            CircleShader s = shader;
            s.useProgram();
            GLState.enableVertexArrays(s.aPos, GLState.DISABLED);
            v.mvp.setAsUniform(s.uMVP);
            // Each bucket sets its own colour and radius, then draws its vertices starting at its
            // offset in the shared vertex buffer.
            for (; b != null && b.type == RenderPass.CIRCLE; b = b.next) {
                ProgressLayer cb = (ProgressLayer) b;
                GLUtils.setColor(s.uFill, cb.progress.color, 1);
                GLAdapter.gl.uniform1f(s.uRadius, cb.progress.radius);
                GLAdapter.gl.vertexAttribPointer(s.aPos, 2, GL.SHORT, false, 0, cb.vertexOffset);
                GLAdapter.gl.drawArrays(GL.POINTS, 0, cb.numVertices);
            }
            // This is null or the first non-circle bucket, for the caller to draw next.
            return b;
        }
    }

    public static class CircleShader extends GLShader {
        public int uMVP, uFill, uRadius, aPos;

        public CircleShader(String shaderFile) {
            // If the shader fails to build, the handles stay 0.
            if (!create(shaderFile)) return;
            uMVP = getUniform("u_mvp");
            uFill = getUniform("u_fill");
            uRadius = getUniform("u_radius");
            aPos = getAttrib("a_pos");
        }
    }
}
