// Plain stand-in for the Mapbox Maps SDK v10 (not served): ResourceOptionsManager, holds the default resource options.
package com.mapbox.maps;

import android.content.Context;

public class ResourceOptionsManager {
    public static final Companion Companion = new Companion();
    private static ResourceOptionsManager defaultManager;
    private ResourceOptions resourceOptions;

    public ResourceOptionsManager(ResourceOptions resourceOptions) {
        this.resourceOptions = resourceOptions;
    }

    public ResourceOptions getResourceOptions() {
        return resourceOptions;
    }

    public void setResourceOptions(ResourceOptions resourceOptions) {
        this.resourceOptions = resourceOptions;
    }

    public static final class Companion {
        /** The shared manager; a given token replaces the stored one. */
        public synchronized ResourceOptionsManager getDefault(Context context, String defaultToken) {
            // A null token becomes an empty one here. The SDK instead looks the token up in the
            // app's string resources.
            ResourceOptions options = new ResourceOptions.Builder()
                    .accessToken(defaultToken == null ? "" : defaultToken)
                    .dataPath(context.getFilesDir().getAbsolutePath())
                    .build();
            if (defaultManager == null) {
                defaultManager = new ResourceOptionsManager(options);
            } else if (defaultToken != null) {
                defaultManager.setResourceOptions(options);
            }
            return defaultManager;
        }

        public void destroyDefault() {
            defaultManager = null;
        }
    }
}
