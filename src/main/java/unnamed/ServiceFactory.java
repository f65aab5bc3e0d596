package unnamed;

/**
 * Each call returns a new loader; settings is not used.
 */
public class ServiceFactory implements LoaderFactory {
    @Override
    public ModelLoader2 create(LoaderRegistry settings) {
        return new ServiceModelLoader();
    }
}
