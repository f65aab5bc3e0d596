// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileStore, the store of downloaded tiles. It starts empty and a download fails at once, as there is no
// network stack to fetch tiles with.
package com.mapbox.common;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TileStore {
    private static TileStore instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, TileRegion> regions = new LinkedHashMap<>();
    private final Map<String, Value> options = new HashMap<>();

    private TileStore() {
    }

    public static synchronized TileStore create() {
        if (instance == null) instance = new TileStore();
        return instance;
    }

    public void setOption(String key, Value value) {
        options.put(key, value);
    }

    public void setOption(String key, TileDataDomain domain, Value value) {
        options.put(domain + "/" + key, value);
    }

    public Cancelable loadTileRegion(String id, TileRegionLoadOptions options, TileRegionLoadProgressCallback progress,
                                     final TileRegionCallback callback) {
        handler.post(() -> callback.run(Expected.<TileRegionError, TileRegion>ofError(
                new TileRegionError("Other", "Tile downloads are not available on this host"))));
        return () -> {
        };
    }

    public void getAllTileRegions(final TileRegionsCallback callback) {
        final List<TileRegion> list = new ArrayList<>(regions.values());
        handler.post(() -> callback.run(Expected.<TileRegionError, List<TileRegion>>ofValue(list)));
    }

    public void removeTileRegion(String id) {
        regions.remove(id);
    }
}
