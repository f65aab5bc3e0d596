/*
 * Empty attach and detach callbacks, so subclasses override only those they need.
 */
package unnamed;

import android.view.View;

/**
 * No-op base for {@link ViewListener}.
 */
public abstract class ViewCallbackAdapter implements ViewListener {
    @Override
    public void onViewAttached(View view){

    }
    @Override
    public void onViewDetached(View view){

    }
}
