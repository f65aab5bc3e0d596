/*
 * Builds and draws filled polygons with the stencil buffer. addRings turns each ring into vertices
 * around one shared center, plus line indices when the style has a positive blend, and prepare
 * stores the bounding-box corners for culling. PolygonRenderer.drawLayer walks a run of polygon
 * nodes and inverts one stencil bit per polygon, so only pixels inside a polygon keep its bit.
 * After seven polygons, or at the end of the run, flushPolygons colors each polygon where its bit
 * and the 0x80 clip bit are set, then draws any outline. init must create the shaders, and
 * setupStencil must run before drawLayer.
 */
package unnamed;

import java.nio.ShortBuffer;

import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;
import org.oscim.utils.FastMath;

public final class PolygonBuffer extends RenderNode {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PolygonBuffer.class);

    /**
     * When false, flushPolygons ignores style textures and fills with plain color.
     */
    public static boolean useSubtextures = true;

    /**
     * Start at the short range extremes so the first point added by addRings replaces them.
     */
    public float minX = 32767, minY = 32767;
    public float maxX = -32768, maxY = -32768;
    public AreaStyle style;

    /**
     * Four x,y corner pairs filled by prepare and projected by drawLayer to cull polygons outside
     * the view.
     */
    public final float[] corners = new float[8];

    public PolygonBuffer(int level) {
        // Type 2 is the only node type drawLayer accepts while walking the chain.
        super((byte) 2, true, false);
        this.level = level;
    }

    @Override
    public void compile(ShortBuffer sbufVertices, ShortBuffer sbufIndices) {
        // With blend 0, addRings produces no indices, so only vertices are compiled.
        if (style.blend == 0) {
            compileVertexItems(sbufVertices);
        } else {
            super.compile(sbufVertices, sbufIndices);
        }
    }

    @Override
    public void prepare() {
        Contour.computeRect(corners, minX, minY, maxX, maxY);
    }

    /**
     * rings with points >= 6
     *
     * @param points : ring coordinates as x, y pairs
     * @param ends   : coordinate count of each ring, a negative value ends the list
     */
    public void addRings(float[] points, int[] ends) {
        // Every ring uses this same center at half MAX_TILE_SIZE on both axes, so all rings can be
        // drawn in one call. Where one ring ends and the next center follows, the joining
        // triangles have two equal corners and cover nothing.
        short s = (short) ((TileKey.MAX_TILE_SIZE >> 1) * GlRenderer.pointSize);
        boolean blend = style.blend > 0;
        int index = 0;
        for (int length : ends) {
            if (length < 0) {
                break;
            }
            // Rings with fewer than three points (six coordinates) are skipped but still advance
            // index.
            if (length < 6) {
                index += length;
                continue;
            }
            //center
            vertexItems.add(s, s);
            numVertices++;

            for (int n = index; n < index + length; n += 2) {
                float x = points[n + 0] * GlRenderer.pointSize;
                float y = points[n + 1] * GlRenderer.pointSize;
                maxX = Math.max(maxX, x);
                minX = Math.min(minX, x);
                maxY = Math.max(maxY, y);
                minY = Math.min(minY, y);

                // Indices are added before and after each vertex, forming line pairs. With
                // numVertices at 0, the center becomes vertex 0 and a three-point ring gives pairs
                // (1,2), (2,3) and (3,4), where vertex 4 is the repeated first point that closes
                // the outline.
                if (blend) {
                    indiceItems.add((short) numVertices);
                    numIndices++;
                }

                vertexItems.add((short) x, (short) y);
                numVertices++;

                if (blend) {
                    indiceItems.add((short) numVertices);
                    numIndices++;
                }
            }

            //point[0] again
            vertexItems.add((short) (points[index + 0] * GlRenderer.pointSize),
                    (short) (points[index + 1] * GlRenderer.pointSize));

            numVertices++;

            index += length;
        }
    }



    /**
     * poly holds the current batch at the indices of their stencil bits and cnt counts them.
     * stencil marks that seven bits were used and must be cleared before the next polygon.
     */
    public static abstract class PolygonRenderer {
        public static PolygonShader polygonLayer, polygonLayerTex;

        public static float[] clip = new float[8];

        public static PolygonBuffer[] poly;
        public static int cnt;
        public static boolean stencil;

        public static LineClipper lineClipper = new LineClipper(-1, -1, 1, 1);

        public static boolean init() {

            polygonLayer = new PolygonShader("base_shader");

            polygonLayerTex = new PolygonShader("polygon_layer_tex");

            poly = new PolygonBuffer[8];

            return true;
        }

        /**
         * Setup render-state to clear stencil buffer.
         */
        public static void resetState() {

            // Where 0x80 is set, the four-vertex draw replaces the value with 0x80, which clears
            // the seven polygon bits so the next polygon starts again at bit 0.
            cnt = 0;
            stencil = false;

            GLAdapter.gl.colorMask(false, false, false, false);

            GLAdapter.gl.stencilMask(0xFF);
            GLAdapter.gl.stencilFunc(514, 0x80, 0x80);
            GLAdapter.gl.stencilOp(7680, 7680, 7681);

            // clear stencil buffer
            GLAdapter.gl.drawArrays(5, 0, 4);

        }

        public static void drawBase(GLMatrix pos, int mode) {

            useShader(polygonLayer, pos, true);

            setupStencil(mode);

            // stop writing to the stencil buffer
            GLAdapter.gl.stencilMask(0);

            // turn color buffer back on
            GLAdapter.gl.colorMask(true, true, true, true);
        }

        /**
         * draw polygon layer
         */
        public static RenderNode drawLayer(RenderNode pi, RenderContext ctx, float alpha, boolean cull) {
            // The count starts from the static value, so bits taken by an earlier call are not
            // reused before a reset. The count is written back at the end.
            int cnt = PolygonRenderer.cnt;
            int start = cnt;
            boolean drawn = false;
            byte mask = 0x00;

            GLState.test(false, true);

            useShader(polygonLayer, ctx.mvp, cull);

            int maxZoom = ctx.pos.zoomLevel;

            GLAdapter.gl.colorMask(false, false, false, false);
            // invert stencil bits where polygons are drawn
            GLAdapter.gl.stencilOp(7680, 7680, 5386);

            float[] clip = PolygonRenderer.clip;

            RenderNode curNode = pi;
            for (; curNode != null && curNode.type == 2; curNode = curNode.next) {
                PolygonBuffer pb = (PolygonBuffer) curNode;
                AreaStyle st = pb.style.build();

                int max = st.level;
                // A positive level is the lowest zoom at which the style is drawn.
                if (max > 0 && max > maxZoom)
                    continue;

                // Culling runs only when alpha is above 0.5. A polygon is kept if any projected
                // corner is inside. If all corners are outside, it is also kept when the combined
                // outcodes are 0xf, and otherwise only when clipPoint, starting from the last
                // corner, returns a code other than 0xf for some corner.
                if (alpha > 0.5f) {
                    // skip polygons outside the visible area
                    ctx.mvp.prj2D(pb.corners, 0, clip, 0, 4);
                    int outside = 0;
                    int i = 0;
                    for (; i < 8; i += 2) {
                        int res = lineClipper.computeOutcode(clip[i], clip[i + 1]);
                        if (res == 0)
                            break;

                        outside |= res;
                    }

                    if (i == 8) {
                        if (outside != 0 && outside != 0xf) {
                            lineClipper.startLine(clip[i - 2], clip[i - 1]);

                            int clipCode = 0xf;
                            for (i = 0; i < 8 && clipCode == 0xf; i += 2) {
                                clipCode = lineClipper.clipPoint(clip[i], clip[i + 1]);
                            }
                            if (clipCode == 0xf)
                                continue;
                        }
                    }
                }

                // Set after a flush of seven polygons, so the stencil is cleared here only if
                // another polygon actually follows.
                if (stencil) {
                    // clear stencil buffer when running out of 8 bit
                    resetState();

                    GLAdapter.gl.stencilOp(7680, 7680, 5386);

                    start = 0;
                    cnt = 0;
                }

                poly[cnt] = pb;

                int ol = cnt;

                cnt++;

                // ol ranges from 0 to 6, since bit 0x80 is reserved for the clip area.
                int bit = (1 << ol);

                // A style visible at this zoom inverts only its own bit. Otherwise the mask also
                // holds the bits of earlier polygons in the batch, so their bits are inverted too
                // wherever this polygon covers them.
                if (st.visibleAt(maxZoom)) {
                    // set stencil bit
                    GLAdapter.gl.stencilMask(bit);

                    mask |= bit;
                } else {
                    mask |= bit;
                    GLAdapter.gl.stencilMask(mask);
                }

                // draw into stencil buffer
                GLAdapter.gl.drawArrays(6, pb.vertexOffset, pb.numVertices);

                // With seven bits in use, the batch is flushed. At the end of the run the loop
                // simply ends. Otherwise the polygon shader is bound again, because flushPolygons
                // switches shaders, and counting restarts at bit 0.
                if (cnt == 7) {
                    flushPolygons(ctx, start, cnt, ctx.pos, alpha);

                    stencil = true;

                    if (curNode.next == null
                            || curNode.next.type != 2) {
                        drawn = true;
                        start = 0;
                        cnt = 0;
                        continue;
                    }
                    useShader(polygonLayer, ctx.mvp, false);

                    start = 0;
                    cnt = 0;
                    mask = 0x00;
                    drawn = true;
                }
            }

            if (cnt > 0) {
                flushPolygons(ctx, start, cnt, ctx.pos, alpha);
                drawn = true;
            }

            // Restores the color and stencil masks that flushPolygons would otherwise have set.
            if (!drawn) {
                GLAdapter.gl.colorMask(true, true, true, true);
                GLAdapter.gl.stencilMask(0);
            }
            PolygonRenderer.cnt = cnt;
            // The first non-polygon node, or null, lets the caller continue with other node types.
            return curNode;
        }

        /**
         * Clears the stencil where bit 0x80 is set, first filling that area with the blended color
         * when color is non-zero. With color 0, color writes stay off during the draw.
         */
        public static void drawMask(GLMatrix matrixView, int color, float texFactor) {

            PolygonShader shader = useShader(polygonLayer, matrixView, true);

            // draw into color buffer again
            if (color == 0) {
                GLAdapter.gl.colorMask(false, false, false, false);
            } else {
                GLUtils.setColor(shader.uColorLoc, color, texFactor);

                GLState.blend(true);
            }

            GLAdapter.gl.stencilFunc(514, 0x80, 0x80);
            GLAdapter.gl.stencilMask(0xFF);
            GLState.test(false, true);

            // clear stencil buffer
            GLAdapter.gl.stencilOp(7680, 7680, 0);

            GLAdapter.gl.drawArrays(5, 0, 4);

            if (color == 0) {
                GLAdapter.gl.colorMask(true, true, true, true);
            }
        }

        public static void setupStencil(int mode) {
            // Resets the batch, then marks the clip area with bit 0x80 using the four-vertex draw.
            // Mode 2 also writes depth during that draw.
            cnt = 0;
            stencil = false;

            // dont update color buffer
            GLAdapter.gl.colorMask(false, false, false, false);
            // mask stencil buffer
            GLAdapter.gl.stencilMask(0xFF);

            // draw into depth buffer
            if (mode == 2) {
                GLState.test(true, true);

                GLAdapter.gl.depthMask(true);
            } else {
                GLState.test(false, true);
            }

            // always pass the stencil test
            GLAdapter.gl.stencilFunc(519, 0x80, 0x0);
            // replace stencil value on depth pass
            GLAdapter.gl.stencilOp(7680, 7680, 7681);

            GLAdapter.gl.drawArrays(5, 0, 4);

            if (mode == 2) {
                // keep current depth buffer, not masked
                GLAdapter.gl.depthMask(false);
                // and depth test on
                GLState.test(false, true);
            }

            // now draw only where the 0x80 bit is set
            GLAdapter.gl.stencilFunc(514, 0x80, 0x80);
        }

        public static void flushPolygons(RenderContext ctx, int begin, int cnt,
                                         MapPosition pos, float texture_scale) {

            GLAdapter.gl.colorMask(true, true, true, true);
            GLAdapter.gl.stencilMask(0);

            for (; begin < cnt; begin++) {
                PolygonBuffer pb = poly[begin];

                AreaStyle st = pb.style.build();

                PolygonShader shader;

                if (useSubtextures && st.texture != null) {
                    shader = useShader(polygonLayerTex, ctx.mvp, false);

                    final int SIZE = TileKey.MAX_TILE_SIZE;
                    // Division happens before the shift, so the result is (MAX_TILE_SIZE / texture
                    // size) >> 1, clamped to 1..MAX_TILE_SIZE. A ratio of 16 gives 8, and a ratio
                    // of 1 gives 0, which is clamped to 1.
                    float scale = FastMath.clamp(TileKey.MAX_TILE_SIZE / st.texture.size >> 1, 1, SIZE);

                    // Only map scales between 1 and 2 move this factor from 0 to 1. For example,
                    // scale 1.5 gives 0.5 before easing.
                    float scale_zoom = FastMath.clamp((float) pos.getScale() - 1.0F, 0.0F, 1.0F);

                    scale_zoom = Easing.EXPO_IN_OUT_SOFT.interpolate(scale_zoom);

                    // texture_scale is the alpha argument that drawLayer passes on.
                    GLAdapter.gl.uniform2f(shader.uScaleLoc, scale_zoom, texture_scale / scale);

                    st.texture.bind();

                } else {
                    shader = useShader(polygonLayer, ctx.mvp, false);
                }

                float alpha = st.opacityAt(pos.scale);
                float fade = st.fadeAt(pos.scale);

                // At full opacity, a fade of 1 picks colorAlt and a fade between 0 and 1 mixes the
                // two colors. Blending is also turned on for a base color with its own alpha.
                boolean blend = shader == polygonLayerTex || alpha < 1;

                if (alpha < 1) {
                    GLUtils.setColor(shader.uColorLoc, st.color, alpha);
                } else if (fade > 0) {
                    if (fade == 1) {
                        GLUtils.setColor(shader.uColorLoc, st.colorAlt, 1);
                    } else {
                        GLUtils.setColorBlend(shader.uColorLoc, st.color, st.colorAlt, fade);
                    }
                } else {
                    // enable blending if color has alpha component
                    blend |= !ColorUtils3.isOpaque(st.color);

                    GLUtils.setColor(shader.uColorLoc, st.color, alpha);
                }

                GLState.blend(blend);

                // The mask 0x80 | (1 << begin) limits the test to the clip bit and this polygon's
                // bit, and reference 0xFF requires both to be set. For begin 2 the mask is 0x84.
                GLAdapter.gl.stencilFunc(514, 0xFF,
                        0x80 | (1 << begin));

                // draw to framebuffer where different bits in stencil buffer are set
                GLAdapter.gl.drawArrays(5, 0, 4);

                // Only styles with a positive blend get an outline. It is drawn from the index
                // pairs built in addRings, uses blend as the width and stays inside the clip area.
                if (st.blend <= 0) {
                    continue;
                }

                GLAdapter.gl.stencilFunc(514, 0x80, 0x80);
                GLState.blend(true);

                LineBatch.Renderer.HairlineShader line = LineBatch.Renderer.shader;

                line.draw(ctx);

                GLUtils.setColor(line.colorLocation, pb.style.tint, 1);

                // Each vertex is two shorts (4 bytes), so vertexOffset << 2 is a byte offset.
                GLAdapter.gl.vertexAttribPointer(line.positionLocation, 2, 5122, false, 0,
                        pb.vertexOffset << 2);

                GLAdapter.gl.uniform1f(line.widthLocation, st.blend);
                GLAdapter.gl.drawElements(1, pb.numIndices, 5123,
                        pb.indiceOffset);

                GLAdapter.gl.lineWidth(1);
            }
        }

        public static PolygonShader useShader(PolygonShader shader, GLMatrix matrix, boolean init) {
            // The pointer and matrix are set only when useProgram returns true or init forces it,
            // so callers pass true when either may be stale.
            if (shader.useProgram() || init) {
                GLState.enableVertexArrays(shader.aPosLoc, GLState.DISABLED);

                GLAdapter.gl.vertexAttribPointer(shader.aPosLoc, 2, 5122, false,
                        0, 0);

                matrix.setAsUniform(shader.uMvpLoc);
            }
            return shader;
        }
    }

    /**
     * If create fails, the locations keep their default 0. u_scale is looked up only for
     * polygon_layer_tex.
     */
    public static class PolygonShader extends GLShader {

        public int uMvpLoc;
        public int aPosLoc;
        public int uColorLoc;
        public int uScaleLoc;

        public PolygonShader(String shaderFile) {

            if (!create(shaderFile))
                return;

            uMvpLoc = getUniform("u_mvp");
            aPosLoc = getAttrib("a_pos");
            uColorLoc = getUniform("u_color");

            if ("polygon_layer_tex".equals(shaderFile))
                uScaleLoc = getUniform("u_scale");
        }
    }
}
