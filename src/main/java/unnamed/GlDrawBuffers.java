/*
 * Implements the draw-buffer and read-buffer hooks by passing their arguments straight to the
 * OpenGL ES 3.0 calls.
 */
package unnamed;

import android.opengl.GLES30;

import java.nio.IntBuffer;

public class GlDrawBuffers extends Gles20Adapter implements BufferFiller
{
    @Override
    public void drawBuffers(int n, IntBuffer bufs) {
        GLES30.glDrawBuffers(n, bufs);
    }
    
    @Override
    public void readBuffer(int buf) {
        GLES30.glReadBuffer(buf);
    }
}
