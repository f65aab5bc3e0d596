package unnamed;

import java.nio.IntBuffer;

public interface BufferFiller extends GlApi
{
    void fillBuffer(int i, IntBuffer intBuffer);

    void release(int i);
}
