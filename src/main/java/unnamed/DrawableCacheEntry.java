package unnamed;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.drawable.DrawableResource;

/**
 * Wraps a Drawable as a cache resource.
 */
public final class DrawableCacheEntry extends DrawableResource<Drawable> {

    public DrawableCacheEntry(Drawable drawable) {
        super(drawable);
    }

    /**
     * Creates a resource for the given <code>Drawable</code>.
     *
     * @param drawable the Drawable object
     * @return a DrawableCacheEntry, or null if the drawable is null
     */
    public static Resource wrap(Drawable drawable) {
        return (drawable != null)
                ? new DrawableCacheEntry(drawable)
                : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public int getSize() {
        // Four bytes per intrinsic pixel, e.g. 32x32 gives 4096. Never below 1, also when a size
        // is -1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {

    }
}
