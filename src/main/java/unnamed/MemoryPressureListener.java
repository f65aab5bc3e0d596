/*
 * Receives activity changes and system memory callbacks but acts on none of them. onLowMemory
 * forwards to onTrimMemory with TRIM_MEMORY_UI_HIDDEN, which is also empty here.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public final class MemoryPressureListener implements ActivityCallback, ComponentCallbacks2 {

    @Override
    public void onActivityChanged(final Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ignore.
    }

    @Override
    public void onLowMemory() {
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }
}
