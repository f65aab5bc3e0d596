package unnamed;

import org.oscim.backend.GL;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A GL texture made from a surface, with the range of quad indices drawn with it (offset,
 * indexCount). Textures of a bucket are chained through next. Texture names given up on another
 * thread are deleted on the GL thread by flush().
 */
public class SpriteBatch {
    /** Makes or reuses the texture item for a surface. */
    public interface Factory {
        SpriteBatch create(SizedSurface surface);
    }

    public static final List<Integer> disposed = new ArrayList<>();

    public SpriteBatch next;
    public int id = -1;
    public int size;
    public int height;
    public int offset;
    public int indexCount;
    public SizedSurface texture;
    public boolean loaded;
    /** The pool the item goes back to on release, or null. */
    public ObjectPools.FixedPool pool;

    public SpriteBatch(SizedSurface surface) {
        this.texture = surface;
        this.size = surface.getWidth();
        this.height = surface.getHeight();
    }

    public void bind() {
        if (!loaded) commit();
        else GLState.bindTex2D(id);
    }

    /** Uploads the surface into the texture, creating the texture first when needed. */
    public void commit() {
        if (id < 0) {
            id = GLUtils.glGenTextures(1)[0];
            GLState.bindTex2D(id);
            GLUtils.setTextureParameter(GL.LINEAR, GL.LINEAR, GL.CLAMP_TO_EDGE, GL.CLAMP_TO_EDGE);
        } else {
            GLState.bindTex2D(id);
        }
        if (texture != null) texture.uploadToTexture(loaded);
        loaded = true;
    }

    /** Gives the item back to its pool, or its texture name up for deletion. */
    public void release() {
        if (pool != null && pool.release(this)) return;
        if (id >= 0) {
            synchronized (disposed) {
                disposed.add(id);
            }
            id = -1;
        }
        loaded = false;
    }

    /** Deletes the texture names given up since the last call; run on the GL thread. */
    public static void flush() {
        synchronized (disposed) {
            if (disposed.isEmpty()) return;
            int[] ids = new int[disposed.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = disposed.get(i);
            disposed.clear();
            GLUtils.glDeleteTextures(ids.length, ids);
        }
    }
}
