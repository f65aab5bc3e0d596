/*
 * Mutable holder for one unused-app-restrictions backport callback, replaceable later through its
 * public field.
 */
package unnamed;

import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback;

public class BackportCallbackHolder {
    public IUnusedAppRestrictionsBackportCallback value;

    public BackportCallbackHolder(IUnusedAppRestrictionsBackportCallback value) {
        this.value = value;
    }
}
