package unnamed;

/**
 * Builds the loader of one model class to one data class; the registry passed in gives the
 * loaders it may delegate to.
 */
public interface ModelLoaderFactory {
    ModelLoader2 build(LoaderRegistry registry);
}
