package unnamed;

import android.view.View;

/**
 * Told when a view is attached and when it is detached (ViewCallbackAdapter does nothing on both).
 */
public interface ViewListener {
    void onViewAttached(View view);

    void onViewDetached(View view);
}
