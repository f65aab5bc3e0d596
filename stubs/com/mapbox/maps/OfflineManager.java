// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. OfflineManager, stores style packs. It starts empty and a download fails at once, as there is no network
// stack to fetch styles with.
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.bindgen.Expected;
import com.mapbox.common.Cancelable;
import com.mapbox.common.TilesetDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfflineManager {
    private static final Map<String, StylePack> stylePacks = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ResourceOptions resourceOptions;

    public OfflineManager(ResourceOptions resourceOptions) {
        this.resourceOptions = resourceOptions;
    }

    public TilesetDescriptor createTilesetDescriptor(TilesetDescriptorOptions options) {
        return new TilesetDescriptor(options.getStyleURI(), options.getMinZoom(), options.getMaxZoom());
    }

    public Cancelable loadStylePack(String styleURI, StylePackLoadOptions options, StylePackLoadProgressCallback progress,
                                    final StylePackCallback callback) {
        handler.post(() -> callback.run(Expected.<StylePackError, StylePack>ofError(
                new StylePackError("Other", "Style downloads are not available on this host"))));
        return () -> {
        };
    }

    public void getAllStylePacks(final StylePacksCallback callback) {
        final List<StylePack> list;
        synchronized (stylePacks) {
            list = new ArrayList<>(stylePacks.values());
        }
        handler.post(() -> callback.run(Expected.<StylePackError, List<StylePack>>ofValue(list)));
    }

    public void removeStylePack(String styleURI) {
        synchronized (stylePacks) {
            stylePacks.remove(styleURI);
        }
    }
}
