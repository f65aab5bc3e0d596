/*
 * A lifecycle owner that also exposes a dispatcher for back-press callbacks.
 */
package unnamed;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.OnBackPressedDispatcher;

public interface BackPressedHost extends LifecycleOwner {

    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
