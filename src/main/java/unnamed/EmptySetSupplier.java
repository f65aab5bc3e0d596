/*
 * Returns an immutable empty set of keys on every call.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySetSupplier implements KeySetProvider {
    @Override
    public Set getKeys() {
        return Collections.emptySet();
    }
}
