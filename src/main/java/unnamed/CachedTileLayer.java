package unnamed;

import java.util.List;
import java.util.Map;

public class CachedTileLayer extends BaseTileLayer {
	public final Map cache;
	public final List items;

	public CachedTileLayer(int wh, float tw, FilterRule[] corners, int min, boolean invert_y, Map cache, List items) {
		super(wh, tw, corners, min, invert_y);
		this.cache = cache;
		this.items = items;
	}

	@Override
	public void release() {
		// Each entry is reset and its texture released before the cache is cleared; items keeps
		// its elements.
		super.release();
		for (TileEntry entry : (List<TileEntry>) items) {
			entry.reset();
			entry.batch.release();
		}
		cache.clear();
	}

}
