/*
 * Kotlin-style read-only set helpers that choose the set implementation by element count.
 */
package unnamed;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Set;

public abstract class SetUtils {
    public static final Set singleton2(Object element) {
        Set set = Collections.singleton(element);
        // Collections.singleton never returns null, so this check always passes.
        java.util.Objects.requireNonNull(set, "singleton(element)");
        return set;
    }

    public static Set emptySet() {
        return SetsKt.emptySet();
    }

    /**
     * Sizes 0 and 1 are replaced by the results of emptySet() and SetsKt.setOf; larger sets are returned as
     * passed.
     */
    public static final Set optimizeReadOnlySet(Set set) {
        Intrinsics.checkNotNullParameter(set, "<this>");
        switch (set.size()) {
            case 0:
                return SetUtils.emptySet();
            case 1:
                // The lone element is copied into a new single-element set instead of returning
                // the input.
                return SetsKt.setOf(set.iterator().next());
        }
        return set;
    }

    public static Set setOf(Object ... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // Zero elements give the empty set; otherwise duplicates collapse in toSet, so setOf("a",
        // "a") has size 1.
        return elements.length > 0 ? ArraysKt.toSet(elements) : SetUtils.emptySet();
    }
}
