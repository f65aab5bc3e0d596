package unnamed;

import android.app.Activity;

/**
 * Told of an activity; MemoryPressureListener, ActivityListener and EmptyActivityCallback take
 * the call and ignore it.
 */
public interface ActivityCallback {
    void onActivityChanged(Activity activity);
}
