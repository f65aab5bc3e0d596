package unnamed;

/**
 * Wraps a fixed DataStore as a tile source. init initializes that same store, and open reports
 * success without doing any work.
 */
public abstract class StoreViewModel extends AbstractTileSource {

    public final DataStore store;

    public StoreViewModel(DataStore store) {

        this.store = store;

    }

    @Override
    public void init() {

        createProvider().init();

    }

    @Override
    public FileOpenResult open() {
        return FileOpenResult.SUCCESS;
    }

    @Override
    public DataStore createProvider() {
        return store;
    }

}
