package unnamed;

import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback;

/**
 * Mutable holder whose public field may be replaced at any time.
 */
public class ValueHolder2 {
    public IUnusedAppRestrictionsBackportCallback value;

    public ValueHolder2(IUnusedAppRestrictionsBackportCallback value) {
        this.value = value;
    }
}
