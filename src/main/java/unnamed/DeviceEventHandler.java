package unnamed;

import com.obdera.oruxmaps.actividades.ActivityMap2;

import java.lang.ref.WeakReference;

/**
 * Device connection changes for the map screen: the dashboard and the menus show the new sensor
 * state. The screen is held weakly, so a pending event does not keep it alive.
 */
public class DeviceEventHandler implements DeviceEventListener {
    public final WeakReference<ActivityMap2> map;

    public DeviceEventHandler(ActivityMap2 map) {
        this.map = new WeakReference<>(map);
    }

    @Override
    public void onEvent(Object event) {
        ActivityMap2 activity = map.get();
        if (activity == null || activity.destroyed || activity.isFinishing()) return;
        activity.runOnUiThread(activity::refreshService);
    }
}
