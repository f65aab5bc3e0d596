/*
 * Draws extruded meshes from an array of MeshBuilder tiles with an ExtrusionProgram shader, fading
 * each tile in as GlRenderer.lastFrameTime moves 300 past its timestamp. createProgram picks the
 * shader, and update repositions the camera whose matrix feeds the light uniform, but only while
 * needsUpdate is set. draw walks the first tileCount tiles, binds their buffers, sets per-tile
 * transforms through applyTileMatrix and issues draw calls for each PolygonTriangulator in a
 * tile's chain. In two-pass mode draw first runs drawOutlines over every tile with colour writes
 * off, then draws colour with the depth function set to GL_EQUAL.
 */
package unnamed;

import org.oscim.utils.FastMath;

public abstract class ExtrusionRenderer extends GlLayerRenderer {
    public static final Logger5 LOG = LoggerFactory2.getLogger(ExtrusionRenderer.class);
    /**
     * Chooses the shader in createProgram and the colour component count in draw: 1 when true, 4
     * when false.
     */
    public final boolean extruded;
    public final boolean twoPass;

    /**
     * Only the first tileCount entries are drawn.
     */
    public MeshBuilder[] tiles = {};
    public int tileCount;
    public ExtrusionProgram program;
    public boolean needsUpdate;

    public Camera camera;

    public float opacity = 1;
    public float zLimit = Float.MAX_VALUE;

    public boolean depthWrite = true;

    public ExtrusionRenderer(boolean extruded, boolean two_pass) {
        this.extruded = extruded;
        this.twoPass = two_pass;
        this.camera = new Camera();
    }

    @Override
    public void draw(RenderContext ctx) {
        int mode = 4; // GL_TRIANGLES

        GlApi.gl.setDepthTest(true);
        // Clearing the whole depth buffer means the extrusions are depth-tested only against each
        // other, not against anything drawn earlier.
        GlApi.gl.clear(256); // GL_DEPTH_BUFFER_BIT
        GlState.blend(true, false);

        ExtrusionProgram p = program;

        p.use();

        GlState.enableVertexArrays(p.posHandle, -1);

        if (ctx.position.zoomLevel < 18) {
            // no face culling below zoom level 18
            GlApi.gl.disable(2884); // GL_CULL_FACE
        }

        GlApi.gl.depthFunc(513); // GL_LESS

        // Initial alpha; because lastFade starts at 0, the first tile with a nonzero fade always
        // resends it.
        GlApi.gl.uniform1f(p.alphaHandle, opacity);
        GlApi.gl.uniform1f(p.zLimitHandle, zLimit);
        float[] lx = camera.getMatrix();
        GlBufferOps.uniformMatrix(p.lightHandle, 1, lx);

        float fade;
        float lastFade = 0;

        MeshBuilder[] meshes = tiles;
        // First pass: colour and depth writes off, u_mode -1 and drawOutlines per tile; afterwards
        // the depth function becomes GL_EQUAL for the colour pass.
        if (twoPass) {
            GlState.depthMask(false);

            gl_colorMaskOff:
            {
                GlApi.gl.colorMask(false, false, false, false);
            }

            GlApi.gl.uniform1i(p.modeHandle, -1);

            for (int i = 0; i < tileCount; i++) {
                MeshBuilder tile = meshes[i];
                if (tile == null)
                    return;

                VertexBuffer buffer = tile.indexBuffer;

                if (buffer == null)
                    continue;

                buffer.bind();
                tile.vertexBuffer.bind();

                applyTileMatrix(p, ctx, meshes[i]);

                // Example: a tile stamped 50 before the current frame gives 50/300 ≈ 0.17 times
                // opacity 1; the uniform is resent only when this differs from lastFade.
                fade = fadeFactor(meshes[i]) * opacity;
                if (fade != lastFade) {
                    GlApi.gl.uniform1f(p.alphaHandle, fade);
                    lastFade = fade;
                }

                drawOutlines(p.posHandle, meshes[i]);
            }

            GlApi.gl.colorMask(true, true, true, true);
            GlApi.gl.setDepthTest(false);

            GlApi.gl.depthFunc(514); // GL_EQUAL
        }

        GlState.depthMask(depthWrite);
        GlState.enableVertexArrays(p.posHandle, p.normalHandle);

        float[] colors = null;
        for (int i = 0; i < tileCount; i++) {
            VertexBuffer buffer = meshes[i].indexBuffer;
            if (buffer == null)
                continue;

            buffer.bind();
            meshes[i].vertexBuffer.bind();

            // Two-pass mode sets the matrix per slot instead, just before slots 0 to 2 and before
            // slot 4.
            if (!twoPass) {
                applyTileMatrix(p, ctx, meshes[i]);
            }

            fade = fadeFactor(meshes[i]) * opacity;

            if (fade != lastFade) {
                GlApi.gl.uniform1f(p.alphaHandle, fade);
                lastFade = fade;
            }

            for (PolygonTriangulator poly = meshes[i].getHead(); poly != null; poly = poly.getParent()) {

                // Compared by reference, so the colour array is rebound only when a triangulator
                // carries a different origin array than the previous one, even across tiles.
                if (poly.getOrigin() != colors) {
                    colors = poly.getOrigin();
                    GlBufferOps.bindVertexBuffer(p.colorHandle,
                            extruded ? 1 : 4, colors);
                }

                // Each vertex is 8 bytes: three GL_SHORT positions (6 bytes), then two
                // GL_UNSIGNED_BYTE normals at offset + 6.
                GlApi.gl.vertexAttribPointer(p.posHandle, 3, 5122, false, 8,
                        poly.getOffset());

                // normals
                if (depthWrite)
                    GlApi.gl.vertexAttribPointer(p.normalHandle, 2,
                            5121, false, 8, poly.getOffset() + 6);

                // vertexStarts holds index counts and indexStarts offsets per slot; slots 2, 0 and
                // 1 draw with u_mode 0, 1 and 2, then slot 3 as GL_LINES with u_mode 3, all only
                // when slot 0 is non-empty.
                if (poly.vertexStarts[0] > 0) {
                    if (twoPass) {
                        GlApi.gl.depthFunc(514); // GL_EQUAL
                        applyTileMatrix(p, ctx, meshes[i]);
                    }

                    GlApi.gl.uniform1i(p.modeHandle, 0);
                    GlApi.gl.drawElements(mode, poly.vertexStarts[2], 5123, poly.indexStarts[2]);

                    GlApi.gl.uniform1i(p.modeHandle, 1);
                    GlApi.gl.drawElements(mode, poly.vertexStarts[0], 5123, poly.indexStarts[0]);

                    GlApi.gl.uniform1i(p.modeHandle, 2);
                    GlApi.gl.drawElements(mode, poly.vertexStarts[1], 5123, poly.indexStarts[1]);

                    if (twoPass) {
                        GlApi.gl.depthFunc(515); // GL_LEQUAL

                        ctx.renderState.setStencil(100);
                        ctx.renderState.bindMvp(p.mvpHandle);
                    }

                    // outlines
                    GlApi.gl.uniform1i(p.modeHandle, 3);
                    GlApi.gl.drawElements(1, poly.vertexStarts[3], 5123, poly.indexStarts[3]);
                }

                // Slot 4 sets no u_mode of its own, so it keeps the last value set, which is 3
                // when the block above ran.
                if (poly.vertexStarts[4] > 0) {
                    if (twoPass) {
                        GlApi.gl.depthFunc(514); // GL_EQUAL
                        applyTileMatrix(p, ctx, meshes[i]);
                    }
                    GlApi.gl.drawElements(mode, poly.vertexStarts[4], 5123, poly.indexStarts[4]);
                }
            }
        }
        // Two-pass mode already turned the depth test off after its first pass.
        if (!twoPass) {
            GlApi.gl.setDepthTest(false);
        }
        // Undoes the cull-face disable from the start of draw under the same zoom test.
        if (ctx.position.zoomLevel < 18) {
            GlApi.gl.enable(2884); // GL_CULL_FACE
        }
    }

    @Override
    public boolean createProgram() {
        // A non-extruded renderer loads "extrusion_layer_ext" and an extruded one
        // "extrusion_layer_mesh"; true is returned even if compilation failed.
        if (!extruded) {
            program = new ExtrusionProgram("extrusion_layer_ext");
        } else
            program = new ExtrusionProgram("extrusion_layer_mesh");

        return true;
    }

    @Override
    public void update(RenderContext ctx) {
        if (!needsUpdate)
            return;

        float x = (float) ctx.position.getLatitude();
        float y = (float) ctx.position.getLongitude();

        // The camera moves only when latitude or longitude drifts more than 0.2 from its position,
        // so 48.0 to 48.1 keeps it; camera.update() still runs on every update while needsUpdate
        // is set.
        if (FastMath.abs(camera.getX() - x) > 0.2f
                || Math.abs(camera.getY() - y) > 0.2f) {
            camera.setPosition(x, y);
        }
        camera.update();
    }

    public final float fadeFactor(MeshBuilder tile) {
        // A zero timestamp marks a tile not yet drawn; back-dating it by 50 makes its first fade
        // 50/300 rather than 0.
        if (tile.timestamp == 0)
            tile.timestamp = GlRenderer.lastFrameTime - 50;

        // Grows linearly to 1 at 300 past the timestamp and is clamped there.
        return FastMath.clamp((GlRenderer.lastFrameTime - tile.timestamp) / 300f, 0f, 1f);
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isExtruded() {
        return extruded;
    }

    public final void drawOutlines(int posHandle, MeshBuilder tile) {
        int indexOffset, indexCount;
        for (PolygonTriangulator poly = tile.getHead(); poly != null; poly = poly.getParent()) {
            GlApi.gl.vertexAttribPointer(posHandle, 3, 5122, false, 8, poly.getOffset());

            // Slots 0 to 2 are drawn as one triangle range from indexStarts[0]; counts 6, 12 and 3
            // give one call of 21 indices, which covers those slots only if they lie back to back
            // in the index buffer. Slot 3 is not drawn here.
            indexCount = poly.vertexStarts[0] + poly.vertexStarts[1] + poly.vertexStarts[2];
            indexOffset = poly.indexStarts[0];
            if (indexCount > 0)
                GlApi.gl.drawElements(4, indexCount, 5123, indexOffset);
            indexCount = poly.vertexStarts[4];
            indexOffset = poly.indexStarts[4];
            if (indexCount > 0)
                GlApi.gl.drawElements(4, indexCount, 5123, indexOffset);
        }
    }

    public final void applyTileMatrix(ExtrusionProgram p, RenderContext ctx, MeshBuilder tile) {
        // vertexCount is used as the zoom: max = 2^zoom and s = position scale / max, so zoom 2
        // with scale 8 gives max 4 and s 2.
        int zoom = tile.vertexCount;
        double scale = Tile.SIZE * ctx.position.scale;
        double max = 1 << zoom;
        float s = (float) (ctx.position.scale / max);

        // translate mesh to tile position in view
        float x = (float) ((tile.offsetX - ctx.position.x) * scale);
        float y = (float) ((tile.offsetY - ctx.position.y) * scale);
        ctx.renderState.setTranslation(x, y, s / GlRenderer.pointSize);

        float offY = s / 10.0f;
        ctx.renderState.setOffset(10, offY);

        // Only the shadow layer's shader gets a light MVP computed from the current render state.
        if (p instanceof ShadowRenderLayer.ExtrusionShader)
            ((ShadowRenderLayer.ExtrusionShader) p).computeLightMvp(ctx.renderState);

        ctx.renderState.setTransform(ctx.matrix);

        if (twoPass) {
            // Picks one of 16 stencil values from the tile's column and row modulo 4 at this zoom:
            // offsetX 0.75 and offsetY 0.5 with max 4 give 3 + 2·4 = 11.
            int bits = (int) (tile.offsetX * max) % 4 + ((int) (tile.offsetY * max) % 4) * 4;
            ctx.renderState.setStencil(bits);
        }
        // bind mvp
        ctx.renderState.bindMvp(p.mvpHandle);

    }

    public void setProgram(ExtrusionProgram program) {
        this.program = program;
    }

    public void setDepthWrite(boolean value) {
        this.depthWrite = value;
    }

    public static class ExtrusionProgram extends ShaderProgram {
        public int mvpHandle, colorHandle, alphaHandle, modeHandle, zLimitHandle;
        public int posHandle, normalHandle, lightHandle;

        public ExtrusionProgram(String shader) {
            this(shader, null);
        }

        public ExtrusionProgram(String shader, String defs) {
            // If compilation fails the constructor returns early and every handle stays 0.
            if (!compile(shader, defs))
                return;

            // get handles for "uniform" variables:
            mvpHandle = uniformLocation("u_mvp");
            colorHandle = uniformLocation("u_color");
            alphaHandle = uniformLocation("u_alpha");
            modeHandle = uniformLocation("u_mode");
            zLimitHandle = uniformLocation("u_zlimit");

            // get handles for "attribute" variables:
            posHandle = attribLocation("a_pos");
            normalHandle = attribLocation("a_normal");
            // lightHandle is a uniform location even though it sits with the attribute lookups.
            lightHandle = uniformLocation("u_light");
        }

    }
}
