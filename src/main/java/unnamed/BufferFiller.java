package unnamed;

import java.nio.IntBuffer;

/**
 * Extends GlApi with two more calls, drawBuffers and readBuffer.
 */
public interface BufferFiller extends GlApi
{
    void drawBuffers(int i, IntBuffer intBuffer);

    void readBuffer(int i);
}
