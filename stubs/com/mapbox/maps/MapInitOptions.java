// Plain stand-in for the Mapbox Maps SDK v10 (not served): MapInitOptions, what a MapView is created with.
package com.mapbox.maps;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MapInitOptions {
    public static final Companion Companion = new Companion();
    private final Context context;
    private final ResourceOptions resourceOptions;
    private final MapOptions mapOptions;
    private final List<?> plugins;
    private final CameraOptions cameraOptions;
    private final String styleUri;

    public MapInitOptions(Context context, ResourceOptions resourceOptions, MapOptions mapOptions, List<?> plugins,
                          CameraOptions cameraOptions, String styleUri) {
        this.context = context;
        this.resourceOptions = resourceOptions;
        this.mapOptions = mapOptions;
        this.plugins = plugins;
        this.cameraOptions = cameraOptions;
        this.styleUri = styleUri;
    }

    public MapInitOptions(Context context, ResourceOptions resourceOptions, MapOptions mapOptions, List<?> plugins) {
        this(context, resourceOptions, mapOptions, plugins, null, Style.MAPBOX_STREETS);
    }

    public MapInitOptions(Context context) {
        // This stub passes an empty plugin list, while the Mapbox SDK's default is its list of
        // standard plugins.
        this(context, ResourceOptionsManager.Companion.getDefault(context, null).getResourceOptions(),
                Companion.getDefaultMapOptions(context), new ArrayList<>());
    }

    public Context getContext() {
        return context;
    }

    public ResourceOptions getResourceOptions() {
        return resourceOptions;
    }

    public MapOptions getMapOptions() {
        return mapOptions;
    }

    public List<?> getPlugins() {
        return plugins;
    }

    public CameraOptions getCameraOptions() {
        return cameraOptions;
    }

    public String getStyleUri() {
        return styleUri;
    }

    public static final class Companion {
        /** Map options with the display's density as pixel ratio. */
        public MapOptions getDefaultMapOptions(Context context) {
            return new MapOptions.Builder().pixelRatio(context.getResources().getDisplayMetrics().density).build();
        }
    }
}
