/*
 * Reports an attempt to reuse a fragment as a fragment strict-mode Violation, keeping the ID that
 * fragment had before.
 */
package unnamed;

import androidx.fragment.app.strictmode.Violation;
import androidx.fragment.app.Fragment;

public final class FragmentReuseException extends Violation {

    public final String previousId;

    public FragmentReuseException(Fragment fragment, String previousFragmentId) {
        super(fragment, "Attempting to reuse fragment " + fragment + " with previous ID "
                + previousFragmentId);
        this.previousId = previousFragmentId;
    }

}
