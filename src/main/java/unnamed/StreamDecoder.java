package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * An Android bitmap as the tile engine's surface: the tile loaders hand a decoded or rendered
 * bitmap to their TileCallback wrapped in one, and the renderer uploads it into a GL texture.
 */
public class StreamDecoder implements SizedSurface {
    public Bitmap bitmap;

    public StreamDecoder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    /** Frees the pixels: the tile was dropped before its bitmap was used. */
    @Override
    public void refresh() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /** A still bitmap has no frames to animate. */
    @Override
    public void setAnimated(boolean animated) {
    }

    /** A single bitmap has no cells to space. */
    @Override
    public void setSpacing(int i) {
    }

    @Override
    public void uploadToTexture(boolean replace) {
        if (replace) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }
}
