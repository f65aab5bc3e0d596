/*
 * Tracks resources currently in use, keyed by DigestableKey, through weak references registered on
 * a shared ReferenceQueue. activate stores a ResourceWeakReference for a key and deactivate
 * removes it. get returns the live EngineResource, or drops the entry when its referent has been
 * collected. The constructor starts a task that blocks on the queue and passes each collected
 * reference to cleanupRef. For cacheable entries, cleanupRef hands the retained inner Resource
 * back to the listener through onResourceReleased. The map is guarded by this instance's lock, and
 * the listener has to be set before a reference holding a retained resource is cleaned up.
 */
package unnamed;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ActiveResources {
    public volatile boolean isShutdown;
    public final boolean isMemoryCacheable;
    public final Map activeResources = new HashMap();
    public final ReferenceQueue queue = new ReferenceQueue();
    public final Executor executor;
    public EngineResource.ResourceListener listener;
    /**
     * Weak reference to an EngineResource that also holds a strong reference to its inner
     * Resource, so the inner resource outlives collection of the wrapper and can be passed on in
     * cleanupRef.
     */
    public static final class ResourceWeakReference extends WeakReference {
        public final DigestableKey key;
        public Resource resource;
        public final boolean isCacheable;

        public ResourceWeakReference(DigestableKey key, EngineResource engineResource,
                              ReferenceQueue queue, boolean isMemoryCacheable) {
            super(engineResource, queue);
            this.key = Preconditions.checkNotNull(key);
            // The inner resource is kept only when both the engine resource and this cache allow
            // memory caching; otherwise it is null and cleanupRef just drops the map entry.
            this.resource = engineResource.isCacheable() && isMemoryCacheable
                    ? Preconditions.checkNotNull(engineResource.getResource())
                    : null;

            this.isCacheable = engineResource.isCacheable();
        }

        /**
         * Clears both the strong field and the referent; clear() does not enqueue the reference,
         * so a reset entry is never reported as released.
         */
        public void reset() {
            this.resource = null;
            clear();
        }
    }

    public ActiveResources(boolean isMemoryCacheable) {
        this(isMemoryCacheable, Executors.newSingleThreadExecutor(new ResourceThreadFactory()));
    }

    public ActiveResources(boolean isMemoryCacheable, Executor executor) {
        this.isMemoryCacheable = isMemoryCacheable;
        this.executor = executor;
        // The queue-draining loop runs on the executor for the life of this object; with the
        // default single-thread executor it holds that thread until isShutdown is set.
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        cleanReferenceQueue();
                    }
                });
    }

    public void setListener(EngineResource.ResourceListener listener) {
        // Takes the listener's monitor first and then this object's before assigning the field.
        synchronized (listener) {
            synchronized (this) {
                this.listener = listener;
            }
        }
    }

    public synchronized void activate(DigestableKey key, EngineResource resource) {
        ResourceWeakReference toPut =
                new ResourceWeakReference(key, resource, queue, isMemoryCacheable);
        // Re-activating a key replaces its previous reference, and the old one is reset so it
        // cannot later report a release for a resource that is still active.
        ResourceWeakReference removed = (ResourceWeakReference) activeResources.put(key, toPut);
        if (removed != null) {
            removed.reset();
        }
    }

    public synchronized void deactivate(DigestableKey key) {
        ResourceWeakReference removed = (ResourceWeakReference) activeResources.remove(key);
        if (removed != null) {
            removed.reset();
        }
    }

    public synchronized EngineResource get(DigestableKey key) {
        ResourceWeakReference activeRef = (ResourceWeakReference) activeResources.get(key);
        if (activeRef == null) {
            return null;
        }

        // The entry can outlive its referent when the queue task has not yet handled it; in that
        // case the entry is removed here and null is returned.
        EngineResource active = (EngineResource) activeRef.get();
        if (active == null) {
            cleanupRef(activeRef);
        }
        return active;
    }

    public void cleanReferenceQueue() {
        while (!isShutdown) {
            try {
                // remove() blocks until a reference is enqueued; on interrupt the flag is restored
                // and the loop continues, so only isShutdown ends it.
                ResourceWeakReference ref = (ResourceWeakReference) queue.remove();
                cleanupRef(ref);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void cleanupRef(ResourceWeakReference ref) {
        Resource resource;
        // The map removal and the read of the retained resource happen under the lock, but the
        // listener call below runs outside it.
        synchronized (this) {
            activeResources.remove(ref.key);
            resource = ref.resource;
            if (!ref.isCacheable || resource == null) {
                return;
            }
        }

        // Wraps the retained resource in a fresh EngineResource under the same key, so the
        // listener receives it as a released resource.
        EngineResource newResource = new EngineResource(resource, true, false, ref.key, listener);
        listener.onResourceReleased(ref.key, newResource);
    }
}
