package unnamed;

public class FramebufferTarget {
    public final int targetWidth;
    public final int targetHeight;
    public int previousFramebuffer;
    public int framebufferId;
    public int textureId;
    public int renderTextureId;
    public int viewportWidth;
    public int viewportHeight;

    public FramebufferTarget(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
        updateViewport();
        this.framebufferId = createFramebuffer();
        this.renderTextureId = createTexture(width, height);
        setViewport();
    }

    public static int createFramebuffer() {
        int framebuffer = GlBufferOps.genFramebuffers(1)[0];
        GlState.bindFramebuffer(framebuffer);
        if (GlApi2.isGl30()) {
            // depth-only target: no color buffers to draw or read
            GlBufferOps.drawBuffers(1, new int[]{0});
            GlApi2.gl30.readBuffer(0);
        }
        return framebuffer;
    }

    public void apply() {
        updateViewport();
        GlState.bindTexture2D(this.textureId);
        this.previousFramebuffer = GlState.getFramebuffer();
        GlState.bindFramebuffer(this.framebufferId);
        GlState.viewport(this.targetWidth, this.targetHeight);
    }

    public final int createTexture(int width, int height) {
        this.textureId = GlState.getTexture2D();
        int[] textures = GlBufferOps.genTextures(1);
        GlState.bindTexture2D(textures[0]);
        if (GlApi2.isGl30()) {
            GlApi2.gl.texImage2D(3553, 0, 33189, width, height, 0, 6402, 5123, null);
        } else {
            GlApi2.gl.texImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
        }
        GlApi2.gl.texParameteri(3553, 10240, 9728);
        GlApi2.gl.texParameteri(3553, 10241, 9728);
        GlApi2.gl.texParameteri(3553, 10242, 33071);
        GlApi2.gl.texParameteri(3553, 10243, 33071);
        if (GlApi2.isGl30()) {
            GlApi2.gl.framebufferTexture2D(36160, 36096, 3553, textures[0], 0);
        } else {
            GlApi2.gl.framebufferTexture2D(36160, 36064, 3553, textures[0], 0);
        }
        return textures[0];
    }

    public int getTextureId() {
        return this.renderTextureId;
    }

    public void setViewport() {
        GlState.bindFramebuffer(this.previousFramebuffer);
        GlState.viewport(this.viewportWidth, this.viewportHeight);
    }

    public final void updateViewport() {
        this.viewportWidth = GlState.getViewportWidth();
        this.viewportHeight = GlState.getViewportHeight();
    }
}
