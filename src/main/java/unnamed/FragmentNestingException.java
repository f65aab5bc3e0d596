/*
 * A fragment strict-mode Violation for a fragment placed in a container inside another fragment's
 * view without going through that parent's childFragmentManager; it keeps the expected parent and
 * the container ID.
 */
package unnamed;

import androidx.fragment.app.strictmode.Violation;
import androidx.fragment.app.Fragment;

public final class FragmentNestingException extends Violation {
    public final Fragment expectedParentFragment;

    public final int containerId;

    public FragmentNestingException(Fragment fragment, Fragment expectedParentFragment, int containerId) {
        super(fragment, "Attempting to nest fragment " + fragment + " within the view"
                + " of parent fragment " + expectedParentFragment + " via container with ID " + containerId
                + " without using parent's childFragmentManager");

        this.expectedParentFragment = expectedParentFragment;
        this.containerId = containerId;
    }
}
