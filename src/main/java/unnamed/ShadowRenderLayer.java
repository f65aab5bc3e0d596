/*
 * Draws the wrapped ExtrusionRenderer with shadows in a shadow-map scheme. draw first renders the
 * layer with the lightPass program into shadowFbo, using rotations derived from the direction
 * vector of the layer's getCamera(). It then draws a large ground quad and finally the layer again
 * with shaders that sample that framebuffer's texture. init must run before draw, because it
 * creates the quad buffer, all three programs and the framebuffer. update forwards to the wrapped
 * layer and copies its tiles. The static lowQuality flag, shared by every instance, changes the
 * pass-one extent and the quad size.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.oscim.renderer.GLMatrix;

public class ShadowRenderLayer extends GlLayerRenderer {

    public static final Logger5 LOG = LoggerFactory2.getLogger(ShadowRenderLayer.class);

    public static boolean lowQuality = false;

    /**
     * In OpenGL's column-major order these values scale by 0.5 and then add 0.5, mapping the range
     * -1..1 onto 0..1.
     */
    public static float[] M2 = {0.5f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.5f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.5f, 0.0f,
            0.5f, 0.5f, 0.5f, 1.0f};

    public static GLMatrix mBias = new GLMatrix();

    static {
        mBias.m(M2);
    }

    public FramebufferTarget shadowFbo;

    public int quadVbo;

    public ExtrusionRenderer.ExtrusionProgram lightPass;
    public ShadowRenderLayer.ExtrusionShader extrusionShader;
    public ShadowRenderLayer.GroundShader groundShader;

    public ExtrusionRenderer layer;

    /**
     * Sets the framebuffer's side in pixels, the shadowResLoc uniform and the extent of the light
     * pass.
     */
    public float shadowSize = 2048;
    public float[] m1 = new float[16];
    public float[] m3 = new float[16];
    public GLMatrix mLightV = new GLMatrix();
    public GLMatrix mRotate = new GLMatrix();

    /**
     * Uploads four 2D corners of a rectangle of half-size xScale by yScale, ordered top-left,
     * top-right, bottom-left, bottom-right: 8 floats, 32 bytes. The binding is reset to 0
     * afterwards.
     */
    public static int createQuadVbo(float xScale, float yScale) {
        int[] vbo = GlBufferOps.genBuffers(1);


        FloatBuffer vertices = GlRenderer.getFloatBuffer(4 * 2);

        float[] abcdefgh = {
                -xScale, yScale,
                xScale, yScale,
                -xScale, -yScale,
                xScale, -yScale
        };
        vertices.put(abcdefgh);
        ((Buffer) vertices).flip();

        GlState.bindBuffer(vbo[0]);
        // 34962 = GL_ARRAY_BUFFER, 35044 = GL_STATIC_DRAW
        GlApi2.GlCalls.bufferData(34962, abcdefgh.length * 4, vertices, 35044);
        GlState.bindBuffer(0);
        return vbo[0];
    }

    public ShadowRenderLayer(ExtrusionRenderer layer) {

        setLayer(layer);
    }

    @Override
    public void draw(RenderContext direct) {

        // With the default 2048, lowQuality narrows the horizontal and vertical extent to 1536,
        // while the near and far bounds stay at -2048 and 2048.
        direct.matrix.d(this.m3);
        float viewSize = this.shadowSize;
        float width;
        float height;
        if(lowQuality) {
            width = (float)((double)viewSize * 0.75D);
            height = (float)((double)viewSize * 0.75D);
        } else {
            width = (float)this.shadowSize;
            height = width;
        }

        float near = (float)(-this.shadowSize);
        float far = (float)this.shadowSize;
        GLMatrix.i(this.m1, 0, -width, width, height, -height, near, far);
        direct.matrix.m(this.m1);
        float[] dir = this.layer.getCamera().getDirection();
        // Angles come from the direction vector: phi from the acos of its z component and theta
        // from atan2 of x and y. Both are converted from radians to degrees by the 57.29... factor
        // before being used as rotations.
        float anglePhi = (float)Math.acos(dir[2] / 1.0D);
        this.mRotate.o(anglePhi * 57.295776F, 1.0F, 0.0F, 0.0F);
        direct.matrix.h(this.mRotate);
        float angleTheta = (float)MathUtil.atan2(dir[0], dir[1]) * 57.29577951308232f;
        this.mRotate.o(angleTheta, 0.0F, 0.0F, 1.0F);
        direct.matrix.h(this.mRotate);
        // Pass one renders the layer into shadowFbo with the lightPass program and with the
        // layer's own depth writing off.
        this.shadowFbo.apply();
        GlState.setDepthMask(true);
        GlApi2.GlCalls.setDepthTest(true);
        GlState.setColorMask(true, false);
        GlApi2.GlCalls.clear(16640);
        GlState.setDepthMask(false);
        this.layer.setProgram(this.lightPass);
        this.layer.setDepthWrite(false);
        this.layer.draw(direct);
        this.shadowFbo.setViewport();
        // mLightV is taken from direct.matrix as used for pass one and combined with mBias, which
        // lets the later shaders compare fragments against the shadow texture.
        this.mLightV.b(direct.matrix);
        this.mLightV.f(mBias);
        direct.matrix.m(this.m3);
        // The same value goes to the light colour uniform of both shaders.
        int sun = this.layer.getCamera().getCount();
        GlState.setColorMask(false, false);
        GlState.setDepthMask(true);
        GlApi2.GlCalls.clear(256);
        GlApi2.GlCalls.activeTexture(33986);
        GlState.bindTexture(this.shadowFbo.getTextureId());
        // Pass two draws the ground quad as 6 indices from the shared index buffer, sampling the
        // shadow texture through the same unit number given to shadowMapLoc.
        this.groundShader.use();
        direct.matrix.n(this.groundShader.mvpLoc);
        GlApi2.GlCalls.uniform1i(this.groundShader.shadowMapLoc, 2);
        GlBufferOps.setUniform1i(this.groundShader.lightColorLoc, sun);
        GlApi2.GlCalls.uniform1f(this.groundShader.shadowResLoc, this.shadowSize);
        this.mLightV.n(this.groundShader.lightMvpLoc);
        GlState.bindBuffer(this.quadVbo);
        GlState.setAttribLocation(this.groundShader.positionLoc, -1);
        GlApi2.GlCalls.vertexAttribPointer(this.groundShader.positionLoc, 2, 5126, false, 0, 0);
        GlRenderer.bindIndexBuffer();
        GlState.setDepthMask(true);
        GlApi2.GlCalls.blendFunc(0, 768);
        GlApi2.GlCalls.drawElements(4, 6, 5123, 0);
        GlState.setDepthMask(false);
        GlApi2.GlCalls.blendFunc(1, 771);
        // Pass three redraws the layer with depth writing on. Setting shadowMatrix to mLightV here
        // is what lets computeLightMvp produce a light matrix; until then it does nothing.
        this.extrusionShader.use();
        GlApi2.GlCalls.uniform1i(this.extrusionShader.shadowMapLoc, 2);
        GlBufferOps.setUniform1i(this.extrusionShader.lightColorLoc, sun);
        GlApi2.GlCalls.uniform1f(this.extrusionShader.shadowResLoc, this.shadowSize);
        this.extrusionShader.shadowMatrix = this.mLightV;
        this.layer.setProgram(this.extrusionShader);
        this.layer.setDepthWrite(true);
        this.layer.draw(direct);
        // Restores the active texture unit changed before binding the shadow texture.
        GlApi2.GlCalls.activeTexture(33984);
    }

    @Override
    public boolean init() {
        if(!lowQuality) {
            // The normal quad extends to 32767 on each side, while low quality uses 1.1 times
            // shadowSize, e.g. 2252.8 for 2048.
            this.quadVbo = createQuadVbo(32767.0F, 32767.0F);
        } else {
            this.quadVbo = createQuadVbo(this.shadowSize * 1.1F, this.shadowSize * 1.1F);
        }

        this.groundShader = new ShadowRenderLayer.GroundShader("extrusion_shadow_ground");
        this.lightPass = new ExtrusionRenderer.ExtrusionProgram("extrusion_shadow_light");
        // The shader source name depends on isExtruded.
        if(this.layer.isExtruded()) {
            this.extrusionShader = new ShadowRenderLayer.ExtrusionShader("extrusion_layer_mesh");
        } else {
            this.extrusionShader = new ShadowRenderLayer.ExtrusionShader("extrusion_layer_ext");
        }

        // The framebuffer is square, shadowSize pixels per side.
        this.shadowFbo = new FramebufferTarget((int)this.shadowSize, (int)this.shadowSize);
        return super.init();
    }

    @Override
    public void update(RenderContext info) {
        // The wrapped layer is updated first, so the tiles copied next are the ones it has just
        // prepared.
        this.layer.update(info);
        this.setTiles(this.layer.getTiles());
    }

    public void setLayer(ExtrusionRenderer layer) {

        this.layer = layer;
    }

    /**
     * An extrusion program compiled with SHADOW defined, which also looks up the light colour,
     * light matrix, shadow texture and shadow resolution uniforms.
     */
    public static class ExtrusionShader extends ExtrusionRenderer.ExtrusionProgram {
        /**
         * Shared by all instances, so the computation below holds its lock while using it.
         */
        public static final GLMatrix tmpMatrix = new GLMatrix();

        public GLMatrix shadowMatrix = null;
        public int      lightColorLoc;
        public int      lightMvpLoc;
        public int      shadowMapLoc;
        public int      shadowResLoc;

        public ExtrusionShader(String shaderSource) {
            super(shaderSource, "#define SHADOW 1\n");

            lightColorLoc = getUniformLocation("u_lightColor");
            lightMvpLoc = getUniformLocation("u_light_mvp");
            shadowMapLoc = getUniformLocation("u_shadowMap");
            shadowResLoc = getUniformLocation("u_shadowRes");
        }

        /**
         * Returns early while shadowMatrix is null. Otherwise it combines current with
         * shadowMatrix and passes the result for the lightMvpLoc uniform.
         */
        public void computeLightMvp(GLMatrix current) {
            if (shadowMatrix == null)
                return;

            // is it thread safe to reuse tmpMatrix?
            synchronized (tmpMatrix) {
                tmpMatrix.b(current);
                tmpMatrix.f(shadowMatrix);
                tmpMatrix.n(lightMvpLoc);
            }
        }
    }

    /**
     * The program for the ground quad.
     */
    public static class GroundShader extends ShaderProgram {

        public int positionLoc;
        public int lightColorLoc;
        public int lightMvpLoc;
        public int mvpLoc;
        public int shadowMapLoc;
        public int shadowResLoc;

        public GroundShader(String source) {

            // If compilation fails, every location keeps its default 0.
            if(!this.compile(source, "#define SHADOW 1\n")) {
                return;
            }

            this.positionLoc = this.getAttribLocation("a_pos");
            this.lightColorLoc = this.getUniformLocation("u_lightColor");
            this.lightMvpLoc = this.getUniformLocation("u_light_mvp");
            this.mvpLoc = this.getUniformLocation("u_mvp");
            this.shadowMapLoc = this.getUniformLocation("u_shadowMap");
            this.shadowResLoc = this.getUniformLocation("u_shadowRes");
        }
    }
}
