package unnamed;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

public abstract class iv5 {
    public static Set b() {
        return SetsKt.emptySet();
    }

    /**
     * Sizes 0 and 1 are replaced by the results of b() and SetsKt.setOf; larger sets are returned as
     * passed.
     */
    public static final Set c(Set set) {
        Intrinsics.checkNotNullParameter(set, "<this>");
        switch (set.size()) {
            case 0:
                return iv5.b();
            case 1:
                return SetsKt.setOf(set.iterator().next());
        }
        return set;
    }

    public static Set d(Object ... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        return elements.length > 0 ? ArraysKt.toSet(elements) : iv5.b();
    }
}
