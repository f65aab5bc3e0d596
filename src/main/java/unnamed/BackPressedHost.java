package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/**
 * A lifecycle host that also exposes its back-press dispatcher.
 */
public interface BackPressedHost extends LifecycleHost {

    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
