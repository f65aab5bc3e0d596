package unnamed;

import java.util.Collections;
import java.util.Set;

public abstract class SetUtils {
    public static final Set singleton2(Object element) {
        Set set = Collections.singleton(element);
        java.util.Objects.requireNonNull(set, "singleton(element)");
        return set;
    }
}
