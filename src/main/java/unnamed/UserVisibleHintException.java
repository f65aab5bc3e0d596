package unnamed;

import androidx.fragment.app.Fragment;

public final class UserVisibleHintException extends FragmentException {
    public final boolean visible;

    public UserVisibleHintException(Fragment fragment, boolean visible) {
        // This check runs before super, so a null fragment is rejected before the message is
        // built.
        Preconditions.checkNotNull(fragment, "fragment");
        super(fragment, "Attempting to set user visible hint to " + visible + " for fragment " + fragment);
        this.visible = visible;
    }
}
