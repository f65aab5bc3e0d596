package unnamed;

public class RendererFactory implements LoaderFactory {
    @Override
    public ModelLoader2 create(LoaderRegistry registry) {
        return new DefaultLoader();
    }
}
