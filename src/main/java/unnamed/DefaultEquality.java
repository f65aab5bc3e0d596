/*
 * Kotlin two-argument function singleton that reports whether two objects are equal, treating two
 * nulls as equal.
 */
package unnamed;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class DefaultEquality extends Lambda implements Function2 {
    public static final DefaultEquality INSTANCE = new DefaultEquality();

    @Override
    public final Boolean invoke(Object obj, Object obj2) {
        // Intrinsics.areEqual is null-safe: null matches only null, otherwise a.equals(b).
        return Boolean.valueOf(Intrinsics.areEqual(obj, obj2));
    }

    public DefaultEquality() {
        // Arity 2 tells the Kotlin Lambda base how many parameters invoke takes.
        super(2);
    }
}
