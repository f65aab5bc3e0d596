/*
 * Single-method callback that hands a Fragment and its FragmentManager to the implementer.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentCallback {
    void onFragment(FragmentManager fm, Fragment fragment);
}
