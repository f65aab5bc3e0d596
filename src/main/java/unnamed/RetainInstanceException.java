/*
 * Strict-mode retain-instance violation for one fragment; its message includes that fragment's
 * toString text.
 */
package unnamed;

import androidx.fragment.app.strictmode.RetainInstanceUsageViolation;
import androidx.fragment.app.Fragment;

public final class RetainInstanceException extends RetainInstanceUsageViolation {
    public RetainInstanceException(Fragment fragment) {
        super(fragment,
                "Attempting to get retain instance for fragment " + fragment);
    }
}
