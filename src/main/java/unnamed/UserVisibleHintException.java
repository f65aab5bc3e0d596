package unnamed;

import androidx.fragment.app.strictmode.Violation;
import java.util.Objects;
import androidx.fragment.app.Fragment;

public final class UserVisibleHintException extends Violation {
    public final boolean visible;

    public UserVisibleHintException(Fragment fragment, boolean visible) {
        // The check runs as super's first argument, so a null fragment is rejected before the
        // message is built.
        super(Objects.requireNonNull(fragment, "fragment"), "Attempting to set user visible hint to " + visible + " for fragment " + fragment);
        this.visible = visible;
    }
}
