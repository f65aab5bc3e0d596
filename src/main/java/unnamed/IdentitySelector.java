/*
 * Kotlin one-argument function singleton that returns its argument unchanged; DistinctFlowKt uses
 * it as the default key selector.
 */
package unnamed;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class IdentitySelector extends Lambda implements Function1 {
    public static final IdentitySelector INSTANCE = new IdentitySelector();

    @Override
    public final Object invoke(Object obj) {
        return obj;
    }

    public IdentitySelector() {
        super(1);
    }
}
