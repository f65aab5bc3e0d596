/*
 * Holds registered model-loader factories and caches the loader list built for each model class.
 * Register and prepend change the factory set, then empty the cache so the next lookup rebuilds
 * from the new set. getModelLoaders looks up the list for the model's runtime class. It keeps only
 * loaders that accept that model, and throws NoLoaderAvailableException when none are registered
 * or none accept it.
 */
package unnamed;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelLoaderRegistry {
    public final LoaderRegistry factory;
    public final LoaderCache cache = new LoaderCache();

    public ModelLoaderRegistry(Pools.Pool pool) {
        this(new LoaderRegistry(pool));
    }

    public ModelLoaderRegistry(LoaderRegistry injectedFactory) {
        this.factory = injectedFactory;
    }

    public synchronized void register(
            Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        this.factory.append(modelClass, dataClass, factory);

        // Without this clear, a class already looked up would keep its old list and never see the
        // new factory.
        cache.clear();
    }

    public synchronized List getDataClasses(Class modelClass) {
        return factory.getDataClasses(modelClass);
    }

    public List getModelLoaders(Object model) {
        List loaders = getCachedLoaders(getModelClass(model));
        if (loaders.isEmpty()) {
            throw new LoaderRegistry.NoLoaderAvailableException(model);
        }
        int size = loaders.size();
        List filteredLoaders = Collections.emptyList();
        boolean isEmpty = true;
        // The result is allocated only at the first match, sized for the loaders left: with 3
        // loaders and the first match at index 1 it gets capacity 2; with no match the shared
        // empty list remains.
        for (int i = 0; i < size; i++) {
            ModelLoader2 loader = (ModelLoader2) loaders.get(i);
            if (loader.canHandle(model)) {
                if (isEmpty) {
                    filteredLoaders = new ArrayList<>(size - i);
                    isEmpty = false;
                }
                filteredLoaders.add(loader);
            }
        }
        if (filteredLoaders.isEmpty()) {
            // Information about the full loader set.
            throw new LoaderRegistry.NoLoaderAvailableException(model, loaders);
        }
        return filteredLoaders;
    }

    /**
     * Synchronized so a lookup cannot build and put the same class twice, which would make
     * LoaderCache.put throw.
     */
    public final synchronized List getCachedLoaders(Class modelClass) {
        List loaders = cache.get(modelClass);
        if (loaders == null) {
            // Wrapped unmodifiable because the same list is handed to every caller for this class.
            loaders = Collections.unmodifiableList(factory.build(modelClass));
            cache.put(modelClass, loaders);
        }
        return loaders;
    }

    public synchronized void prepend(
            Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        this.factory.prepend(modelClass, dataClass, factory);
        cache.clear();
    }

    public static class LoaderCache {
        public final Map<Class, CacheEntry> cachedModelLoaders = new HashMap<>();

        public void clear() {
            cachedModelLoaders.clear();
        }

        public List get(Class clazz) {
            CacheEntry entry = cachedModelLoaders.get(clazz);
            if (entry == null) {
                return null;
            }
            return entry.loaders;
        }

        public void put(Class clazz, List modelLoaders) {
            CacheEntry previous =
                    new CacheEntry(modelLoaders);
            // A second put for one class throws instead of replacing the cached list.
            CacheEntry removed = cachedModelLoaders.put(clazz, previous);
            if (removed != null) {
                throw new IllegalStateException(
                        "Already cached loaders for model: " + clazz);
            }
        }

        public static class CacheEntry {
            public final List loaders;

            public CacheEntry(List loaders) {
                this.loaders = loaders;
            }
        }
    }

    public static Class getModelClass(Object model) {
        // The exact runtime class is the key, so a subclass instance gets its own cache entry.
        return model.getClass();
    }
}
