package unnamed;

/**
 * A tile loader that is set up once before use (StoreViewModel.init hands that on to it).
 */
public interface DataStore extends TileLoader2 {
    void init();
}
