package unnamed;

import java.util.Set;

public abstract class iv5 extends hv5 {
    public static Set b() {
        return a52.a;
    }

    /**
     * Sizes 0 and 1 are replaced by the results of b() and hv5.a; larger sets are returned as
     * passed.
     */
    public static final Set c(Set set) {
        hi3.i(set, "<this>");
        switch (set.size()) {
            case 0:
                return iv5.b();
            case 1:
                return hv5.a(set.iterator().next());
        }
        return set;
    }

    public static Set d(Object ... elements) {
        hi3.i(elements, "elements");
        return elements.length > 0 ? n01.G(elements) : iv5.b();
    }
}
