/*
 * Off-screen render target for the OpenGL renderer: it owns a framebuffer with one fixed-size
 * texture attached, which drawing can be sent to and later sampled through getTextureId. Callers
 * bracket drawing with apply, which saves the bound framebuffer and the viewport and then switches
 * to the target, and setViewport, which restores them. The constructor runs the same restore once,
 * so creating a target does not leave its framebuffer bound.
 */
package unnamed;

import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;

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
        // The framebuffer must be created and bound before createTexture, because the texture is
        // attached to whichever framebuffer is bound at that point.
        this.framebufferId = createFramebuffer();
        this.renderTextureId = createTexture(width, height);
        // previousFramebuffer still holds its default 0 here, so construction ends with
        // framebuffer 0 bound and the viewport recorded by updateViewport restored.
        setViewport();
    }

    public static int createFramebuffer() {
        int framebuffer = GLUtils.glGenFrameBuffers(1)[0];
        GLState.bindFramebuffer(framebuffer);
        if (GLAdapter.isGL30()) {
            // depth-only target: no color buffers to draw or read
            GLUtils.glDrawBuffers(1, new int[]{0});
            GLAdapter.gl30.readBuffer(0);
        }
        return framebuffer;
    }

    public void apply() {
        updateViewport();
        GLState.bindTex2D(this.textureId);
        // Recorded before switching so that setViewport can bind it again after drawing.
        this.previousFramebuffer = GLState.getFramebuffer();
        GLState.bindFramebuffer(this.framebufferId);
        GLState.viewport(this.targetWidth, this.targetHeight);
    }

    public final int createTexture(int width, int height) {
        // Stores the texture that was bound before this call in textureId. apply rebinds that
        // saved texture, not the new one, which is returned and kept in renderTextureId.
        this.textureId = GLState.getTexture();
        int[] textures = GLUtils.glGenTextures(1);
        GLState.bindTex2D(textures[0]);
        // The upload format and the attachment point depend only on GL 3.0 support, the same test
        // createFramebuffer uses for its buffer setup.
        if (GLAdapter.isGL30()) {
            GLAdapter.gl.texImage2D(3553, 0, 33189, width, height, 0, 6402, 5123, null);
        } else {
            GLAdapter.gl.texImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
        }
        GLAdapter.gl.texParameteri(3553, 10240, 9728);
        GLAdapter.gl.texParameteri(3553, 10241, 9728);
        GLAdapter.gl.texParameteri(3553, 10242, 33071);
        GLAdapter.gl.texParameteri(3553, 10243, 33071);
        if (GLAdapter.isGL30()) {
            GLAdapter.gl.framebufferTexture2D(36160, 36096, 3553, textures[0], 0);
        } else {
            GLAdapter.gl.framebufferTexture2D(36160, 36064, 3553, textures[0], 0);
        }
        return textures[0];
    }

    public int getTextureId() {
        return this.renderTextureId;
    }

    public void setViewport() {
        GLState.bindFramebuffer(this.previousFramebuffer);
        GLState.viewport(this.viewportWidth, this.viewportHeight);
    }

    public final void updateViewport() {
        this.viewportWidth = GLState.getViewportWidth();
        this.viewportHeight = GLState.getViewportHeight();
    }
}
