package unnamed;

import java.util.List;

public abstract class ListUtils7 {
    /**
     * Wraps the single value in a one-element array and hands it to ArrayUtils.toList.
     */
    public static List singletonList(Object value) {
        return ArrayUtils.toList(new Object[]{value});
    }
}
