package unnamed;

import android.app.Activity;

/**
 * Activity callbacks are received and ignored; the body is empty.
 */
public final class ActivityListener implements ActivityCallback {
    @Override
    public void onActivityChanged(Activity activity) {
    }
}
