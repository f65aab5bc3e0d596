package unnamed;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A decoded resource as the engine holds it in ActiveResources: the wrapped resource, the key it is
 * filed under, whether it may go to the memory cache and whether it may be recycled, and the
 * listener told when it is released.
 */
public class EngineResource {
    public final Resource resource;
    public final boolean isMemoryCacheable;
    public final boolean isRecyclable;
    public final DigestableKey key;
    public final ResourceListener listener;

    /** Told when a resource is no longer in use, so the engine can cache or recycle it. */
    public interface ResourceListener {
        void onResourceReleased(DigestableKey key, EngineResource resource);
    }

    public EngineResource(Resource toWrap, boolean isMemoryCacheable, boolean isRecyclable,
                          DigestableKey key, ResourceListener listener) {
        this.resource = Preconditions.checkNotNull(toWrap);
        this.isMemoryCacheable = isMemoryCacheable;
        this.isRecyclable = isRecyclable;
        this.key = key;
        this.listener = Preconditions.checkNotNull(listener);
    }

    public boolean isCacheable() {
        return isMemoryCacheable;
    }

    public Resource getResource() {
        return resource;
    }
}
