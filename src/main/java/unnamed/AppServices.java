/*
 * Creates one shared set of app objects; repository is the database object itself, and the
 * constructor links it to cacheStore.
 */
package unnamed;

public final class AppServices {
    
    public final MapPosition settings = new MapPosition();
    
    public final DatabaseHelper database = new DatabaseHelper();
    
    public final PathOverlay cacheStore = new PathOverlay();
    
    public final DrawableLayer repository = database;
    
    public AppServices() {
        repository.overlay = cacheStore;
    }
    
}
