/*
 * A StoreViewModel set up with TileSourceParams built from a cache directory and a URL template.
 */
package unnamed;

public class UrlTileSource extends StoreViewModel {
    public UrlTileSource(String cacheDir, String urlTemplate) {
        super(new TileSourceParams(cacheDir, urlTemplate));
    }
}
