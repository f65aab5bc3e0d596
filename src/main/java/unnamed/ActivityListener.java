package unnamed;

import android.app.Activity;

/**
 * Creation callbacks are received and ignored; the body is empty.
 */
public final class ActivityListener implements ActivityCallback {
    @Override
    public void onActivityCreated(Activity activity) {
    }
}
