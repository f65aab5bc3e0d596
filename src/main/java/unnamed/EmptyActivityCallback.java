/*
 * Implements ActivityCallback with an onActivityChanged that ignores the activity passed in.
 */
package unnamed;

import android.app.Activity;

/**
 * Callback that does nothing.
 */
public final class EmptyActivityCallback implements ActivityCallback {

    @Override
    public void onActivityChanged(Activity activity) {

    }

}
