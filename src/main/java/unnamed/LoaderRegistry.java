package unnamed;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * The model loader factories by model class and data class, in the order they were appended
 * (prepended ones first); builds the loaders for a model class, or the loader from a model class
 * to a data class.
 */
public class LoaderRegistry {
    public final List<Entry> entries = new ArrayList<>();
    public final Pools.Pool throwableListPool;

    public LoaderRegistry() {
        this(null);
    }

    public LoaderRegistry(Pools.Pool throwableListPool) {
        this.throwableListPool = throwableListPool;
    }

    public synchronized void append(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        entries.add(new Entry(modelClass, dataClass, factory));
    }

    public synchronized void prepend(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        entries.add(0, new Entry(modelClass, dataClass, factory));
    }

    /** The loaders of every entry whose model class the given class is, in entry order. */
    public synchronized List build(Class modelClass) {
        List loaders = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.handles(modelClass)) {
                loaders.add(entry.factory.build(this));
            }
        }
        return loaders;
    }

    /** The loader of the first entry from the model class to the data class. */
    public synchronized ModelLoader2 build(Class modelClass, Class dataClass) {
        for (Entry entry : entries) {
            if (entry.handles(modelClass) && entry.dataClass.isAssignableFrom(dataClass)) {
                return entry.factory.build(this);
            }
        }
        throw new NoLoaderAvailableException(modelClass, dataClass);
    }

    /** The data classes the model class can be loaded to, each once. */
    public synchronized List getDataClasses(Class modelClass) {
        List result = new ArrayList<>();
        for (Entry entry : entries) {
            if (!result.contains(entry.dataClass) && entry.handles(modelClass)) {
                result.add(entry.dataClass);
            }
        }
        return result;
    }

    public static class Entry {
        public final Class modelClass;
        public final Class dataClass;
        public final ModelLoaderFactory factory;

        public Entry(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
            this.modelClass = modelClass;
            this.dataClass = dataClass;
            this.factory = factory;
        }

        public boolean handles(Class modelClass) {
            return this.modelClass.isAssignableFrom(modelClass);
        }
    }

    /** No registered loader takes the model (or none of the given loaders accepts it). */
    public static class NoLoaderAvailableException extends RuntimeException {
        public NoLoaderAvailableException(Object model) {
            super("Failed to find any ModelLoaders registered for model class: " + model.getClass());
        }

        public NoLoaderAvailableException(Object model, List loaders) {
            super("Found ModelLoaders for model class: " + loaders
                    + ", but none that handle this specific model instance: " + model);
        }

        public NoLoaderAvailableException(Class modelClass, Class dataClass) {
            super("Failed to build ModelLoader for model class: " + modelClass + " and data class: " + dataClass);
        }
    }
}
