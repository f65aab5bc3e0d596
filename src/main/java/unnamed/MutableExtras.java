/*
 * Mutable extras holder that starts with the entries of another holder and adds keyed reads and
 * writes on its element map. Null keys and a null starting holder are rejected by the Kotlin
 * not-null checks. The no-argument constructor passes mask 1, so it starts from
 * ContextHolder.EmptyContext.INSTANCE.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MutableExtras extends ContextHolder {
    public MutableExtras(ContextHolder initialExtras) {
        super();
        Intrinsics.checkNotNull(initialExtras, "initialExtras");
        getElements().putAll(initialExtras.getElements());
    }

    public MutableExtras() {
        this((ContextHolder) null, 1, (DefaultConstructorMarker) null);
    }

    @Override
    public Object get4(Key2 key) {
        Intrinsics.checkNotNull(key, "key");
        return this.getElements().get(key);
    }

    public final void put2(Key2 key, Object value) {
        Intrinsics.checkNotNull(key, "key");
        this.getElements().put(key, value);
    }

    // Falls back to the empty extras when bit 0 of the mask is set
    public MutableExtras(ContextHolder initialExtras, int defaultsMask, DefaultConstructorMarker marker) {
        // With a mask whose bit 0 is clear, such as 2, the given holder is used and must not be
        // null.
        this((defaultsMask & 1) != 0 ? ContextHolder.EmptyContext.INSTANCE : initialExtras);
    }
}
