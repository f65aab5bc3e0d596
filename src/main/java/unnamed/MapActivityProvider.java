/*
 * Wraps an ActivityMap2 instance as an ActivityProvider through a public final field.
 */
package unnamed;

import com.obdera.oruxmaps.actividades.ActivityMap2;

public final class MapActivityProvider implements ActivityProvider {
    public final ActivityMap2 activity;

    public MapActivityProvider(ActivityMap2 activity) {
        this.activity = activity;
    }
}
